/*
 * Shows a book's header details and chapter list, lets the user read a chapter online or queue it
 * for download, and keeps each chapter row's download status current. LoadDetailTask fetches the
 * chapters off the UI thread, then hands them to ChaptersAdapter and loads two lists: stored
 * download messages and the service's download queue. The adapter reads both lists to pick each
 * row's look. DownloadProgressReceiver repaints single rows from broadcasts, finding them by their
 * chapter-id tag. Broadcasts are ignored until isChaptersReady is set.
 */
package org.sysadex.manfun.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.sysadex.core.image.ImageViewWrap;
import org.sysadex.manfun.ENV;
import org.sysadex.manfun.R;
import org.sysadex.manfun.SdcardStatus;
import org.sysadex.manfun.dao.sdcardrepo.DownloadMessageRepoImpl;
import org.sysadex.manfun.dialog.MobileNetworkDownloadDialog;
import org.sysadex.manfun.dialog.SdcardDialog;
import org.sysadex.manfun.dialog.TooManyDownloadDialog;
import org.sysadex.manfun.domain.Book;
import org.sysadex.manfun.domain.BookDownloaded;
import org.sysadex.manfun.domain.Chapter;
import org.sysadex.manfun.domain.ChapterCollection;
import org.sysadex.manfun.domain.ChapterDownloaded;
import org.sysadex.manfun.domain.DownloadMessage;
import org.sysadex.manfun.domain.History;
import org.sysadex.manfun.facade.AppFacade;
import org.sysadex.manfun.net.FlAsyncTask;
import org.sysadex.manfun.provider.DownloadServiceProvider;
import org.sysadex.manfun.service.DownLoadService;

