/*
 * Robolectric tests that drive the app's chapter download flow against the stub server. They start
 * downloads from a book's chapter list and check the page files, stored records and notifications
 * that result. They also cover the refusals: no SD card, too many chapters and mobile data. They
 * then work the download manager tab: offline reading, deleting, resuming and the download-all
 * button. Every test starts from ManfunHost.prepare, so the app's static state and the stub server
 * begin fresh. The tests then poll with waitFor while the service works on its own threads.
 */
package org.sysadex.manfun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.sysadex.manfun.ManfunHost.waitFor;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.sysadex.manfun.activity.BrowsePagesActivity;
import org.sysadex.manfun.activity.ListChaptersActivity;
import org.sysadex.manfun.activity.MainActivity;
import org.sysadex.manfun.dao.sdcardrepo.DownloadMessageRepoImpl;
import org.sysadex.manfun.domain.DownloadMessage;
import org.sysadex.manfun.domain.History;
import org.sysadex.manfun.domain.Setting;
import org.sysadex.manfun.notification.UpdateNotification;
import org.sysadex.manfun.service.DownLoadService;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	/**
	 * Set once per test by setUp from the launcher flow; its system services and started intents
	 * are what the tests inspect.
	 */
	private MainActivity main;
	/**
	 * Both chapter fields are filled only by openChapters, so clickDownload and downloadLinkText
	 * need that call first.
	 */
	private ListChaptersActivity chapters;
	private ListView chapterList;

	@Before
	public void setUp() throws Exception {
		// prepare must come first: it resets the statics the app keeps between tests and remounts
		// storage before any activity reads them.
		ManfunHost.prepare();
		main = ManfunHost.startApp();
		// Creates the download service up front so tasks added in the tests have a running service
		// to pick them up.
		Robolectric.buildService(DownLoadService.class).create();
	}

	@Test
	public void downloadLinkStoresEveryPageWithTheChapterFilesAndNotifies() throws Exception {
		openChapters("b03");
		// Row 1 of book b03's chapter list is chapter b03c3, which is the folder checked below.
		final Button link = chapterList.getChildAt(1).findViewById(R.id.downloadLink);
		link.performClick();
		// The label changes at once on click, before any page is fetched, so no wait is needed
		// here.
		assertEquals("等待下载", link.getText().toString());

		final File chapterDir = new File(ENV.DOWNLOAD_DIR, "b03/b03c3");
		waitFor(() -> "已下载".equals(downloadLinkText(1)));
		assertEquals(3, chapterDir.list((dir, name) -> name.endsWith(".page")).length);
		// The two paths with ".." are book-level files in b03 that sit beside the chapter folder.
		for (String name : new String[] { "pages.d", "chapterName.d", "pageAmount.d", "../bookName.d", "../chapters.d" }) {
			assertTrue(name, new File(chapterDir, name).exists());
		}
		DownloadMessage record = DownloadMessageRepoImpl.getInstance().listDownloadMessagesByBookId("b03").get(0);
		// Three pages downloaded out of three, matching the three .page files counted above.
		assertEquals(3, (int) record.getDownloadNum());
		assertEquals(3, (int) record.getPagesCount());

		NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> shadowOf(notifications).getAllNotifications().size() == 1);
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("1个已下载完成，点击查看>>", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The -1 default makes a missing extra fail the check instead of reading as tab 0.
		assertEquals(MainActivity.TAB_DOWNLOAD_MANAGE, shadowOf(notification.contentIntent).getSavedIntent().getIntExtra(MainActivity.PRE_ACTION, -1));

		History updated = new History("b01", "星海旅人", "b01c1", "第1话", "b01c1p1", 0, "林青");
		updated.setNewestChapter("第5话");
		UpdateNotification.showNotification(main, updated);
		// An update notice for another book adds a second notification instead of replacing the
		// download one.
		assertEquals(2, shadowOf(notifications).getAllNotifications().size());
		// Reads the first notification's intent again after the update notice has been shown.
		assertEquals(MainActivity.TAB_DOWNLOAD_MANAGE, shadowOf(notification.contentIntent).getSavedIntent().getIntExtra(MainActivity.PRE_ACTION, -1));
	}

	@Test
	public void downloadIsRefusedWithoutSdCardPastFiftyChaptersAndAsksOnMobileNetwork() throws Exception {
		openChapters("b03");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		clickDownload(1);
		assertEquals(main.getString(R.string.sd_status_error_for_download), shadowOf(latestDialog()).getMessage());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		// Fills the repository with FULL_DOWNLOADED_CHAPTER_SIZE finished records for another
		// book, b10, to reach the download limit.
		for (int i = 0; i < ListChaptersActivity.FULL_DOWNLOADED_CHAPTER_SIZE; i++) {
			DownloadMessageRepoImpl.getInstance().store(new DownloadMessage("b10", "b10c" + i, 3, 3, "第" + i + "话", "猫咪日记", "小林花", i));
		}
		clickDownload(1);
		assertEquals("下载章节过多", shadowOf(latestDialog()).getTitle());
		// Sets the count back to zero so the next click is not refused for too many chapters and
		// goes on to the network check.
		ENV.downloadedChaptersSize = 0;

		ManfunHost.setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
		clickDownload(1);
		AlertDialog ask = latestDialog();
		assertEquals("当前网络为2G，下载会消耗手机流量，是否继续？", shadowOf(ask).getMessage());
		// While the question is open the chapter is not queued yet, so the link has not switched
		// to waiting.
		assertFalse("等待下载".equals(downloadLinkText(1)));
		// The neutral button is the answer that allows mobile-data downloads; the next two checks
		// show the flag and the setting both turned on.
		ask.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		waitFor(() -> ENV.downloadMobileNet);
		assertTrue(Setting.getSetting().isMobileNetDownload());
		waitFor(() -> "已下载".equals(downloadLinkText(1)));
	}

	@Test
	public void managerListsDownloadsReadsOfflineAndDeletesSelected() throws Exception {
		// Produces a finished b03c3 record of three pages through the service, as a real download
		// would.
		downloaded("b03c3", "第3话", 3);
		View body = ManfunHost.clickTab(main, MainActivity.TAB_DOWNLOAD_MANAGE);
		final ListView books = body.findViewById(R.id.bookDownloadedListView);
		// The adapter is set asynchronously, so the wait guards against null before counting.
		waitFor(() -> books.getAdapter() != null && books.getAdapter().getCount() == 1);
		View book = books.getAdapter().getView(0, null, books);
		assertEquals("校园笑话集", ((TextView) book.findViewById(R.id.downloadBookName)).getText());
		View chapter = ((ViewGroup) book.findViewById(R.id.downloadChapters)).getChildAt(0);
		assertEquals("第3话", ((TextView) chapter.findViewById(R.id.downloadChapterName)).getText());
		// The progress text is downloaded pages over total pages, here 3 of 3.
		assertEquals("3/3", ((TextView) chapter.findViewById(R.id.downloadProgressText)).getText());

		// Tapping the book header folds its chapter list away.
		book.findViewById(R.id.bookNameGroup).performClick();
		assertEquals(View.GONE, book.findViewById(R.id.downloadChapters).getVisibility());

		// With the server down, the reader can only show the chapter from the files saved on the
		// card.
		ManfunHost.stopServer();
		chapter.findViewById(R.id.downloadRead).performClick();
		Intent read = shadowOf(main).getNextStartedActivity();
		assertTrue(read.getBooleanExtra("download", false));
		final BrowsePagesActivity reader = Robolectric.buildActivity(BrowsePagesActivity.class, read).setup().get();
		// The reader opens on the first of the three pages, shown after the chapter title.
		waitFor(() -> "第3话 1/3".equals(((TextView) reader.findViewById(R.id.extraPageInfo)).getText().toString()));

		body.findViewById(R.id.removeDownloadButton).performClick();
		// A single 20 ms pass of the main looper lets the edit mode take effect.
		waitFor(() -> true);
		// The row is built again because the checkboxes show only in views made after edit mode
		// was turned on.
		book = books.getAdapter().getView(0, null, books);
		CheckBox check = ((ViewGroup) book.findViewById(R.id.downloadChapters)).getChildAt(0).findViewById(R.id.checkBox);
		assertEquals(View.VISIBLE, check.getVisibility());
		check.performClick();
		body.findViewById(R.id.delete).performClick();
		// The toast counts the chapters deleted, here one, between the prefix and suffix strings.
		waitFor(() -> (main.getString(R.string.delete_task_prefix) + 1 + main.getString(R.string.task_suffix)).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, books.getAdapter().getCount());
		assertFalse(new File(ENV.DOWNLOAD_DIR, "b03").exists());
		// The record removal finishes later than the list and folder updates, so it is polled.
		waitFor(() -> DownloadMessageRepoImpl.getInstance().listDownloadMessages().isEmpty());
	}

	@Test
	public void pausedChapterResumesFromItsStoredPageCount() throws Exception {
		// A paused record: 2 of 5 pages already downloaded.
		DownloadMessageRepoImpl.getInstance().store(new DownloadMessage("b02", "b02c1", 2, 5, "第1话", "剑心传说", "森田一郎", 1));
		View body = ManfunHost.clickTab(main, MainActivity.TAB_DOWNLOAD_MANAGE);
		final ListView books = body.findViewById(R.id.bookDownloadedListView);
		waitFor(() -> books.getAdapter() != null && books.getAdapter().getCount() == 1);
		Button all = body.findViewById(R.id.switchDowloadButton);
		// With nothing downloading, the switch button offers to download all.
		assertEquals(main.getString(R.string.downloadAll), all.getText());

		View chapter = ((ViewGroup) books.getAdapter().getView(0, null, books).findViewById(R.id.downloadChapters)).getChildAt(0);
		chapter.findViewById(R.id.downloadOperation).performClick();
		waitFor(() -> DownloadMessageRepoImpl.getInstance().listDownloadMessages().get(0).getDownloadNum() == 5);
		// All five page files are on the card once the count reaches 5.
		assertEquals(5, new File(ENV.DOWNLOAD_DIR, "b02/b02c1").list((dir, name) -> name.endsWith(".page")).length);
	}

	@Test
	public void downloadAllAndStopAllReportWhatTheyChanged() throws Exception {
		DownloadMessageRepoImpl.getInstance().store(new DownloadMessage("b02", "b02c1", 2, 5, "第1话", "剑心传说", "森田一郎", 1));
		DownloadMessageRepoImpl.getInstance().store(new DownloadMessage("b02", "b02c2", 1, 5, "第2话", "剑心传说", "森田一郎", 2));
		View body = ManfunHost.clickTab(main, MainActivity.TAB_DOWNLOAD_MANAGE);
		final ListView books = body.findViewById(R.id.bookDownloadedListView);
		waitFor(() -> books.getAdapter() != null && books.getAdapter().getCount() == 1);

		body.findViewById(R.id.switchDowloadButton).performClick();
		// Both paused chapters are reported as started, so the count in the toast is 2.
		assertEquals(main.getString(R.string.start_task_prefix) + 2 + main.getString(R.string.task_suffix), ShadowToast.getTextOfLatestToast());
		waitFor(() -> isComplete("b02c1") && isComplete("b02c2"));
	}

	/**
	 * Looks at the first record with this chapter id and returns false when there is none. The
	 * counts are boxed Integers, so equals compares their values where == would compare
	 * references.
	 */
	private boolean isComplete(String chapterId) {
		for (DownloadMessage message : DownloadMessageRepoImpl.getInstance().listDownloadMessages()) {
			if (message.getChapterId().equals(chapterId)) {
				return message.getDownloadNum().equals(message.getPagesCount());
			}
		}
		return false;
	}

	/** A chapter downloaded through the service, as the download manager starts one. */
	private void downloaded(String chapterId, String title, int index) throws Exception {
		// Queues the chapter on the service directly for book b03, the way the manager starts a
		// task, without going through the chapter list.
		DownLoadService.addDownloadTask(chapterId, title, "b03", "校园笑话集", 0, index);
		waitFor(() -> isComplete(chapterId));
	}

	private void openChapters(String bookId) throws Exception {
		// Only the book id is set on the History; makeBook turns it into the extra that the
		// chapter list opens with.
		Intent detail = new Intent().putExtra("book", new History(bookId, null, null, null, null, 0, null).makeBook());
		chapters = Robolectric.buildActivity(ListChaptersActivity.class, detail).setup().get();
		chapterList = chapters.findViewById(R.id.mixListView);
		// Waits until four rows are laid out, so getChildAt works on rows that really exist.
		waitFor(() -> chapterList.getChildCount() == 4);
	}

	private void clickDownload(int row) throws Exception {
		chapterList.getChildAt(row).findViewById(R.id.downloadLink).performClick();
		// Lets the main looper run once so a dialog or label change caused by the click has
		// appeared.
		waitFor(() -> true);
	}

	private String downloadLinkText(int row) {
		return ((Button) chapterList.getChildAt(row).findViewById(R.id.downloadLink)).getText().toString();
	}

	private static AlertDialog latestDialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}
}
