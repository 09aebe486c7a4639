package org.sysadex.core.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that receives an asynchronously loaded image; a failure keeps the placeholder.
 */
public class ImageViewWrap extends ImageView implements ImageContainer {

	public ImageViewWrap(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setupImage(Bitmap bitmap) {
		setImageBitmap(bitmap);
	}

	public void loadFailure() {
	}
}
