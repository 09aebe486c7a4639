/*
 * Joins the gesture and double-tap callbacks with a touch-event entry point.
 */
package org.sysadex.core.multitouch;

import android.view.GestureDetector;
import android.view.MotionEvent;

public interface MultiTouchControllerInterface  extends GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener{
	boolean onTouchEvent(MotionEvent event);
}
