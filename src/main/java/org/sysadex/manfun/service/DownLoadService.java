/*
 * Downloads chapter images in the background, one chapter at a time, and reports progress by
 * broadcast. The static entry points addDownloadTask, stopDownload and deleteDownload post
 * messages to a handler whose thread onCreate starts, so the service must be created before any of
 * them is called. Adding a chapter stores a DownloadMessage and hands a DownloadChapter job to a
 * single-thread executor. Stop and delete set a shared lock and chapter id, which the running job
 * checks before each page. The queue, the running chapter and the stopped-chapter list are static,
 * so every caller and service instance shares them.
 */
package org.sysadex.manfun.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.sysadex.manfun.ENV;
import org.sysadex.manfun.WifiLockService;
import org.sysadex.manfun.dao.sdcardrepo.DownloadMessageRepoImpl;
import org.sysadex.manfun.domain.Book;
import org.sysadex.manfun.domain.Chapter;
import org.sysadex.manfun.domain.DownloadMessage;
import org.sysadex.manfun.domain.Page;
import org.sysadex.manfun.domain.PageCollection;
import org.sysadex.manfun.facade.AppFacade;
import org.sysadex.manfun.notification.DownloadNotification;

public class DownLoadService extends Service {
	/**
	 * Static so the static entry points can post to it; it is null until onCreate runs, and calls
	 * that reach it earlier throw NullPointerException.
	 */
	private static volatile ServiceHandler mServiceHandler;
	private volatile Looper mServiceLooper;

	/**
	 * Holds chapters that are waiting or downloading. A chapter stays here while its job runs and
	 * leaves on finish, stop, delete or error; a job whose chapter was removed before it started
	 * returns at once.
	 */
	private static ConcurrentLinkedQueue<Chapter> downloadQueue = new ConcurrentLinkedQueue<Chapter>();
	/**
	 * Set when a job starts; stop and delete signal the worker only when this chapter's id
	 * matches.
	 */
	private static volatile Chapter chapterDownloading;
	/**
	 * Stop signal for the running job, written on the handler thread and read by the worker before
	 * each page; it is replaced with a new AtomicBoolean rather than set, which is why the field
	 * itself is volatile.
	 */
	private volatile AtomicBoolean lock = new AtomicBoolean(false);
	/**
	 * Marks a pending stop as a delete, so the worker leaves the chapter out of chapterStoping,
	 * drops its stored progress and sends the delete type.
	 */
	private volatile AtomicBoolean isDelete = new AtomicBoolean(false);
	/**
	 * Id the pending stop or delete applies to; the worker acts on the lock only when this matches
	 * its chapter, and otherwise clears the lock, this id and isDelete.
	 */
	private volatile String chapterIdLocked;
	/**
	 * Chapters stopped by the user, by a blocked mobile network or by an error; retryChapter looks
	 * here to reuse the chapter object when the same id is queued again.
	 */
	private static List<Chapter> chapterStoping = new CopyOnWriteArrayList<Chapter>();

	/**
	 * Action of every progress broadcast; the BROADCAST_TYPE extra tells receivers whether it is
	 * an update, a stop or a delete, and the other keys name the extras.
	 */
	public final static String BROADCAST_ACTION_NAME = "org.sysadex.manfun.download.progress";
	public final static String BROADCAST_TYPE = "broadcast_type";
	public final static String BROADCAST_TYPE_UPDATE = "type_update";
	public final static String BROADCAST_TYPE_STOP_SUCCESS = "stop_download_task_success";
	public final static String BROADCAST_TYPE_DELETE = "DELETE_download_task_success";
	public final static String DOWNLOAD_PROGRESS_MAX = "downloadProgressMaxSize";
	public final static String DOWNLOAD_PROGRESS = "downloadProgress";
	public final static String DOWNLOAD_CHAPTER_ID = "downloadChapterId";
	public final static String DOWNLOAD_CHAPTER_NAME = "downloadChapterName";
	public final static String DOWNLOAD_BOOK_ID = "bookId";
	public final static String DOWNLOAD_BOOK_NAME = "bookName";

