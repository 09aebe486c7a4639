/*
 * Lets a gesture controller read and change an image's scale, pan it, and report taps and flings.
 */
package org.sysadex.core.multitouch;

import android.view.MotionEvent;

public interface MultiTouchListener {
	public float getScale();
	public void zoomTo(float scale, float centerX, float centerY);
	public void adaptiveScale(float x, float y);
	public void panBy(float dx, float dy, boolean checkBound);
	public void onSingleClick(MotionEvent e);
	public void onDoubleTap(MotionEvent e);
	public void onFling(MotionEvent v, MotionEvent v1, float x, float y); 
}
