/*
 * Runs getLatestApk on the background thread with the first parameter as URL, then posts
 * DOWNLOAD_COMPLETE with the Boolean result to the handler if it still exists.
 */
package org.sysadex.manfun.net;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

import org.sysadex.manfun.service.UpdateService;

public class LatestVersionDownloader extends FlAsyncTask<String, Integer, Boolean> {

	/**
	 * Held weakly so the task does not keep the handler alive; once it is collected, both the size
	 * and completion messages are dropped.
	 */
	private final WeakReference<Handler> reference;
	
	public LatestVersionDownloader(Handler mHandler) {
		reference = new WeakReference<Handler>(mHandler);
	}
	
	@Override
	protected Boolean doInBackground(String... params) {
		return HttpHelper.getLatestApk(params[0],reference);
	}
	@Override
   	protected void onPostExecute(Boolean result) {
   		super.onPostExecute(result);
   		if(reference != null) {
	   		Handler uiHandler = reference.get();
	   		if(uiHandler != null) {
	   			Message msg = new Message();
	   			msg.what = UpdateService.DOWNLOAD_COMPLETE;
	   			msg.obj = result;
	   			uiHandler.sendMessage(msg);
	   		}
   		}
   	}
}
