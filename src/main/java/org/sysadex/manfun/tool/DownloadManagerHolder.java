/*
 * Keeps the downloaded books and their chapters as static state shared by all callers, and applies
 * bulk actions to it: selecting, deleting, starting, pausing and checking completion. Progress
 * reports enter through updateBooks, which adds book and chapter entries when first seen and sets
 * each chapter's status text from its page counts. Actual downloads are started, stopped and
 * removed through DownLoadService. booksDownloaded must be assigned before the lookup, selection,
 * delete and update methods run, because they iterate it without a null check.
 */
package org.sysadex.manfun.tool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.sysadex.manfun.domain.BookDownloaded;
import org.sysadex.manfun.domain.Chapter;
import org.sysadex.manfun.domain.ChapterDownloaded;
import org.sysadex.manfun.service.DownLoadService;
import org.sysadex.manfun.ui.adapter.BooksDownloadedAdapter;

public class DownloadManagerHolder {
	public static BooksDownloadedAdapter booksDownloadedAdapter;
	/**
	 * Books in display order; updateBooks inserts new books at index 0, so the most recently
	 * reported new book comes first.
	 */
	public static List<BookDownloaded> booksDownloaded;
	/**
	 * Maps a book ID to the chapter IDs that deleteCheckedChapters removed, which
	 * isChapterNeedDelete then reads.
	 */
	public static Map<String, List<String>> bookAndChapterIdsToDelete = new HashMap<String, List<String>>();

	/**
	 * Linear search that returns the first book with an equal ID, or null when none matches.
	 */
	public static BookDownloaded getBookDownloaded(String bookId) {
		for (BookDownloaded bookDownload : booksDownloaded) {
			if (bookDownload.getBookId().equals(bookId)) {
				return bookDownload;
			}
		}
		return null;
	}

	public static ChapterDownloaded getChapterDownloaded(
			List<ChapterDownloaded> chapters, String chapterId) {
		for (ChapterDownloaded chapterDownloaded : chapters) {
			if (chapterDownloaded.getChapterId().equals(chapterId)) {
				return chapterDownloaded;
			}
		}
		return null;
	}

	/**
	 * Searches every book in list order and returns the first chapter with that ID, or null,
	 * without needing the book ID.
	 */
	public static ChapterDownloaded getChapterDownloaded(String chapterId) {
		for (BookDownloaded bookDownloaded : booksDownloaded) {
			for (ChapterDownloaded chapterDownloaded : bookDownloaded
					.getChapters()) {
				if (chapterDownloaded.getChapterId().equals(chapterId)) {
					return chapterDownloaded;
				}
			}
		}
		return null;
	}

	public static void invertChaptersSelected() {
		for (BookDownloaded bookDownload : booksDownloaded) {
			for (ChapterDownloaded chapter : bookDownload.getChapters()) {
				chapter.setChecked(!chapter.isChecked());
			}
		}
	}

	public static void clearChaptersSelected() {
		for (BookDownloaded bookDownload : booksDownloaded) {
			for (ChapterDownloaded chapter : bookDownload.getChapters()) {
				chapter.setChecked(false);
			}
		}
	}