	/**
	 * Values carried in Message.arg1 to choose the handler branch.
	 */
	private static final int TYPE_ADD = 0;
	private static final int TYPE_STOP = 1;
	private static final int TYPE_DELETE = 2;

	/**
	 * Runs on the HandlerThread from onCreate, so add, stop and delete requests are handled one
	 * after another in posting order, while the downloads themselves run on its executor.
	 */
	private final class ServiceHandler extends Handler {
		private ExecutorService executorService = Executors.newSingleThreadExecutor();

		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.arg1 == TYPE_ADD) {
				Chapter chapter = (Chapter) msg.obj;
				int startPosition = msg.arg2;
				Book book = chapter.getBook();

				// Records the task with its starting progress before any page is fetched.
				DownloadMessageRepoImpl.getInstance().store(
						new DownloadMessage(book.getId(), chapter.getChapterId(), startPosition, chapter.getPages().size(), chapter.getTitle(),
								book.getTitle(), book.getAuthor(), chapter.getIndex()));

				// A single-thread executor, so chapters download one at a time in the order their
				// add messages arrive.
				executorService.execute(new DownloadChapter(chapter, startPosition));
			}
			// 终止下载
			else if (TYPE_STOP == msg.arg1) {
				String chapterId = (String) msg.obj;
				if (chapterDownloading != null) {
					// Only the running chapter needs the lock; stopDownload has already pulled a
					// merely queued copy out of the queue.
					if (chapterDownloading.getChapterId().equals(chapterId)) {
						lock = new AtomicBoolean(true);
						chapterIdLocked = chapterId;
					}
				}
			}
			// 删除下载任务
			else if (TYPE_DELETE == msg.arg1) {
				final String[] datas = (String[]) msg.obj;
				String chapterId = datas[0];
				String bookId = datas[1];
				if (chapterDownloading != null) {
					if (chapterDownloading.getChapterId().equals(chapterId)) {
						lock = new AtomicBoolean(true);
						isDelete = new AtomicBoolean(true);
						chapterIdLocked = chapterId;
					}
				}
				// Runs whether or not the chapter is downloading, so queued and finished tasks
				// also lose their queue entry and stored record.
				deleteTaskToDownload(chapterId, bookId);
			}

		}
	}// end ServiceHandler

	/**
	 * Removing while iterating is allowed because ConcurrentLinkedQueue iterators are weakly
	 * consistent; each match is also kept as stopped.
	 */
	private static void stopTaskToDownload(String chapterId) {
		if (null != downloadQueue) {
			for (Chapter chapter : downloadQueue) {
				if (chapter.getChapterId().equals(chapterId)) {
					downloadQueue.remove(chapter);
					chapterStoping.add(chapter);
				}
			}
		}
	}

	/**
	 * 删除当前的下载任务
	 * 
	 * @param chapterId
	 * @param bookId
	 */
	private void deleteTaskToDownload(String chapterId, String bookId) {
		// Starts from the stop intent and overwrites its type, so receivers get the chapter id,
		// book id and the delete type.
		Intent broadcastIntent = newStopBroadCast(chapterId, bookId);
		broadcastIntent.putExtra(BROADCAST_TYPE, BROADCAST_TYPE_DELETE);
		this.sendBroadcast(broadcastIntent);

		if (null != downloadQueue) {
			for (Chapter chapter : downloadQueue) {
				if (chapter.getChapterId().equals(chapterId)) {
					downloadQueue.remove(chapter);
				}
			}
		}

		DownloadMessageRepoImpl.getInstance().remove(chapterId);
	}

	private Intent newStopBroadCast(String chapterId, String bookId) {

		Intent broadcastIntent = new Intent(BROADCAST_ACTION_NAME);
		broadcastIntent.putExtra(DOWNLOAD_CHAPTER_ID, chapterId);
		broadcastIntent.putExtra(DOWNLOAD_BOOK_ID, bookId);
		broadcastIntent.putExtra(BROADCAST_TYPE, BROADCAST_TYPE_STOP_SUCCESS);
		return broadcastIntent;
	}

	/**
	 * 下载章节的具体实现
	 */
	class DownloadChapter implements Runnable {
		/**
		 * startPosition is the page count already saved, and progress is stored again only after
		 * the count passes it.
		 */
		private DownloadChapterData data = new DownloadChapterData();
		private static final int TIMES = 1;// 1秒内监视一次是否wifi

		public DownloadChapter(Chapter chapter, int startPosition) {
			data.chapter = chapter;
			data.startPosition = startPosition;
		}

		@Override
		public void run() {
			try {
				// Held for the whole job and released in finally only when the queue is empty, so
				// one hold spans consecutive chapters.
				WifiLockService.acquire();
				// 检测是不是已经停止下载
				if (!downloadQueue.contains(data.chapter))
					return;

				chapterDownloading = data.chapter;
				DownloadNotification.addDownloadingCount();

				// A fresh task with no saved progress gets an initial update of 0 of 0, so
				// receivers can show it before any page completes.
				if (data.startPosition == 0) {
					sendBroadcast(newUpdateBroadcastIntent(0, 0));// 添加一个初始化状态图
					DownloadNotification.showNotification(DownLoadService.this);
				}

				// 下载图片
				PageCollection pages = data.chapter.getPages();
				int size = pages.size();
				int downloadSize = 0;
				boolean interupt = false;
				Book book = data.chapter.getBook();
				LocalManager.downloadChaptersAndPages(book, data.chapter, size);

				for (int i = 0; i < size; i++) {

					// waitForWifi returns 2 when ENV says the mobile network may not download
					// images (after one 1-second sleep) and 1 otherwise; on 2 every queued
					// chapter, this one included, is stopped and the job ends.
					if (waitForWifi() > TIMES) {// 网络是非wifi
						stopAllDownloadingChapters();
						DownloadNotification.resetDownloadingCount();
						return;
					}

					// 检测是不是已经停止当前下载
					if (lock.get()) {
						// The lock may name a chapter that is no longer running; then it is
						// cleared and this download goes on.
						if (chapterDownloading.getChapterId().equals(chapterIdLocked)) {
							interupt = true;
							lock = new AtomicBoolean(false);
							if (!isDelete.get()) {
								// A plain stop keeps the chapter for retryChapter; a delete does
								// not.
								chapterStoping.add(data.chapter);
							}
							break;
						} else {
							// 释放之前的锁
							lock = new AtomicBoolean(false);
							chapterIdLocked = null;
							isDelete = new AtomicBoolean(false);
						}
					}

					Page page = pages.get(i);
					/* 下载图片 */
					boolean result = AppFacade.getInstance().downLoadImage(book.getId(), data.chapter.getChapterId(), page.getUrl(), page.getLink(),
							data.chapter.getLink());

					// Failed pages are not retried; they leave downloadSize short of size, so the
					// chapter is then neither counted as downloaded nor reported as stopped.
					if (result) {
						downloadSize++;
					}

					// 只有超过起始位置后才保存并广播进度
					if (downloadSize > data.startPosition
							&& (!lock.get() || (!chapterDownloading.getChapterId().equals(chapterIdLocked) || downloadSize >= size))) {
						// Example: with startPosition 5 and size 20, the first five successful
						// pages store nothing and the sixth stores 6 of 20. While a stop for this
						// chapter is pending, only a count that has reached size is stored.
						DownloadMessageRepoImpl.getInstance().store(
								new DownloadMessage(book.getId(), data.chapter.getChapterId(), downloadSize, size, data.chapter.getTitle(), book
										.getTitle(), book.getAuthor(), data.chapter.getIndex()));

						sendBroadcast(newUpdateBroadcastIntent(size, downloadSize));
					}
				}// end for

				// Leaves the queue whether finished, interrupted or partly failed, so the chapter
				// can be added again.
				downloadQueue.remove(data.chapter);

				if (interupt) {// 如果被中断了,发送中断的广播
					Intent broadcastIntent = newStopBroadCast(data.chapter.getChapterId(), book.getId());

					// 删除
					if (isDelete.get()) {
						// Reset because the handler set it for this chapter; stored progress is
						// dropped only for a delete.
						isDelete = new AtomicBoolean(false);
						broadcastIntent.putExtra(BROADCAST_TYPE, BROADCAST_TYPE_DELETE);
						DownloadMessageRepoImpl.getInstance().remove(data.chapter.getChapterId());
					}

					sendBroadcast(broadcastIntent);
				}// 下载完成
				else if (downloadSize == size) {
					// Counted only when every page succeeded.
					DownloadNotification.addDownloadedCount();
				}

				DownloadNotification.resetDownloadingCount();
				DownloadNotification.showNotification(DownLoadService.this);

			} catch (Exception e) {
				// The chapter leaves the queue as if stopped, so it can be queued again and resumes
				// from its stored progress.
				downloadQueue.remove(data.chapter);
				chapterStoping.add(data.chapter);
				sendBroadcast(newStopBroadCast(data.chapter.getChapterId(), data.chapter.getBook().getId()));
			} finally {
				// Also runs on the early returns, including when the chapter was removed before
				// the job began.
				if (downloadQueue.size() < 1)
					WifiLockService.releaseWifiLock();
			}

		}

		private int waitForWifi() throws InterruptedException {
			// 如果当前下载是非wifi
			int i = 1;
			for (; i <= TIMES; i++) {
				if (ENV.isMobileNetCanNotDownloadImage()) {
					Thread.sleep(1000);
				} else {
					break;
				}
			}

			// i is 1 after the break, or TIMES + 1 when the loop ran to the end.
			return i;
		}

		/**
		 * Sends a stop broadcast for each queued chapter and keeps each one in chapterStoping, so
		 * retryChapter can reuse them.
		 */
		private void stopAllDownloadingChapters() {
			for (Chapter chapter : downloadQueue) {
				sendBroadcast(newStopBroadCast(chapter.getChapterId(), chapter.getBook().getId()));
				chapterStoping.add(chapter);
			}
			downloadQueue.clear();
		}

		/**
		 * Receivers read progress as downloadProgress out of downloadProgressMaxSize, keyed by
		 * chapter and book id.
		 */
		private Intent newUpdateBroadcastIntent(int downloadMax, int downloadProgress) {
			Intent broadcastIntent = new Intent(BROADCAST_ACTION_NAME);
			broadcastIntent.putExtra(BROADCAST_TYPE, BROADCAST_TYPE_UPDATE);
			broadcastIntent.putExtra(DOWNLOAD_PROGRESS_MAX, downloadMax);
			broadcastIntent.putExtra(DOWNLOAD_PROGRESS, downloadProgress);
			broadcastIntent.putExtra(DOWNLOAD_CHAPTER_ID, data.chapter.getChapterId());

			broadcastIntent.putExtra(DOWNLOAD_CHAPTER_NAME, data.chapter.getTitle());
			broadcastIntent.putExtra(DOWNLOAD_BOOK_ID, data.chapter.getBook().getId());
			broadcastIntent.putExtra(DOWNLOAD_BOOK_NAME, data.chapter.getBook().getTitle());
			return broadcastIntent;
		}

	}//end DownloadChapter

	@Override
	public void onCreate() {
		Log.e("---------DownloadService", "onCreate");
		super.onCreate();

		// Requests are handled on this background looper rather than on the main thread.
		HandlerThread thread = new HandlerThread(getClass().getSimpleName());
		thread.start();
		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.e("---------DownloadService", "onStartCommand!");
		// The intent itself is not read; START_REDELIVER_INTENT asks the system to deliver it
		// again if the process is killed.
		return START_REDELIVER_INTENT;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		Log.e("---------DownloadService", "onDestroy!");
		super.onDestroy();
		// Stops message handling; add, stop and delete messages still waiting are dropped.
		this.mServiceLooper.quit();
		// Queued chapters still run; the worker thread ends after the last one.
		mServiceHandler.executorService.shutdown();
		destroyObject(this.mServiceLooper);
		destroyObject(mServiceHandler);
		destroyObject(downloadQueue);
		destroyObject(chapterStoping);

		destroyObject(chapterDownloading);
		destroyObject(chapterIdLocked);
	}

	private void destroyObject(Object obj) {
	}

	/**
	 * Skips a chapter the queue already contains (by Chapter.equals); otherwise it is queued at
	 * once, so hasDownloadingTask is true before the handler records and schedules it.
	 */
	public static void addDownloadTask(Chapter chapter, int downloadPosition) {
		if (!downloadQueue.contains(chapter)) {
			downloadQueue.add(chapter);

			Message msg = mServiceHandler.obtainMessage();
			msg.obj = chapter;
			msg.arg1 = TYPE_ADD;
			msg.arg2 = downloadPosition;
			mServiceHandler.sendMessage(msg);
		}
	}

	/**
	 * Returns the live queue, not a copy.
	 */
	public static ConcurrentLinkedQueue<Chapter> getDownloadQueue() {
		return downloadQueue;
	}

	/**
	 * Signals the handler only when this chapter is running; in every case, a queued copy is
	 * removed and marked stopped at once.
	 */
	public static void stopDownload(String chapterId) {
		if (null != chapterDownloading) {// 如果当前已经有下载,则结束当前下载
			if (chapterDownloading.getChapterId().equals(chapterId)) {
				Message msg = mServiceHandler.obtainMessage();
				msg.obj = chapterId;
				msg.arg1 = TYPE_STOP;
				mServiceHandler.sendMessage(msg);
			}
		}

		stopTaskToDownload(chapterId);
	}

	public static void deleteDownload(String chapterId, String bookId) {
		// Decremented at call time for every delete, before the handler runs.
		ENV.downloadedChaptersSize -= 1;
		Message msg = mServiceHandler.obtainMessage();
		msg.obj = new String[] { chapterId, bookId };
		msg.arg1 = TYPE_DELETE;
		mServiceHandler.sendMessage(msg);
	}


	/**
	 * Reuses a stopped chapter with this id, with whatever it already carries; otherwise builds a
	 * new chapter and book from the ids and titles, with no author set.
	 */
	public static void addDownloadTask(String chapterId, String chapterTitle, String bookId, String bookTitle, int startPosition, int index) {
		Chapter chapter = retryChapter(chapterId);
		if (null == chapter) {
			chapter = new Chapter();
			chapter.setChapterId(chapterId);
			chapter.setTitle(chapterTitle);
			chapter.setIndex(index);

			Book book = new Book();
			book.setId(bookId);
			book.setTitle(bookTitle);

			chapter.setBook(book);
		}
		addDownloadTask(chapter, startPosition);
	}

	/**
	 * Returns the first stopped chapter with this id, or null.
	 */
	private static Chapter retryChapter(String chapterId) {
		for (Chapter chapter : chapterStoping) {
			if (chapter.getChapterId().equals(chapterId)) {
				return chapter;
			}
		}

		return null;
	}

	public static boolean hasDownloadingTask() {
		if (downloadQueue != null && !downloadQueue.isEmpty()) {
			return true;
		}
		return false;
	}


	/**
	 * Returns the chapter the last job started, which may already be finished.
	 */
	public static Chapter getChapterDownloading() {
		return chapterDownloading;
	}

	/**
	 * 按bookid查找当前的downloadChapters
	 * @param bookId
	 * @return
	 */
	public static List<Chapter> getChapterDownloading(String bookId) {
		// Queued chapters of one book, the running one included; empty when none match.
		List<Chapter> chapters = new ArrayList<Chapter>();
		for (Chapter chapter : downloadQueue) {
			if (chapter.getBook().getId().equals(bookId)) {
				chapters.add(chapter);
			}
		}

		return chapters;
	}
}
