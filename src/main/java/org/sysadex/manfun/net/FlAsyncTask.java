/*
 * executeFl starts the task on the shared thread pool from Honeycomb on, so tasks can run in
 * parallel, uses plain execute on older versions, and returns the task.
 */
package org.sysadex.manfun.net;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

public abstract class FlAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	@SuppressLint("NewApi")
	public final FlAsyncTask<Params, Progress, Result> executeFl(Params... params) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			super.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		} else {
			super.execute(params);
		}

		return this;
	}

}