public class ListChaptersActivity extends BaseActivity implements
		MobileNetworkDownloadDialog.MobileNetDownload {
	private ChaptersAdapter chaptersAdapter;
	private Book book;
	private ListView mixChapterListView;
	private TextView descriptionLabel;
	private Boolean isDescriptionExpand = false;
	private Button startReadButton;
	private History history;
	/**
	 * Cap on downloaded chapters checked against ENV.downloadedChaptersSize before a new download
	 * is queued.
	 */
	public static final int FULL_DOWNLOADED_CHAPTER_SIZE = 50;
	/**
	 * Replaced wholesale, never edited in place, by loadDownloadChapterList. ChaptersAdapter reads
	 * it when building rows. onDestroy sets it to null.
	 */
	private List<ChapterDownloaded> chapterDownloadeds = new ArrayList<ChapterDownloaded>();
	/**
	 * Set once the chapter list has been handed to the adapter. The receiver and onResume use it
	 * so they touch rows and lists only after that point.
	 */
	private boolean isChaptersReady = false;
	private ProgressDialog progressDialog;
	/**
	 * Snapshot of the service's queue for this book. Index 0 is treated as the active download
	 * when choosing a row's state.
	 */
	private List<Chapter> chaptersDownloading = new ArrayList<Chapter>();
	private Context context;
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		context = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listchaptersactivity);
		progressDialog = ProgressDialog.show(this, null,
				getString(R.string.is_loading_chapters));
		book = getIntent().getParcelableExtra("book");
		mixChapterListView = (ListView) findViewById(R.id.mixListView);
		((TextView) findViewById(R.id.captionLabel)).setText(book.getTitle());
		findViewById(R.id.toHomeButton).setOnClickListener(
				this.getToHomeButtonListener());

		DownloadServiceProvider.startService(this);

		chaptersAdapter = new ChaptersAdapter(book);
		mixChapterListView.setAdapter(chaptersAdapter);
		new LoadDetailTask().executeFl();

		registReceiver();
	}

	public void onResume() {
		super.onResume();
		// Rereads history every time, so returning from the reader updates the start-read label.
		updateStartReadButtonLabel();
		// Download lists may have changed while another screen was shown. They are reloaded only
		// once chapters exist, so rows are not rebuilt from an empty collection.
		if (isChaptersReady) {
			loadDownloadChapterList();
			loadDownloadingChapterList();
			chaptersAdapter.notifyDataSetChanged();
		}
	}

	class LoadDetailTask extends FlAsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// Fetches the chapters here; the adapter takes them on the UI thread in onPostExecute.
			book.getChapters();
			// A book with no categories is treated as only partly loaded and is fetched again, so
			// the header can show its categories.
			if (book.getCategories() == null || book.getCategories().length == 0) {
				book.reloadBook();
			}
			return null;
		}

		protected void onProgressUpdate(Void... values) {
			progressDialog.dismiss();
			isChaptersReady = true;
			chaptersAdapter.notifyDataSetChanged();
		}

		protected void onPostExecute(Void param) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// Chapters move into the adapter here, on the UI thread, before the download lists are
			// read. Readiness is set only after all three are in place.
			chaptersAdapter.loadChapters();
			loadDownloadChapterList();
			loadDownloadingChapterList();
			isChaptersReady = true;
			chaptersAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Rebuilds the downloaded-chapter list from stored messages for this book. A message whose
	 * downloaded count equals its page count, e.g. 12 of 12, gets the completed status. Any other
	 * count, e.g. 5 of 12, gets the paused one. Integer.equals compares the values rather than
	 * object identity.
	 */
	private void loadDownloadChapterList() {
		List<DownloadMessage> downloadMessage = DownloadMessageRepoImpl
				.getInstance().listDownloadMessagesByBookId(book.getId());
		chapterDownloadeds = new ArrayList<ChapterDownloaded>();
		for (DownloadMessage message : downloadMessage) {
			Integer downloadNum = message.getDownloadNum();
			Integer pagesCount = message.getPagesCount();
			ChapterDownloaded chapterDownloaded = new ChapterDownloaded(message
					.getChapterId(), message.getChapterName(),
					downloadNum, pagesCount, message.getChapterIndex());
			chapterDownloaded
					.setDownloadStatus(downloadNum.equals(pagesCount) ? "已下载" : "已暂停");
			chapterDownloadeds.add(chapterDownloaded);
		}
	}

	/**
	 * Asks DownLoadService for this book's queued chapters, keeping the service's order.
	 */
	private void loadDownloadingChapterList() {
		chaptersDownloading = DownLoadService.getChapterDownloading(book
				.getId());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		progressDialog.dismiss();
		// The receiver registered in onCreate is removed here, so broadcasts stop reaching this
		// destroyed activity.
		unregisterReceiver(receiver);
		receiver = null;
		chapterDownloadeds = null;
		isChaptersReady = false;
	}

	private DownloadProgressReceiver receiver;

	/**
	 * Listens only for the download-progress action that the service broadcasts.
	 */
	private void registReceiver() {
		receiver = new DownloadProgressReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("org.sysadex.manfun.download.progress");
		registerReceiver(receiver, filter);
	}

	class DownloadProgressReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Rows and download lists are not built before chapters load, so earlier broadcasts
			// are dropped.
			if (!isChaptersReady) {
				return;
			}
			// Any failure in reading or applying a broadcast is logged rather than thrown, so one
			// bad broadcast cannot crash the screen.
			try {
				Bundle b = intent.getExtras();
				String broadcast_type = b
						.getString("broadcast_type");
				String progress_bookId = b
						.getString("bookId");
				// The service broadcasts for every book, so only messages carrying this book's id
				// are applied.
				if (book.getId().equals(progress_bookId)) {
					if ("type_update"
							.equals(broadcast_type)) {
						handleUpdate(b);
					} else if ("stop_download_task_success"
							.equals(broadcast_type)) {
						handleStop(b);
					} else if ("DELETE_download_task_success"
							.equals(broadcast_type)) {
						handleDelete(b);
					}
				}
			} catch (Exception e) {
				Log.e(this.getClass().getSimpleName(), e.getMessage(), e);
			}
		}

		/**
		 * Returns the row to its never-downloaded look: progress hidden, blue download link shown,
		 * counters zeroed. Rows scrolled off screen are not found by tag. They pick up the state
		 * from the reloaded lists when next built.
		 */
		private void handleDelete(Bundle b) {
			String downloadTaskChapterId = b
					.getString("downloadChapterId");
			View chapterItemView = mixChapterListView
					.findViewWithTag(downloadTaskChapterId);
			if (chapterItemView != null) {
				chapterItemView.findViewById(R.id.downloadProgress)
						.setVisibility(View.GONE);
				Button downloadLinkText = (Button) chapterItemView
						.findViewById(R.id.downloadLink);
				downloadLinkText.setTextColor(Color.BLUE);
				downloadLinkText.setText(R.string.downloadLink);
				downloadLinkText.setVisibility(View.VISIBLE);
				updateProgress(0, 0, chapterItemView
						.findViewById(R.id.downloadProgress));
				loadDownloadChapterList();
				loadDownloadingChapterList();
			}
		}

		/**
		 * Shows the paused text for a stopped task, then reloads both lists so rebuilt rows agree.
		 */
		private void handleStop(Bundle b) {
			String downloadTaskChapterId = b
					.getString("downloadChapterId");
			View chapterItemView = mixChapterListView
					.findViewWithTag(downloadTaskChapterId);
			if (chapterItemView != null) {
				showTextWhenDownloadTaskIsStop(
						(Button) chapterItemView.findViewById(R.id.downloadLink),
						chapterItemView.findViewById(R.id.downloadProgress));
				loadDownloadChapterList();
				loadDownloadingChapterList();
			}
		}

		/**
		 * Three outcomes from the broadcast counts. A max of 0 means the page count is not yet
		 * known: the link is hidden and an empty progress view is shown. Current above 0 and equal
		 * to max, e.g. 10/10, shows the completed text. Anything else, e.g. 3/10, shows the
		 * progress bar at 3 of 10.
		 */
		private void handleUpdate(Bundle b) {
			String downloadTaskChapterId = b
					.getString("downloadChapterId");
			int downloadProgressMaxSize = b
					.getInt("downloadProgressMaxSize");
			int downloadProgressCurrent = b
					.getInt("downloadProgress");
			View chapterItemView = mixChapterListView
					.findViewWithTag(downloadTaskChapterId);
			if (chapterItemView != null) {
				View progressView = chapterItemView
						.findViewById(R.id.downloadProgress);
				Button downloadLink = (Button) chapterItemView
						.findViewById(R.id.downloadLink);
				if (downloadProgressMaxSize == 0) {
					downloadLink.setVisibility(View.GONE);
					progressView.setVisibility(View.VISIBLE);
				} else {
					if (downloadProgressCurrent > 0
							&& downloadProgressMaxSize == downloadProgressCurrent) {
						showTextWhenDownloaded(progressView, downloadLink);
					} else {
						updateProgressBarWhenDownloading(
								downloadProgressMaxSize, downloadProgressCurrent,
								progressView, downloadLink);
					}
				}
				loadDownloadChapterList();
				loadDownloadingChapterList();
			}
		}
	}

	class ChaptersAdapter extends BaseAdapter {

		private Book book;
		/**
		 * Starts empty so getCount works before loading finishes. Only the header row shows until
		 * loadChapters runs.
		 */
		private ChapterCollection chapters;
		private LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		public ChaptersAdapter(Book book) {
			this.book = book;
			this.chapters = new ChapterCollection();
		}

		public void loadChapters() {
			this.chapters = book.getChapters();
		}

		public int getCount() {
			// Position 0 is the header row, so chapter i sits at position i+1. For example, 20
			// chapters give 21 rows.
			return this.chapters.size() + 1;// contains the description
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (position != 0) {
				// chapter
				LinearLayout row = (LinearLayout) layoutInflater.inflate(
						R.layout.chapteritem, null);
				Chapter chapter = this.chapters.get(position - 1);
				String chapterId = chapter.getChapterId();
				// The chapter id is stored as the row tag. The receiver's findViewWithTag and both
				// click listeners use it to locate the chapter.
				row.setTag(chapterId);
				TextView chapterTitle = (TextView) row
						.findViewById(R.id.chapterTitle);
				chapterTitle.setText(chapter.getTitle());
				row.findViewById(R.id.onlineRead).setOnClickListener(
						onlineReadClickListener);
				// State codes: 0 means no download record. 1 means a stored record exists, either
				// completed or paused. 2 means queued but not active. 3 means active, first in the
				// queue, with a stored record giving page counts.
				ChapterDownloaded myChapterDownloaded = null;
				int state = 0;
				for (ChapterDownloaded chapterDownloaded : chapterDownloadeds) {
					if (chapterDownloaded.getChapterId().equals(chapterId)) {
						myChapterDownloaded = chapterDownloaded;
						state = 1;
						break;
					}
				}
				// Being queued overrides state 1. An active chapter with no stored record stays at
				// 2 and shows the waiting text, since no page counts are available yet.
				for (int i = 0; i < chaptersDownloading.size(); i++) {
					if (chaptersDownloading.get(i).getChapterId().equals(
							chapterId)) {
						state = 2;
						if (i == 0)// 第一个为正在下载
						{
							for (ChapterDownloaded chapterDownloaded : chapterDownloadeds) {
								if (chapterDownloaded.getChapterId().equals(
										chapterId)) {
									myChapterDownloaded = chapterDownloaded;
									state = 3;
									break;
								}
							}
						}
						break;
					}
				}
				modifyDisplayMessage(row, myChapterDownloaded, state);
				return row;
			} else {
				// description
				View row = layoutInflater.inflate(
						R.layout.listchaptershead, null);
				// The header's label is kept in a field so onToggleDescHandler can swap its text
				// later.
				descriptionLabel = (TextView) row
						.findViewById(R.id.descriptionLabel);
				descriptionLabel.setOnClickListener(onToggleDescHandler);
				row.findViewById(R.id.descTitleLabel).setOnClickListener(
						onToggleDescHandler);
				displayBasicInfo(row);
				return row;
			}
		}

		/**
		 * Applies the state chosen in getView. Only state 0 gets the download click listener; the
		 * other states either clear it or leave none set.
		 */
		private void modifyDisplayMessage(View row,
				ChapterDownloaded chapterDownloaded, int state) {
			Button downloadLinkText = (Button) row
					.findViewById(R.id.downloadLink);
			View progressView = row.findViewById(R.id.downloadProgress);
			switch (state) {
			case 3:
				updateDownloadingView(row, progressView, chapterDownloaded);
				break;
			case 2:
				updateDownloadQueueView(downloadLinkText, progressView);
				break;
			case 1:
				updateDownloadedView(row, downloadLinkText, chapterDownloaded);
				break;
			case 0:
				downloadLinkText.setOnClickListener(downloadClickListener);
				break;
			}
		}

		/**
		 * Uses the stored page counts to show either the completed text or the progress bar. The
		 * rule is the same as the broadcast update path.
		 */
		private void updateDownloadingView(View row, View progressView,
				ChapterDownloaded downloadingChapter) {
			Button downloadLinkText = (Button) row
					.findViewById(R.id.downloadLink);
			int downloadProgressMaxSize = downloadingChapter
					.getTotalPageCount();
			int downloadProgressCurrent = downloadingChapter
					.getDownloadedPageCount();

			if (downloadProgressCurrent > 0
					&& downloadProgressMaxSize == downloadProgressCurrent) {
				showTextWhenDownloaded(progressView, downloadLinkText);
			} else {
				updateProgressBarWhenDownloading(downloadProgressMaxSize,
						downloadProgressCurrent, progressView,
						downloadLinkText);
			}
		}

		/**
		 * Shows the waiting text and removes click, touch and background, so a queued chapter
		 * cannot be queued a second time.
		 */
		private void updateDownloadQueueView(Button downloadLinkText,
				View progressView) {
			downloadLinkText.setTextColor(Color.parseColor(getString(R.color.black)));
			downloadLinkText.setText("等待下载");
			progressView.setVisibility(View.GONE);
			downloadLinkText.setBackgroundDrawable(null);
			downloadLinkText.setOnClickListener(null);
			downloadLinkText.setOnTouchListener(null);
		}

		/**
		 * Chooses completed or paused from the stored record. Clicks and background are then
		 * removed in both cases, so neither can be downloaded again from this row.
		 */
		private void updateDownloadedView(View row, Button downloadLinkText,
				ChapterDownloaded chapterDownloaded) {
			View progressView = row.findViewById(R.id.downloadProgress);
			downloadLinkText.setTextColor(Color.parseColor(getString(R.color.black)));
			if (chapterDownloaded.isDownloadCompleted()) {
				showTextWhenDownloaded(progressView, downloadLinkText);
			} else {
				downloadLinkText.setText("已暂停");
				showTextWhenDownloadTaskIsStop(downloadLinkText, progressView);
			}
			downloadLinkText.setOnClickListener(null);
			downloadLinkText.setOnTouchListener(null);
			downloadLinkText.setBackgroundDrawable(null);
		}

		/**
		 * Fills the header from the book and wires the start-read button. The button field exists
		 * only from this point, which is why updateStartReadButtonLabel runs again here.
		 */
		private void displayBasicInfo(View descriptionRow) {
			descriptionLabel.setText(book.getShortDescription());
			TextView authorLabel = (TextView) descriptionRow
					.findViewById(R.id.authorLabel);
			authorLabel.setText(getString(R.string.author) + ":"
					+ book.getAuthor());
			TextView categoryLabel = (TextView) descriptionRow
					.findViewById(R.id.categoryLabel);
			categoryLabel.setText(getString(R.string.category) + ":"
					+ book.getCategoriesString());
			TextView lastChapterLabel = (TextView) descriptionRow
					.findViewById(R.id.lastChapterLabel);
			lastChapterLabel.setText(getString(R.string.last_update_chapter)
					+ ":" + book.getLastUpdate());
			startReadButton = (Button) descriptionRow
					.findViewById(R.id.startReadButton);
			startReadButton.setOnClickListener(onStartReadClickHandler);
			updateStartReadButtonLabel();

			ImageViewWrap coverImage = (ImageViewWrap) descriptionRow
					.findViewById(R.id.coverImage);
			AppFacade.getInstance().lookupImageCover(coverImage,
					book.getCoverUrl());
		}
	}

	private View.OnClickListener onlineReadClickListener = new View.OnClickListener() {
		public void onClick(View onlineReadView) {
			// The tapped view's grandparent is taken as the row, so this depends on the depth of
			// the chapter-item layout.
			View chapterItem = (View) onlineReadView.getParent().getParent();
			String chapterId = (String) chapterItem.getTag();
			Chapter chapter = book.getChapters().selectById(chapterId)
					.current();
			transToBrowsePagesActivity(book, chapter.getChapterId(), null);
		}
	};

	private View.OnClickListener downloadClickListener = new View.OnClickListener() {
		public void onClick(final View buttonView) {
			// Checks run in order: storage available, cap on downloaded chapters, then mobile
			// network. Any failing check shows a dialog and stops.
			if (!SdcardStatus.isMounted() || ENV.isSystemCache()) {
				SdcardDialog.showSdcardUnmounted(ListChaptersActivity.this);
				return;
			}
			// A negative value means the count has not been read yet. It is loaded once from the
			// repository and then kept in ENV.
			if (ENV.downloadedChaptersSize < 0) {
				ENV.downloadedChaptersSize = DownloadMessageRepoImpl
						.getInstance().getDownloadedChaptersSize();
			}
			// For example, a count of 49 passes, becomes 50 in startDownloadChapter, and blocks
			// the next click.
			if (ENV.downloadedChaptersSize >= FULL_DOWNLOADED_CHAPTER_SIZE) {

				new TooManyDownloadDialog(context).show();
				return;
			}

			// The dialog gets this activity and the button. If the user agrees, it calls back
			// mobileNetDownload, which continues the same download.
			if (ENV.isMobileNetCanNotDownloadImage()) {
				new MobileNetworkDownloadDialog(context,
						ListChaptersActivity.this, null, null, buttonView)
						.show();
				return;
			}
			startDownloadChapter(buttonView);

		}
	};

	private View.OnClickListener onToggleDescHandler = new View.OnClickListener() {
		public void onClick(View view) {
			// Flips between the short and the full description on each tap of the label or its
			// title.
			if (isDescriptionExpand) {
				descriptionLabel.setText(book.getShortDescription());
			} else {
				descriptionLabel.setText(book.getDescription());
			}
			isDescriptionExpand = !isDescriptionExpand;
		}
	};

	private void updateStartReadButtonLabel() {
		history = getHistoryStorage().findByBookId(book.getId());
		// The button is null until the header row is first built, and there is no label change
		// without history.
		if (startReadButton != null && history != null) {
			startReadButton.setText(getString(R.string.continue_read)
					+ history.getLastChapter());
		}
	}

	private View.OnClickListener onStartReadClickHandler = new View.OnClickListener() {
		public void onClick(View view) {
			// With no history, reading starts at the chapter at index size-1 of the collection.
			// When that lookup yields no chapter, a toast is shown instead of opening the reader.
			if (history == null) {
				Chapter chapter = book.getChapters()
						.select(book.getChapters().size() - 1).current();
				if (chapter == null) {
					showEmptyChapterMessage();
					return;
				}
				transToBrowsePagesActivity(book, chapter.getChapterId(), null);
			} else {
				// Resumes from the stored chapter and page, using the book rebuilt from history
				// rather than this screen's book.
				transToBrowsePagesActivity(history.makeBook(), history
						.getLastChapterId(), history.getLastPageId());
			}
		}
	};

	private void startDownloadChapter(View buttonView) {
		// The counter is raised before the task is queued, so later clicks count this chapter
		// toward the cap at once.
		ENV.downloadedChaptersSize++;
		buttonView.setOnClickListener(null);
		buttonView.setOnTouchListener(null);
		// The button is four levels below the row whose tag holds the chapter id, so this depends
		// on the chapter-item layout.
		View chapterItemView = (View) buttonView.getParent().getParent()
				.getParent().getParent();
		Chapter chapter = book.getChapters().selectById(
				(String) chapterItemView.getTag()).current();
		((Button) buttonView).setTextColor(Color.parseColor(getString(R.color.black)));
		((Button) buttonView).setText("等待下载");
		// The row is given the waiting look right away. The lists are then reloaded so a rebuild
		// keeps the queued state.
		DownLoadService.addDownloadTask(chapter, 0);
		buttonView.setBackgroundDrawable(null);
		loadDownloadChapterList();
		loadDownloadingChapterList();
		chaptersAdapter.notifyDataSetChanged();
	}

	private void showEmptyChapterMessage() {
		Toast.makeText(this, "章节列表为空", Toast.LENGTH_SHORT).show();
	}

	/**
	 * pageId may be null when opening a chapter from its start.
	 */
	private void transToBrowsePagesActivity(Book book, String chapterId,
			String pageId) {
		Intent intent = new Intent();
		intent.putExtra("book", book);
		intent.putExtra("chapterId", chapterId);
		intent.putExtra("pageId", pageId);
		intent.setClass(this, BrowsePagesActivity.class);
		this.startActivity(intent);
	}

	private void updateProgressBarWhenDownloading(int downloadProgressMaxSize,
			int downloadProgressCurrent, View progressView,
			TextView downloadLinkText) {
		updateProgress(downloadProgressMaxSize, downloadProgressCurrent,
				progressView);
		progressView.setVisibility(View.VISIBLE);
		downloadLinkText.setVisibility(View.GONE);
	}

	/**
	 * The text shows current/max, e.g. "3/10", and the bar gets the same pair. It is called with
	 * 0/0 to reset a deleted chapter's row.
	 */
	private void updateProgress(int downloadProgressMaxSize,
			int downloadProgressCurrent, View progressView) {
		TextView downloadProgressText = (TextView) progressView
				.findViewById(R.id.downloadProgressText);
		downloadProgressText.setText(downloadProgressCurrent + "/"
				+ downloadProgressMaxSize);
		ProgressBar downloadProgressBar = (ProgressBar) progressView
				.findViewById(R.id.downloadProgressBar);
		downloadProgressBar.setMax(downloadProgressMaxSize);
		downloadProgressBar.setProgress(downloadProgressCurrent);
	}

	private void showTextWhenDownloaded(View progressView,
			TextView downloadLinkText) {
		downloadLinkText.setText("已下载");
		progressView.setVisibility(View.GONE);
		downloadLinkText.setVisibility(View.VISIBLE);
		downloadLinkText.setBackgroundDrawable(null);
	}

	private void showTextWhenDownloadTaskIsStop(Button downloadLinkText,
			View progressView) {
		downloadLinkText.setText("已暂停");
		downloadLinkText.setVisibility(View.VISIBLE);
		progressView.setVisibility(View.GONE);
	}

	/**
	 * Called by MobileNetworkDownloadDialog once the user accepts downloading on mobile data. The
	 * stored arguments are ignored and only the button is used.
	 */
	@Override
	public void mobileNetDownload(BookDownloaded bookDownloaded,
			ChapterDownloaded selectedChapterDownloaded, View buttonView) {
		startDownloadChapter(buttonView);

	}
}
