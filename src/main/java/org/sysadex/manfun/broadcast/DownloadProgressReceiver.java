/*
 * Applies download broadcasts to the shared download list in DownloadManagerHolder, then redraws
 * the frame's list view. The broadcast_type extra picks the case: a progress update, a paused
 * chapter or a deleted chapter. Any other type is ignored. Book and chapter ids from the extras
 * locate the entries in that shared list.
 */
package org.sysadex.manfun.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.List;

import org.sysadex.manfun.domain.BookDownloaded;
import org.sysadex.manfun.domain.ChapterDownloaded;
import org.sysadex.manfun.frame.DownloadManageFrame;
import org.sysadex.manfun.tool.DownloadManagerHolder;

public class DownloadProgressReceiver extends BroadcastReceiver {
	/**
	 * Screen whose list is redrawn after each change; progress updates are applied only once it
	 * reports itself loaded.
	 */
	private DownloadManageFrame frame;
	
	public DownloadProgressReceiver(DownloadManageFrame frame) {
		this.frame = frame;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			Bundle extras = intent.getExtras();
			String broadCastType = extras.getString("broadcast_type");
			String chapterId = extras.getString("downloadChapterId");
			String chapterName = extras.getString("downloadChapterName");
			String bookId = extras.getString("bookId");
			String bookName = extras.getString("bookName");
			
			// Progress is written only when the frame is loaded and the chapter is not flagged for
			// deletion, so a chapter being deleted gets no further progress.
			if ("type_update".equals(broadCastType)) {
				boolean isNeedDelete = DownloadManagerHolder.isChapterNeedDelete(bookId, chapterId);
				
				if (frame.isLoaded() && !isNeedDelete) {
					int downloadMaxSize = extras.getInt("downloadProgressMaxSize");
					int downloadCurrentSize = extras.getInt("downloadProgress");
					DownloadManagerHolder.updateBooks(chapterId, chapterName, bookId,  bookName, downloadMaxSize, downloadCurrentSize);
					frame.updateListView();
				}
			} else if ("stop_download_task_success".equals(broadCastType)) {
				BookDownloaded bookBroadCast = DownloadManagerHolder.getBookDownloaded(bookId);
				
				if (null != bookBroadCast) {
					List<ChapterDownloaded> chapterDownloadeds = bookBroadCast.getChapters();
					
					if (null != chapterDownloadeds) {
						ChapterDownloaded chapterDownloaded = DownloadManagerHolder.getChapterDownloaded(chapterDownloadeds, chapterId);
						if (null != chapterDownloaded) {
							// Only the in-memory status changes here; this method writes nothing
							// to storage.
							chapterDownloaded.setDownloadStatus("已暂停");
							frame.updateListView();
						}
					}
				}
			} else if ("DELETE_download_task_success".equals(broadCastType)) {
				BookDownloaded bookBroadCast = DownloadManagerHolder.getBookDownloaded(bookId);
				
				if (null != bookBroadCast) {
					List<ChapterDownloaded> chapterDownloadeds = bookBroadCast.getChapters();
					
					if (null != chapterDownloadeds) {
						ChapterDownloaded chapterDownloaded = DownloadManagerHolder.getChapterDownloaded(chapterDownloadeds, chapterId);
						
						if (null != chapterDownloaded) {
							chapterDownloadeds.remove(chapterDownloaded);
							// A book with no chapters left is dropped from the shared list, and a
							// book whose chapter list is null is dropped outright.
							if (chapterDownloadeds.isEmpty()) {
								DownloadManagerHolder.booksDownloaded.remove(bookBroadCast);
							}
						}
					} else {
						DownloadManagerHolder.booksDownloaded.remove(bookBroadCast);
					}
					// Redrawn whenever the book was found, even if no chapter matched.
					frame.updateListView();
				}
			}
		} catch (Exception e) {
			// Any failure, such as an intent with no extras, is logged and the broadcast is
			// otherwise ignored.
			Log.e(this.getClass().getSimpleName(), e.getMessage(), e);
		}
	}

}
