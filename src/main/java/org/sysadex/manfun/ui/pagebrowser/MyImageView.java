/*
 * An ImageView whose addDrawable installs a 1x1 placeholder shape drawable, then sets the view's
 * frame directly to the given width and height.
 */
package org.sysadex.manfun.ui.pagebrowser;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.widget.ImageView;

public class MyImageView extends ImageView {

	public MyImageView(Context context) {
		super(context);
	}

	protected void addDrawable(int width, int height) {
		ShapeDrawable fakeDrawable = new ShapeDrawable();
		fakeDrawable.setIntrinsicHeight(1);
		fakeDrawable.setIntrinsicWidth(1);
		setImageDrawable(fakeDrawable);
		setFrame(0, 0, width, height);
	}

}
