/*
 * Does the same job as the high-SDK controller, but uses ScaleGestureDetectorForLowSdk for pinch
 * detection. Events pass to the scale detector first, and to GestureDetector only when no pinch is
 * in progress.
 */
package org.sysadex.core.multitouch;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class MultiTouchControllerLow extends MultiTouchController implements ScaleGestureDetectorForLowSdk.OnScaleGestureListener{

	private ScaleGestureDetectorForLowSdk scaleGestureDetector;
	public MultiTouchControllerLow(Context context, MultiTouchListener listener) {
		super();
		System.out.println(">>>>>>##### this is low multi touch>>>>");
		scaleGestureDetector = new ScaleGestureDetectorForLowSdk(context, this);
		gestureDetector = new GestureDetector(context, this);
		this.listener = listener;
	}
	@Override
	public void initScaleGesture(MotionEvent e) {
		scaleGestureDetector.onTouchEvent(e); 
		
		if(!scaleGestureDetector.isInProgress()){
			gestureDetector.onTouchEvent(e);
		}
		
	}
	@Override
	public boolean onScale(ScaleGestureDetectorForLowSdk detector) {
		// The factor is multiplied by the listener's current scale, so each step produces an
		// absolute target scale, for example 2.0 × 1.1 = 2.2.
		float scale = detector.getScaleFactor() * listener.getScale();
		listener.zoomTo(scale,detector.getFocusX(), detector.getFocusY());
		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetectorForLowSdk detector) {
		isScaleProgress = true;
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetectorForLowSdk detector) {
		// When the pinch ends, the listener may animate the scale back up if it fell below its
		// minimum.
		listener.adaptiveScale(detector.getFocusX(), detector.getFocusY());
		
	}

}
