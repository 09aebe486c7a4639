/*
 * Draws a guide overlay: a square outline centered on the screen, with side
 * TouchViewBase.middleRange times the larger screen dimension, plus a vertical center line above
 * and below the square. All geometry is computed once in the constructor from ENV's current size.
 */
package org.sysadex.manfun.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import org.sysadex.core.multitouch.TouchViewBase;
import org.sysadex.manfun.ENV;

public class PageOperationNoticeDrawable extends View {
	private static final int STROKE_WIDTH = 10;
	private static int STROKE_COLOR = 0xcfffffff;


	private float screenHeight;
	private float screenWidth;

	private int middleRangeWidth;

	/**
	 * 中间矩形的左上角坐标
	 */
	private int x;
	private int y;

	private Rect rect;

	private Paint mPaint = null;

	public PageOperationNoticeDrawable(Context context) {
		super(context);
		mPaint = new Paint();

		screenHeight = ENV.getCurrentEnvHeight(context);
		screenWidth = ENV.getCurrentEnvWidth(context);

		// Example: for 480 by 800 with a middleRange of 0.3, the side is 240, x is 120 and y is
		// 280.
		middleRangeWidth = (int)(Math.max(screenWidth, screenHeight) * TouchViewBase.middleRange);
		// The difference is cast to int before halving, so odd remainders are truncated.
		x = (int)(screenWidth - middleRangeWidth) / 2;
		y = (int)(screenHeight - middleRangeWidth) / 2;

		rect = new Rect(x, y, x + middleRangeWidth, y + middleRangeWidth);

	}


	@Override
	protected void onDraw(Canvas canvas) {
		drawMiddleRect(canvas);

		float centerWidth = screenWidth / 2;
		// The two segments stop at the square's top and bottom edges, leaving a gap where the
		// square is drawn.
		canvas.drawLine(centerWidth, 0, centerWidth, y, mPaint);
		canvas.drawLine(centerWidth, y + middleRangeWidth, centerWidth, screenHeight, mPaint);

	}

	private void drawMiddleRect(Canvas canvas) {
		// The paint is configured here, before the lines in onDraw are drawn, so the lines reuse
		// the same stroke width and color.
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(STROKE_WIDTH);
		mPaint.setColor(STROKE_COLOR);

		canvas.drawRect(rect, mPaint);
	}

}
