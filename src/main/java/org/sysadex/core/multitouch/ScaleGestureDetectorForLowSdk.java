package org.sysadex.core.multitouch;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Two-finger pinch detector for platforms without ScaleGestureDetector.
 */
public class ScaleGestureDetectorForLowSdk {

	public interface OnScaleGestureListener {
		boolean onScale(ScaleGestureDetectorForLowSdk detector);

		boolean onScaleBegin(ScaleGestureDetectorForLowSdk detector);

		void onScaleEnd(ScaleGestureDetectorForLowSdk detector);
	}

	private final OnScaleGestureListener listener;
	private boolean inProgress = false;
	private float previousSpan;
	private float currentSpan;
	private float focusX;
	private float focusY;

	public ScaleGestureDetectorForLowSdk(Context context, OnScaleGestureListener listener) {
		this.listener = listener;
	}

	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		if (action == MotionEvent.ACTION_POINTER_DOWN && event.getPointerCount() == 2) {
			measure(event);
			previousSpan = currentSpan;
			inProgress = listener.onScaleBegin(this);
		} else if (action == MotionEvent.ACTION_MOVE && inProgress && event.getPointerCount() >= 2) {
			measure(event);
			// A refused step keeps the old span, so the next factor covers both moves.
			if (listener.onScale(this)) {
				previousSpan = currentSpan;
			}
		} else if (inProgress && (action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_UP
				|| action == MotionEvent.ACTION_CANCEL)) {
			inProgress = false;
			listener.onScaleEnd(this);
		}
		return true;
	}

	private void measure(MotionEvent event) {
		float x0 = event.getX(0);
		float y0 = event.getY(0);
		float x1 = event.getX(1);
		float y1 = event.getY(1);
		currentSpan = (float) Math.hypot(x1 - x0, y1 - y0);
		focusX = (x0 + x1) / 2f;
		focusY = (y0 + y1) / 2f;
	}

	public boolean isInProgress() {
		return inProgress;
	}

	/**
	 * Span ratio since the last accepted event: fingers moving from 100 to 150 apart give 1.5.
	 */
	public float getScaleFactor() {
		return previousSpan > 0 ? currentSpan / previousSpan : 1f;
	}

	public float getFocusX() {
		return focusX;
	}

	public float getFocusY() {
		return focusY;
	}
}
