/*
 * A pinch-zoom and gesture controller built on the platform ScaleGestureDetector. Touch events
 * reach the scale detector first. Taps, scrolls and flings go to the GestureDetector only while no
 * pinch is in progress. Pinch steps become absolute zooms on the listener, and the end of a pinch
 * asks the listener to correct the scale.
 */
package org.sysadex.core.multitouch;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

@SuppressLint("NewApi")
public class MultiTouchControllerHigh extends MultiTouchController implements ScaleGestureDetector.OnScaleGestureListener{
	private ScaleGestureDetector scaleGestureDetector;
	public MultiTouchControllerHigh(Context context, MultiTouchListener listener) {
		super();
		System.out.println(">>>>>>##### this is high multi touch>>>>");
		scaleGestureDetector = new ScaleGestureDetector(context, this);
		gestureDetector = new GestureDetector(context, this);
		this.listener = listener;
	}

	@Override
	public void initScaleGesture(MotionEvent e) {
		scaleGestureDetector.onTouchEvent(e); 
		
		// Holding back the plain gesture detector during a pinch keeps finger movement from also
		// panning or tapping.
		if(!scaleGestureDetector.isInProgress()){
			gestureDetector.onTouchEvent(e);
		}
		
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		// The detector's factor is relative to the previous event, so it is multiplied by the
		// current scale; for example, 2.0 × 1.1 gives zoomTo(2.2).
		float scale = detector.getScaleFactor() * listener.getScale();
		listener.zoomTo(scale,detector.getFocusX(), detector.getFocusY());
		return true;
	}
	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		isScaleProgress = true;
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		listener.adaptiveScale(detector.getFocusX(), detector.getFocusY());
	}

	
	
	
}
