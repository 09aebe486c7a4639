/*
 * Prefetches an image without showing it. It registers the URL with the facade and downloads only
 * when addImageDownloadTask returns true. There is no waiting or cache lookup, and the varargs
 * parameters are ignored.
 */
package org.sysadex.core.image;

import java.util.List;

import org.sysadex.manfun.facade.AppFacade;
import org.sysadex.manfun.net.FlAsyncTask;
import org.sysadex.manfun.net.HttpHelper;

public class ImageDownloaderOnly extends FlAsyncTask<String, Void, Void> {

	private String uri;
	private String chapterLink;
	private List<String> links;

	public ImageDownloaderOnly(String imageUrl, List<String> links, String chapterLink) {
		this.uri = imageUrl;
		this.chapterLink = chapterLink;
		this.links = links;
	}
	
	@Override
	protected Void doInBackground(String... params) {
		boolean loading = AppFacade.getInstance().addImageDownloadTask(uri);
		if (loading) {
			HttpHelper.loadImage(uri, uri, links, chapterLink);
		}
		return null;
	}
}
