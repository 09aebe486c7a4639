/*
 * Covers app-wide behaviour beyond single screens. This includes the update check against a
 * catalogue from the stub server, the boot-started new-chapter check and its notification, network
 * status, trimming of the page cache, and the quit dialog on back. Tests start the app through
 * ManfunHost and set up files, histories or server data. They then trigger the work directly or by
 * clicks, and check dialogs, started intents, notifications or files. latestDialog() and title()
 * read whatever dialog Robolectric saw last, so checks wait for an expected title rather than for
 * any dialog.
 */
package org.sysadex.manfun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.sysadex.manfun.ManfunHost.waitFor;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.sysadex.manfun.activity.MainActivity;
import org.sysadex.manfun.application.ManfunApplication;
import org.sysadex.manfun.dao.sdcardrepo.HistoryRepoImpl;
import org.sysadex.manfun.domain.BookAndNewestChapter;
import org.sysadex.manfun.domain.Chapter;
import org.sysadex.manfun.domain.History;
import org.sysadex.manfun.service.CheckBookNewChapterService;
import org.sysadex.manfun.service.DownLoadService;
import org.sysadex.manfun.timer.CacheTimerTask;
import org.sysadex.manfun.timer.CheckUpdateTimerTask;

@RunWith(RobolectricTestRunner.class)
public class SystemTest {

	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		ManfunHost.prepare();
	}

	@Test
	public void updateFromMoreSaysNewestOrOffersTheNewVersionAndInstallsIt() throws Exception {
		main = ManfunHost.startApp();
		waitFor(() -> true);
		// The served catalogue holds no newer version, so start shows no dialog, and asking for an
		// update reports the newest version.
		assertNull(ShadowAlertDialog.getLatestDialog());
		ManfunHost.clickTab(main, MainActivity.TAB_ABOUT).findViewById(R.id.update).performClick();
		waitFor(() -> main.getString(R.string.already_newest_version).equals(title(latestDialog())));

		// Once the served version changes, the same click offers it, with the second and third
		// fields shown in the message.
		serveVersion("2\t2.0\t新增夜间模式");
		ManfunHost.clickTab(main, MainActivity.TAB_ABOUT).findViewById(R.id.update).performClick();
		waitFor(() -> main.getString(R.string.find_new_version).equals(title(latestDialog())));
		assertEquals(main.getString(R.string.update_message) + "2.0\n新增夜间模式", shadowOf(latestDialog()).getMessage());
		// The neutral button downloads the apk into MANFUN_DIR as manfun.apk and then starts an
		// install intent for that package type.
		latestDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		waitFor(() -> {
			Intent install = shadowOf(main).peekNextStartedActivity();
			return install != null && Intent.ACTION_VIEW.equals(install.getAction());
		});
		Intent install = shadowOf(main).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(new File(ENV.MANFUN_DIR, "manfun.apk").length() > 0);
	}

	@Test
	public void failedApkDownloadShowsUpdateFailed() throws Exception {
		// Served before start, so the newer version is offered as the app starts, with no click.
		serveVersion("2\t2.0\t新增夜间模式");
		main = ManfunHost.startApp();
		waitFor(() -> main.getString(R.string.find_new_version).equals(title(latestDialog())));
		// With the server stopped, the apk download fails and the dialog switches to the failure
		// title.
		ManfunHost.stopServer();
		latestDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		waitFor(() -> main.getString(R.string.update_failed).equals(title(latestDialog())));
	}

	@Test
	public void newChapterCheckStartedAtBootStoresTheNewestChapterAndNotifies() throws Exception {
		main = ManfunHost.startApp();
		HistoryRepoImpl histories = new HistoryRepoImpl();
		histories.saveOrUpdate(new History("b01", "星海旅人", "b01c1", "第1话", "b01c1p1", 0, "林青"));
		histories.saveOrUpdate(new History("b02", "剑心传说", "b02c1", "第1话", "b02c1p1", 0, "森田一郎"));
		// b01 already has a stored newest chapter; b02 has none.
		histories.updateNewestchapter(new BookAndNewestChapter("b01", "第4话"));

		// prepare() is called again to get the Application that receives the boot broadcast; the
		// resulting start of the check service is recorded.
		Application app = ManfunHost.prepare();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		waitFor(() -> true);
		assertEquals(CheckBookNewChapterService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		ServiceController<CheckBookNewChapterService> service = Robolectric.buildService(CheckBookNewChapterService.class).create();
		// The timer task is run by hand on a created service instead of waiting for a timer to
		// fire.
		new CheckUpdateTimerTask(service.get()).run();
		service.destroy();

		// Only b01 moves to 第5话 and gets a notification; its tap intent carries PRE_ACTION 0.
		assertEquals("第5话", histories.findByBookId("b01").getNewestChapter());
		assertNull(histories.findByBookId("b02").getNewestChapter());
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(manager).getAllNotifications().size());
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("星海旅人 更新至 第5话", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(0, shadowOf(notification.contentIntent).getSavedIntent().getIntExtra(MainActivity.PRE_ACTION, -1));
	}

	@Test
	public void networkBroadcastUpdatesTheStatusThatGatesMobileDownloads() throws Exception {
		main = ManfunHost.startApp();
		// Each setNetwork call updates the stored status: GPRS counts as 2G, which blocks image
		// downloads on mobile until downloadMobileNet is set, and UMTS counts as 3G.
		ManfunHost.setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_GPRS);
		assertEquals("2G", ManfunApplication.getNetworkStatus());
		assertTrue(ENV.isMobileNetCanNotDownloadImage());
		ManfunHost.setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS);
		assertEquals("3G", ManfunApplication.getNetworkStatus());
		ENV.downloadMobileNet = true;
		assertFalse(ENV.isMobileNetCanNotDownloadImage());
		ManfunHost.setNetwork(ConnectivityManager.TYPE_WIFI, 0);
		assertEquals("WIFI", ManfunApplication.getNetworkStatus());
	}

	@Test
	public void cacheTaskTrimsThePageCacheToItsCapOldestFirst() throws Exception {
		main = ManfunHost.startApp();
		// Three pages total 19 MB, and the first run keeps them all.
		File old = page("old", 8, 3000);
		File middle = page("middle", 8, 2000);
		File recent = page("recent", 3, 1000);
		new CacheTimerTask().run();
		assertTrue(old.exists() && middle.exists() && recent.exists());

		// An 8 MB page brings the total to 27 MB. Only the oldest page, modified 3000 seconds ago,
		// is deleted, leaving 19 MB, so the cap is at least 19 MB and below 27 MB.
		File newest = page("newest", 8, 0);
		new CacheTimerTask().run();
		assertFalse(old.exists());
		assertTrue(middle.exists() && recent.exists() && newest.exists());
	}

	@Test
	public void backOnATabAsksToQuitAndOffersBackgroundWhileDownloading() throws Exception {
		main = ManfunHost.startApp();
		// A full back press on a tab opens a dialog instead of finishing; with no downloads
		// queued, the dialog hides its positive button.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(main.isFinishing());
		assertEquals(main.getString(R.string.quit_without_download_task_msg), shadowOf(latestDialog()).getMessage());
		assertFalse(latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).isShown());

		Chapter chapter = new Chapter();
		chapter.setChapterId("b01c1");
		// A queued chapter switches the dialog to its download message, and its positive button
		// starts the home screen.
		DownLoadService.getDownloadQueue().add(chapter);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(main.getString(R.string.quit_with_download_task_msg), shadowOf(latestDialog()).getMessage());
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The neutral button kills the process.
		latestDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		waitFor(() -> ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	/** A cached page of the given size in MB, last modified the given seconds ago. */
	private static File page(String name, int megabytes, int secondsAgo) throws Exception {
		File file = new File(ENV.CACHE_DIR, name + ".page");
		try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
			// setLength gives the file its size without writing any data; its modification time is
			// then set back by secondsAgo.
			out.setLength(megabytes * 1024L * 1024L);
		}
		file.setLastModified(System.currentTimeMillis() - secondsAgo * 1000L);
		return file;
	}

	/** Serves the data file with another current app version. */
	private static void serveVersion(String version) throws Exception {
		// Copies the stub catalogue to a temp file, replaces its first line that starts with
		// "version" and a tab by the given tab-separated values, and loads that file into the
		// server.
		Path data = Files.createTempFile("catalogue", ".txt");
		String text = new String(Files.readAllBytes(Paths.get("stubs/manga/catalogue.txt")), StandardCharsets.UTF_8);
		Files.write(data, text.replaceFirst("(?m)^version\t.*$", "version\t" + version).getBytes(StandardCharsets.UTF_8));
		ManfunHost.server.load(data);
	}

	private static AlertDialog latestDialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	private static String title(AlertDialog dialog) {
		// Returns null when no dialog has shown yet, so polling conditions do not fail before one
		// appears.
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getTitle());
	}
}
