/*
 * Loads one image in the background and hands it to an ImageContainer. The facade's
 * addImageDownloadTask decides whether this task fetches the URL through HttpHelper or polls until
 * another fetch completes. Either way, the bitmap is then read from CacheManager rather than from
 * the download call. The container is held weakly, so a collected container gets no callback.
 */
package org.sysadex.core.image;

import android.graphics.Bitmap;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.sysadex.manfun.facade.AppFacade;
import org.sysadex.manfun.net.FlAsyncTask;
import org.sysadex.manfun.net.HttpHelper;
import org.sysadex.manfun.storage.CacheManager;

public class ImageDownloader extends FlAsyncTask<Void, Void, Bitmap> {

	private static final int ONE_HUNDRED_MILLISECONDS = 100;
	/**
	 * Together these allow 150 polls of 100 ms, so a wait stops after about 15 seconds and the
	 * cache is read anyway.
	 */
	private static final int ONE_HUNDRED_AND_FIFTY_TIMES = 150;

	private final WeakReference<ImageContainer> imageContainerReference;
	private String imageUrl;
	/**
	 * This stays empty with the two-argument constructor.
	 */
	private List<String> links = new ArrayList<String>();
	private String chapterLink;

	public ImageDownloader(ImageContainer imageContainer, String imageUrl) {
		this.imageContainerReference = new WeakReference<ImageContainer>(
				imageContainer);
		this.imageUrl = imageUrl;
	}

	public ImageDownloader(ImageContainer imageContainer, String imageUrl, List<String> links, String chapterLink) {
		this.imageContainerReference = new WeakReference<ImageContainer>(
				imageContainer);
		this.imageUrl = imageUrl;
		this.chapterLink = chapterLink;
		this.links = links;
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		Bitmap bitmap;
		boolean loading = AppFacade.getInstance().addImageDownloadTask(imageUrl);
		if (loading) {
			HttpHelper.loadImage(imageUrl, imageUrl, links, chapterLink);
		}
		else {
			waitForDownloadComplete(imageUrl);
		}
		// URLs that contain "cover" are looked up in the cover store, and all others in the
		// general cache.
		if (isCoverUrl(imageUrl))
			bitmap = CacheManager.getInstance().lookupCover(imageUrl);
		else
			bitmap = CacheManager.getInstance().lookupCache(imageUrl);
		return bitmap;
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (imageContainerReference != null) {
			ImageContainer imageContainer = imageContainerReference.get();
			if (imageContainer != null) {
				// A cache miss, whether from a failed or a timed-out download, reaches the
				// container as loadFailure.
				if (bitmap != null) {
					imageContainer.setupImage(bitmap);
				} else {
					imageContainer.loadFailure();
				}
			}
		}
	}

	private void waitForDownloadComplete(String url) {
		for (int i = 0; i < ONE_HUNDRED_AND_FIFTY_TIMES; i++) {
			boolean isComplete = AppFacade.getInstance()
					.isImageDownloadTaskCompleted(url);
			if (!isComplete)
				sleepOneHundredMilliseconds();
			else
				break;
		}
	}

	private void sleepOneHundredMilliseconds() {
		try {
			Thread.sleep(ONE_HUNDRED_MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private boolean isCoverUrl(String url) {
		return url.contains("cover");
	}
}
