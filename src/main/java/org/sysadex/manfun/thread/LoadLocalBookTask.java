/*
 * Rebuilds the shared list of downloaded books in DownloadManagerHolder from stored download
 * messages, grouping chapters under their book and sorting each book's chapters. It then updates
 * statuses from the chapters still in the download service queue and unfolds the first book. On
 * the UI thread it signals the frame to initialise its download state, creates a new adapter for
 * the frame's list view and marks the frame as loaded. The frame is held with a strong reference
 * for the whole life of the task.
 */
package org.sysadex.manfun.thread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.sysadex.core.debug.Logger;
import org.sysadex.manfun.comparator.ChapterDownloadedComparator;
import org.sysadex.manfun.dao.sdcardrepo.DownloadMessageRepoImpl;
import org.sysadex.manfun.domain.BookDownloaded;
import org.sysadex.manfun.domain.Chapter;
import org.sysadex.manfun.domain.ChapterDownloaded;
import org.sysadex.manfun.domain.DownloadMessage;
import org.sysadex.manfun.frame.DownloadManageFrame;
import org.sysadex.manfun.net.FlAsyncTask;
import org.sysadex.manfun.service.DownLoadService;
import org.sysadex.manfun.tool.DownloadManagerHolder;
import org.sysadex.manfun.ui.adapter.BooksDownloadedAdapter;

@SuppressWarnings("deprecation")
public class LoadLocalBookTask extends FlAsyncTask<Void, Void, Void> {
	
	private DownloadManageFrame frame;

	public LoadLocalBookTask(DownloadManageFrame frame) {

		this.frame = frame;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		
		loadDownloadBookList();
		
		ConcurrentLinkedQueue<Chapter> chaptersDownloading = DownLoadService.getDownloadQueue();
		
		// The queue pass runs only after the list has been rebuilt; a null queue skips it.
		if (chaptersDownloading != null) {
			for (Chapter chapter : chaptersDownloading) {
				
				DownloadManagerHolder.updateBooksStatusForLoad(chapter);
			}
		}
		
		// Only the first book in list order is expanded; an empty list leaves nothing to unfold.
		if (DownloadManagerHolder.booksDownloaded != null && !DownloadManagerHolder.booksDownloaded.isEmpty()) {
			DownloadManagerHolder.booksDownloaded.get(0).setFolded(false);
		}
		
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {

		// Any exception while wiring the adapter is logged, and the frame is then not marked as
		// loaded.
		try {
			frame.getmHandler().sendEmptyMessage(DownloadManageFrame.INIT_DOWNLOAD_STATE);
			
			DownloadManagerHolder.booksDownloadedAdapter = new BooksDownloadedAdapter(frame.getContext(), frame.removeAllChapters, frame);
			frame.listView.setAdapter(DownloadManagerHolder.booksDownloadedAdapter);
			frame.setLoaded(true);
		} catch (Exception e) {
			Logger.e(e);
		}
	}
	
	private void loadDownloadBookList() {
		
		List<DownloadMessage> downloadMessage = DownloadMessageRepoImpl.getInstance().listDownloadMessages();
		// Each run replaces the previous list with a fresh one, so books from an earlier load are
		// dropped.
		DownloadManagerHolder.booksDownloaded = new ArrayList<BookDownloaded>();
		for (DownloadMessage message : downloadMessage) {
			BookDownloaded bookDownloaded = new BookDownloaded(message.getBookId(), message.getBookName(),message.getBookAuthor());
			ChapterDownloaded chapterDownloaded = new ChapterDownloaded(message.getChapterId(),
					message.getChapterName(), message.getDownloadNum(), message.getPagesCount(), message.getChapterIndex());
			// Every chapter that is not fully downloaded is labelled paused here; chapters still
			// in the download queue are handled afterwards in doInBackground.
			chapterDownloaded.setDownloadStatus(chapterDownloaded.isDownloadCompleted() ? "已下载" : "已暂停");
			
			boolean isNewBook = true;
			// Books keep the order in which their first message appears: messages for books A, B,
			// A give [A with two chapters, B with one]. The linear search makes grouping quadratic
			// in the number of books.
			for (BookDownloaded downLoadBook : DownloadManagerHolder.booksDownloaded) {
				if (downLoadBook.getBookId().equals(message.getBookId())) {
					isNewBook = false;
					downLoadBook.getChapters().add(chapterDownloaded);
					break;
				}
			}
			if (isNewBook) {
				bookDownloaded.setChapters(new ArrayList<ChapterDownloaded>());
				bookDownloaded.getChapters().add(chapterDownloaded);
				DownloadManagerHolder.booksDownloaded.add(bookDownloaded);
			}
		}
		sortChapters();
	}
	
	/**
	 * 对已下载的chapter进行排序
	 */
	private void sortChapters() {
		
		for (BookDownloaded downLoadBook : DownloadManagerHolder.booksDownloaded) {
			Collections.sort(downLoadBook.getChapters(), ChapterDownloadedComparator.getInstance());
		}
	}

}
