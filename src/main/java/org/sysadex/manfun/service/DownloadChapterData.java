/*
 * Holds the chapter one download job works on and the saved page count it resumes from.
 */
package org.sysadex.manfun.service;

import org.sysadex.manfun.domain.Chapter;

public class DownloadChapterData {
	public Chapter chapter;
	public int startPosition;

}
