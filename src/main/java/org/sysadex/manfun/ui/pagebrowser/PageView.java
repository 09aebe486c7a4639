/*
 * Displays one page: a progress spinner and label first, then either the page image or a failure
 * icon. load asks AppFacade to look the image up, and it reports back through setupImage with a
 * bitmap or through loadFailure. Matrix reads and writes inherited from TouchViewBase are guarded
 * by ready(), which stays false until setupImage has created the image view. The Page is held only
 * weakly.
 */
package org.sysadex.manfun.ui.pagebrowser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import org.sysadex.core.multitouch.TouchViewBase;
import org.sysadex.manfun.R;
import org.sysadex.manfun.domain.Page;
import org.sysadex.manfun.facade.AppFacade;

public class PageView extends TouchViewBase {

	private MyImageView imageView;

	private ProgressBar progressBar;

	private TextView progressLabel;

	/**
	 * getPage returns null once the Page is no longer strongly reachable elsewhere.
	 */
	private WeakReference<Page> pageReference;

	public PageView(Context context, Page page) {
		super(context);
		this.pageReference = new WeakReference<Page>(page);
		makeProgressBar();
	}

	public void load() {
		Page page = getPage();
		AppFacade.getInstance().lookupImage(this, page);
	}

	/**
	 * The placeholder drawable and frame are sized to the bitmap before it is set, and the base
	 * class is called last, when ready() already returns true.
	 */
	@Override
	public void setupImage(Bitmap bitmap) {
		removeProgressBar();
		makeImageView(bitmap.getWidth(), bitmap.getHeight());
		imageView.setImageBitmap(bitmap);
		super.setupImage(bitmap);
	}

	@Override
	public void loadFailure() {
		removeProgressBar();
		makeFailureIcon();
	}

	private void makeFailureIcon() {
		Context context = getContext();

		ImageView imageView = new ImageView(context);
		imageView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		imageView.setBackgroundResource(R.drawable.failure);

		addView(imageView);

		TextView label = new TextView(context);
		label.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		label.setText(context.getString(R.string.image_load_failure));
		addView(label);
	}

	private void makeProgressBar() {
		Context context = getContext();

		progressBar = new ProgressBar(context);
		progressBar.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		addView(progressBar);

		progressLabel = new TextView(context);
		progressLabel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		progressLabel.setText(context.getString(R.string.is_loading_image));
		addView(progressLabel);
	}

	private void removeProgressBar() {
		removeView(progressBar);
		removeView(progressLabel);
	}

	/**
	 * MATRIX scale type makes the image follow the matrix passed to setImageMatrix, which is how
	 * zoom and pan reach the screen.
	 */
	private void makeImageView(int width, int height) {
		imageView = new MyImageView(getContext());
		imageView.setScaleType(ImageView.ScaleType.MATRIX);
		imageView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		imageView.addDrawable(width, height);
		addView(imageView);
	}

	private Page getPage() {
		return pageReference.get();
	}

	@Override
	protected void repaint() {
		imageView.invalidate();
	}

	/**
	 * Before the image exists, matrix writes are dropped.
	 */
	@Override
	protected void setImageMatrix(Matrix matrix) {
		if (ready()) {
			imageView.setImageMatrix(matrix);
		}
	}

	@Override
	protected boolean ready() {
		return imageView != null;
	}

	/**
	 * Before the image exists, reads get a fresh identity matrix, so callers never see null.
	 */
	@Override
	protected Matrix getImageMatrix() {
		return ready() ? imageView.getImageMatrix() : new Matrix();
	}
}
