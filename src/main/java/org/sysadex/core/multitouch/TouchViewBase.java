/*
 * Places and zooms an image through a matrix that the subclass stores. Each change is read,
 * modified and written back with setImageMatrix. setupImage records the bitmap size and fits the
 * image's width to the screen. Zooms are either instant or animated with Handler frames. After a
 * zoom, an image below minScale is centred; otherwise edge gaps are closed. moveImage scrolls
 * vertically in capped, page-sized steps.
 */
package org.sysadex.core.multitouch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Handler;
import android.view.Gravity;
import android.widget.LinearLayout;

import org.sysadex.core.image.ImageContainer;
import org.sysadex.manfun.ENV;

public abstract class TouchViewBase extends LinearLayout implements
		ImageContainer {
	private static final int ADAPTIVE_SCALE_DURATION_MS = 300;
	/** Animated zooms end within float rounding of their target. */
	private static final float SCALE_TOLERANCE = 0.001f;
	/**
	 * This is the fraction of the longer screen side used as the side length of the central square
	 * that isInMiddleArea tests.
	 */
	public static float middleRange = 0.25f;

	/**
	 * One buffer is reused by every getValue call, so its contents are valid only until the next
	 * read.
	 */
	private final float[] matrixValues = new float[9];
	private float screenWidth = 480.0f;
	private float screenHeight = 800.0f;
	private int imageWidth = 0;
	private int imageHeight = 0;
	/**
	 * This is the scale at which the image's width equals the screen width, set by
	 * initPosAndScale.
	 */
	private float minScale = 0;
	private float twoThird = 2f / 3;
	private float threeQuarter = 3f / 4;

	/**
	 * Handler() binds to the looper of the thread that builds the view, so animation frames run
	 * there.
	 */
	private Handler handler = new Handler();

	public TouchViewBase(Context context) {
		super(context);
		setGravity(Gravity.CENTER);
		setOrientation(VERTICAL);
		setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		screenWidth = ENV.getCurrentEnvWidth(context);
		screenHeight = ENV.getCurrentEnvHeight(context);
	}

	/**
	 * Only the stored sizes are swapped; reloadImage then refits the image to the new width.
	 */
	public void flipScreen() {
		float tmp = screenWidth;
		screenWidth = screenHeight;
		screenHeight = tmp;
	}

	@Override
	public void setupImage(Bitmap bitmap) {
		this.imageWidth = bitmap.getWidth();
		this.imageHeight = bitmap.getHeight();
		initPosAndScale();
	}

	protected abstract void repaint();

	protected abstract boolean ready();

	protected abstract Matrix getImageMatrix();

	protected abstract void setImageMatrix(Matrix matrix);

	public void initPosAndScale() {
		// For example, screen 480 and image 960 give 0.5. Before setupImage, imageWidth is 0 and
		// the float division gives Infinity.
		minScale = screenWidth / imageWidth;
		minScale = minScale == 1.0f ? 1.00001f : minScale;
		// 保证刚载入时不要恰好和屏幕一样大
		zoomTo(minScale);
	}

	public void panBy(float dx, float dy, boolean checkBound) {
		if (ready()) {
			float deltaX = dx;
			float deltaY = dy;
			// Bound checking limits a pan so that no edge is pulled inside the screen. If an edge
			// is already inside, movement along that axis is dropped. For example, left −50 and dx
			// 80 give deltaX 50, which puts the left edge at 0. Left −400, right 560 and dx −100
			// on a 480-wide screen give deltaX −80, which puts the right edge at 480.
			if (checkBound) {
				RectF rect = calculateImageBound();

				if (rect.left > 0) {
					deltaX = 0;
				} else if (rect.left + dx > 0) {
					deltaX = -rect.left;
				} else if (rect.left + dx < screenWidth - rect.width()) {
					deltaX = screenWidth - rect.right;
				}

				if (rect.top > 0) {
					deltaY = 0;
				} else if (rect.top + dy > 0) {
					deltaY = -rect.top;
				} else if (rect.top + dy < screenHeight - rect.height()) {
					deltaY = screenHeight - rect.bottom;
				}
			}
			Matrix matrix = getImageMatrix();
			// postTranslate applies the move in screen pixels after the existing scale.
			matrix.postTranslate(deltaX, deltaY);
			setImageMatrix(matrix);
			repaint();
		}
	}

	public void zoomTo(final float scale, final float centerX, final float centerY, final float durationMs) {
		final float oldScale = getScale();
		// The scale is interpolated linearly: from 1.0 to 2.0 over 300 ms, each frame adds 1/300
		// per ms, so at 150 ms the scale is 1.5.
		final float incrementPerMs = (scale - oldScale) / durationMs;
		final long startTime = System.currentTimeMillis();

		// The first frame runs only when the handler processes the post, not inside this call.
		handler.post(new Runnable() {
			@Override
			public void run() {
				long now = System.currentTimeMillis();
				// Clamped so the last frame lands on the target scale, up to float rounding.
				float currentMs = Math.min(durationMs, now - startTime);
				zoomToCenter(oldScale + (incrementPerMs * currentMs), centerX, centerY);
				if (currentMs < durationMs) {
					handler.post(this);
				}
			}
		});
	}

	/**
	 * Replacing the whole matrix also drops any pan, and toTopDisplay then positions the image
	 * afresh.
	 */
	public void zoomTo(float scale) {
		Matrix matrix = new Matrix();
		// The fresh matrix starts at scale 1, so scaling it by the target gives the target scale
		// whatever the old scale was.
		matrix.postScale(scale, scale);
		setImageMatrix(matrix);
		toTopDisplay();
	}

	public void zoomToCenter(float scale, float centerX, float centerY) {
		float oldScale = getScale();
		Matrix matrix = getImageMatrix();
		// The absolute target becomes a factor relative to the current scale, so from 2 to 3 the
		// image is scaled by 1.5 around the centre.
		float targetScale = scale / oldScale;
		matrix.postScale(targetScale, targetScale, centerX, centerY);
		setImageMatrix(matrix);
		if (scale < minScale) {
			toTopDisplay();
		} else {
			fillBound();
		}
	}
	/**
	 * If the image hangs off one side but leaves a gap on the other, it slides to close the gap.
	 * For example, top −100 and bottom 700 on an 800-high screen give deltaY 100.
	 */
	private void fillBound() {
		float deltaX = 0f;
		float deltaY = 0f;
		RectF rect = calculateImageBound();
		if (rect.top < 0f && rect.bottom < screenHeight) {
			deltaY = screenHeight - rect.bottom;

		} else if (rect.top > 0f && rect.bottom > screenHeight) {
			deltaY = -rect.top;
		}

		if (rect.left < 0f && rect.right < screenWidth) {
			deltaX = screenWidth - rect.right;
		} else if (rect.left > 0f && rect.right > screenWidth) {
			deltaX = -rect.left;
		}

		panBy(deltaX, deltaY, false);
	}

	/**
	 * Only scales below minScale are corrected; larger zooms stay as they are.
	 */
	public void adaptiveScale(float x, float y) {
		float scale = getScale();
		if (scale < minScale) {
			zoomToAdaptiveScale(x, y);
		}
	}

	public void zoomToAdaptiveScale(float x, float y) {
		// 如果图片比屏幕还要小，则自动恢复到初始尺寸和位置
		zoomTo(minScale, x, y, ADAPTIVE_SCALE_DURATION_MS);
	}

	public float getScale() {
		return getScale(getImageMatrix());
	}

	/**
	 * The horizontal scale entry serves as the scale, because every zoom in this class scales x
	 * and y equally.
	 */
	public float getScale(Matrix matrix) {
		return getValue(matrix, Matrix.MSCALE_X);
	}

	private float getValue(Matrix matrix, int whichValue) {
		matrix.getValues(matrixValues);
		return matrixValues[whichValue];
	}

	private void toTopDisplay() {
		RectF rect = calculateImageBound();
		float left = rect.left;
		float top = rect.top;
		float width = rect.width();
		float height = rect.height();
		// The image is centred horizontally. When it is at least as tall as the screen, its top is
		// aligned to the screen top; otherwise it is centred vertically. For example, height 1200
		// with top 50 gives deltaY −50.
		float deltaX = screenWidth / 2f - (width / 2f + left);
		float deltaY = height >= screenHeight ? -top : screenHeight / 2f
				- (height / 2f + top);
		panBy(deltaX, deltaY, false);
	}

	public boolean lessThanScreenWidth() {
		RectF rect = calculateImageBound();
		// Truncating to int means that a sub-pixel overhang, such as left −0.4, still counts as
		// fitting.
		int left = (int) rect.left;
		int right = (int) rect.right;
		if (left >= 0 && right <= screenWidth)
			return true;
		return false;
	}

	private RectF calculateImageBound() {
		RectF rect = new RectF(0, 0, imageWidth, imageHeight);
		Matrix matrix = getImageMatrix();
		matrix.mapRect(rect);
		return rect;
	}

	/**
	 * This resets both scale and position to the width-fitted start, and any zoom or pan is lost.
	 */
	public void reloadImage(boolean flipScreen) {
		if (flipScreen) {
			flipScreen();
		}
		initPosAndScale();
	}

	/**
	 * Returns true when the image's bottom edge is on screen.
	 */
	public boolean checkImageShowBottom() {
		RectF rect = calculateImageBound();
		return rect.bottom <= screenHeight;
	}

	public boolean checkImageShowTop() {
		RectF rect = calculateImageBound();
		return rect.top >= 0f;
	}

	public void moveImage(boolean isTop) {
		RectF rect = calculateImageBound();

		float moveMinDistance = screenHeight * twoThird;//移动时每次移动的最小距离
		float moveMaxDistance = screenHeight * threeQuarter;//移动时每次移动的最大距离

		if (isTop) {
			moveAhead(rect, moveMinDistance, moveMaxDistance);
		} else {
			moveBottom(rect, moveMinDistance, moveMaxDistance);
		}
	}

	/**
	 * Hidden content below the screen is revealed in one step if it is smaller than 2/3 of the
	 * screen height, or smaller than 3/4. Larger amounts move 2/3 of the screen height. On an
	 * 800-high screen, 300 moves 300, 560 moves 560 and 1000 moves about 533. The value is negated
	 * to move the image up.
	 */
	private void moveBottom(RectF rect, float moveMinDistance, float moveMaxDistance) {
		if (rect.bottom > screenHeight) {
			float deltaY = rect.bottom - screenHeight;
			deltaY = deltaY >= moveMinDistance ? (deltaY < moveMaxDistance ? deltaY : moveMinDistance) : deltaY;
			deltaY = -deltaY;
			panBy(0, deltaY, false);
		}
	}

	/**
	 * This mirrors moveBottom for content hidden above, with a positive deltaY that moves the
	 * image down.
	 */
	private void moveAhead(RectF rect, float moveMinDistance, float moveMaxDistance) {
		if (rect.top < 0) {
			float deltaY = -rect.top;
			deltaY = deltaY >= moveMinDistance ? (deltaY < moveMaxDistance ? deltaY : moveMinDistance) : deltaY;
			panBy(0, deltaY, false);
		}
	}

	public boolean isHorizontalScreen() {
		return screenWidth > screenHeight;
	}

	public boolean isInMiddleArea(float x, float y) {
		// On a 480×800 screen the square has a side of 200, so a touch counts as in the middle
		// when x is in 140–340 and y is in 300–500.
		float rangeWidth = Math.max(screenHeight, screenWidth) * middleRange;
		float beginWidth = (screenWidth - rangeWidth) / 2f;
		float beginHeight = (screenHeight - rangeWidth) / 2f;
		float endWidth = (screenWidth + rangeWidth) / 2f;
		float endHeight = (screenHeight + rangeWidth) / 2f;
		if (x >= beginWidth && y >= beginHeight && x <= endWidth
				&& y <= endHeight) {
			return true;
		}
		return false;

	}


	public void doubleClickZoomTo(float x, float y) {
		// Double taps switch between minScale and twice minScale. With minScale 0.5, a scale of
		// 0.9995 counts as already at 1.0 and animates back to 0.5.
		if(getScale() + SCALE_TOLERANCE >= minScale * 2){
			zoomTo(minScale, x, y, ADAPTIVE_SCALE_DURATION_MS);
		}else{
			zoomTo(minScale * 2, x, y, ADAPTIVE_SCALE_DURATION_MS);
		}
	}
}
