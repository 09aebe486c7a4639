/*
 * Storage contract for download messages, keyed by chapter id and grouped by book id.
 */
package org.sysadex.manfun.dao;

import java.util.List;

import org.sysadex.manfun.domain.DownloadMessage;

public interface DownloadMessageRepo {
	void store(DownloadMessage downloadMessage);

	List<DownloadMessage> listDownloadMessages();

	List<DownloadMessage> listDownloadMessagesByBookId(String bookId);

	void remove(String chapterId);
	
	long getDownloadedChaptersSize();

}
