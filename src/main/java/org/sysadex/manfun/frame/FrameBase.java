package org.sysadex.manfun.frame;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;

import org.sysadex.core.frame.Frame;

/**
 * Base of the tab frames: keeps the context given to create; the lifecycle steps do nothing
 * unless a frame overrides them.
 */
public abstract class FrameBase implements Frame {

	private Context context;

	public void create(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	protected View inflateLayout(int layoutId) {
		return LayoutInflater.from(context).inflate(layoutId, null);
	}

	protected String getString(int resId) {
		return context.getString(resId);
	}

	protected void startActivity(Intent intent) {
		context.startActivity(intent);
	}

	public void pause() {
	}

	public void resume() {
	}

	public void restart() {
	}

	public void stop() {
	}

	public void destroy() {
	}

	public boolean onContextItemSelected(MenuItem item) {
		return false;
	}
}