	/**
	 * Returns true only when bookId has an entry and its list contains chapterId; an unknown book
	 * gives false.
	 */
	public static boolean isChapterNeedDelete(String bookId, String chapterId) {
		Set<Map.Entry<String, List<String>>> bookAndChapterIds = bookAndChapterIdsToDelete
				.entrySet();
		Iterator<Entry<String, List<String>>> it = bookAndChapterIds.iterator();
		while (it.hasNext()) {
			Map.Entry<String, List<String>> mapEntry = it.next();
			if (mapEntry.getKey().equals(bookId)) {
				List<String> chapterIds = mapEntry.getValue();
				if (chapterIds.contains(chapterId)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Deletes every checked chapter. It records the IDs, calls
	 * deleteDownload, drops books left with no chapters, and returns how many chapters were
	 * deleted.
	 */
	public static int deleteCheckedChapters() {
		int deleteCount = 0;
		List<BookDownloaded> tempBookDownload = new ArrayList<BookDownloaded>();
		for (BookDownloaded bookDownload : booksDownloaded) {
			List<ChapterDownloaded> chapters = bookDownload.getChapters();
			List<ChapterDownloaded> tempchapters = new ArrayList<ChapterDownloaded>();
			String bookId = bookDownload.getBookId();
			for (ChapterDownloaded chapter : chapters) {
				if (chapter.isChecked()) {
					deleteCount++;
					tempchapters.add(chapter);
					if (bookAndChapterIdsToDelete.containsKey(bookId)) {
						bookAndChapterIdsToDelete.get(bookId).add(
								chapter.getChapterId());
					} else {
						List<String> chapterIdList = new ArrayList<String>();
						chapterIdList.add(chapter.getChapterId());
						bookAndChapterIdsToDelete.put(bookId, chapterIdList);
					}
					// The ID is recorded before deleteDownload is called, so isChapterNeedDelete
					// already reports it during that call.
					DownLoadService.deleteDownload(chapter.getChapterId(),
							bookDownload.getBookId());
				}
			}
			// Checked chapters are collected and removed after the loop, because removing from a
			// list while iterating it with for-each throws ConcurrentModificationException.
			chapters.removeAll(tempchapters);
			// A book left with no chapters is queued the same way and removed after the outer
			// loop.
			if (chapters.isEmpty()) {
				tempBookDownload.add(bookDownload);
			}
		}
		booksDownloaded.removeAll(tempBookDownload);
		return deleteCount;
	}

	/**
	 * Only changes a chapter already in the list: "正在下载" when it is DownLoadService's current
	 * chapter, otherwise "等待下载", including when nothing is downloading.
	 */
	public static void updateBooksStatusForLoad(Chapter chapter) {
		ChapterDownloaded chapterDownload = getChapterDownloaded(chapter
				.getChapterId());
		if (chapterDownload != null) {
			if (DownLoadService.getChapterDownloading() == null
					|| !chapterDownload.getChapterId().equals(
							DownLoadService.getChapterDownloading()
									.getChapterId())) {
				chapterDownload.setDownloadStatus("等待下载");
			} else {
				chapterDownload.setDownloadStatus("正在下载");
			}
		}
	}

	/**
	 * Merges one progress report. Example: a stored chapter with 5 of 20 pages and a report of 3
	 * of 20 keeps 5, because both counts take the larger value; an unknown book or chapter is
	 * first added at the front of its list.
	 */
	public static void updateBooks(String chapterId, String chapterName,
			String bookId, String bookName, int totalPages, int downloadedPages) {
		boolean hasInit = false;
		BookDownloaded bookBroadCast = getBookDownloaded(bookId);
		if (bookBroadCast == null) {
			bookBroadCast = new BookDownloaded(bookId);
			bookBroadCast.setBookName(bookName);
			List<ChapterDownloaded> chapters = new ArrayList<ChapterDownloaded>();
			ChapterDownloaded chapterDownload = new ChapterDownloaded();
			chapterDownload.setChapterId(chapterId);
			chapterDownload.setChapterName(chapterName);
			chapterDownload.setDownloadedPageCount(Math.max(downloadedPages, chapterDownload.getDownloadedPageCount()));
			chapterDownload.setTotalPageCount(Math.max(totalPages, chapterDownload.getTotalPageCount()));
			updateChapterStatus(chapterDownload.getDownloadedPageCount(), chapterDownload);
			chapters.add(chapterDownload);
			bookBroadCast.setChapters(chapters);
			booksDownloaded.add(0, bookBroadCast);
			hasInit = true;
		} else {
			hasInit = false;
		}
		if (hasInit) {
			return;
		} else {
			List<ChapterDownloaded> chapters = bookBroadCast.getChapters();
			if (chapters == null) {
				bookBroadCast.setChapters(new ArrayList<ChapterDownloaded>());
				chapters = bookBroadCast.getChapters();
			}
			ChapterDownloaded chapterDownloaded = getChapterDownloaded(
					chapters, chapterId);
			if (chapterDownloaded == null) {
				chapterDownloaded = new ChapterDownloaded();
				chapterDownloaded.setChapterId(chapterId);
				chapterDownloaded.setChapterName(chapterName);
				chapters.add(0, chapterDownloaded);
			}
			chapterDownloaded.setDownloadedPageCount(Math.max(downloadedPages, chapterDownloaded.getDownloadedPageCount()));
			chapterDownloaded.setTotalPageCount(Math.max(totalPages, chapterDownloaded.getTotalPageCount()));
			updateChapterStatus(chapterDownloaded.getDownloadedPageCount(), chapterDownloaded);
			return;
		}
	}

	/**
	 * Completion takes priority; otherwise zero downloaded pages means waiting and any other count
	 * means downloading.
	 */
	private static void updateChapterStatus(int page,
			ChapterDownloaded chapterDownloaded) {
		if (chapterDownloaded.isDownloadCompleted()) {
			chapterDownloaded.setDownloadStatus("已下载");
		} else if (page == Numbers.ZERO) {
			chapterDownloaded.setDownloadStatus("等待下载");
		} else {
			chapterDownloaded.setDownloadStatus("正在下载");
		}
	}

	/**
	 * Queues each chapter whose isStartAvailable() is true, passing its downloaded page count and
	 * chapter index to addDownloadTask, and returns how many were queued; it returns 0 when the
	 * list is null.
	 */
	public static int downloadAll() {
		int addAmount = 0;
		if (booksDownloaded != null) {
			for (BookDownloaded bookDownloaded : booksDownloaded) {
				List<ChapterDownloaded> chapters = bookDownloaded.getChapters();
				if (chapters != null) {
					for (ChapterDownloaded chapterDownloaded : chapters) {
						if (chapterDownloaded.isStartAvailable()) {
							chapterDownloaded.setDownloadStatus("等待下载");
							DownLoadService.addDownloadTask(
									chapterDownloaded.getChapterId(),
									chapterDownloaded.getChapterName(),
									bookDownloaded.getBookId(),
									bookDownloaded.getBookName(),
									chapterDownloaded.getDownloadedPageCount(),
									chapterDownloaded.getChapterIndex());
							addAmount ++;
						}
					}
				}
			}
		}
		return addAmount;
	}

	public static boolean hasLocalBooks() {
		return booksDownloaded != null && booksDownloaded.size() > 0 ? true
				: false;
	}

	/**
	 * Pauses each chapter whose isStopAvailable() is true, marks it "已暂停", and returns the count.
	 */
	public static int stopAll() {
		int stopAmount = 0;
		if (booksDownloaded != null) {
			for (BookDownloaded bookDownloaded : booksDownloaded) {
				List<ChapterDownloaded> chapters = bookDownloaded.getChapters();
				if (chapters != null) {
					for (ChapterDownloaded chapterDownloaded : chapters) {
						if (chapterDownloaded.isStopAvailable()) {
							chapterDownloaded.setDownloadStatus("已暂停");
							DownLoadService.stopDownload(chapterDownloaded
									.getChapterId());
							stopAmount ++;
						}
					}
				}
			}
		}
		return stopAmount;
	}

	/**
	 * Returns false at the first chapter that is not complete; a null or empty list, or books with
	 * null chapter lists, count as all complete.
	 */
	public static boolean isAllCompleted() {
		if (booksDownloaded != null) {
			for (BookDownloaded bookDownloaded : booksDownloaded) {
				List<ChapterDownloaded> chapters = bookDownloaded.getChapters();
				if (chapters != null) {
					for (ChapterDownloaded chapterDownloaded : chapters) {
						if (!chapterDownloaded.isDownloadCompleted()) {
							return false;
						}
					}
				}
			}
		}
		return true;
	}

}
