/*
 * Robolectric tests for the app's "more" tab and the screens it opens. These cover settings,
 * moving the storage folder, suggestions, the FAQ, sharing, login and history sync. setUp shows
 * the tab, and open() taps one of its rows and returns the intent it starts. Each screen is then
 * built by hand from that intent with Robolectric. Network work goes to the stub server held by
 * ManfunHost. Some tests stop that server to reach the failure paths. Storage tests write page
 * files under ENV.DOWNLOAD_DIR and check where they end up after a move.
 */
package org.sysadex.manfun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.sysadex.manfun.ManfunHost.waitFor;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.sysadex.manfun.activity.AboutManfunActivity;
import org.sysadex.manfun.activity.BrowsePagesActivity;
import org.sysadex.manfun.activity.ExternalFolderActivity;
import org.sysadex.manfun.activity.FaqActivity;
import org.sysadex.manfun.activity.LoginWebViewActivity;
import org.sysadex.manfun.activity.MainActivity;
import org.sysadex.manfun.activity.SettingActivity;
import org.sysadex.manfun.activity.SuggestActivity;
import org.sysadex.manfun.dao.sdcardrepo.HistoryRepoImpl;
import org.sysadex.manfun.domain.History;
import org.sysadex.manfun.domain.Setting;
import org.sysadex.manfun.storage.ManfunSharePreference;
import org.sysadex.manfun.tool.RemoteUtil;

@RunWith(RobolectricTestRunner.class)
public class MoreTest {

	private MainActivity main;
	private View more;

	@Before
	public void setUp() throws Exception {
		ManfunHost.prepare();
		main = ManfunHost.startApp();
		// Every test reads its rows from this view, and open() clicks on it.
		more = ManfunHost.clickTab(main, MainActivity.TAB_ABOUT);
	}

	@Test
	public void settingsStoreRotationAndMobileDownloadAndTheReaderAppliesRotation() throws Exception {
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, open(R.id.setting)).setup().get();
		setting.findViewById(R.id.radio1Vertical).performClick();
		// Choosing vertical stores rotation value 1.
		assertEquals(1, Setting.getSetting().getScreenRotate());
		setting.findViewById(R.id.mobileNetDownloadOperation).performClick();
		// The toggle updates both the in-memory flag on ENV and the saved setting.
		assertTrue(ENV.downloadMobileNet);
		assertTrue(Setting.getSetting().isMobileNetDownload());

		// Only the book and chapter id are given; the reader still applies the stored rotation
		// when it opens.
		Intent read = new Intent().putExtra("book", new History("b01", "星海旅人", null, null, null, 0, "林青").makeBook())
				.putExtra("chapterId", "b01c1");
		BrowsePagesActivity reader = Robolectric.buildActivity(BrowsePagesActivity.class, read).setup().get();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, reader.getRequestedOrientation());
	}

	@Test
	public void storageFolderIsBrowsedAndTheDataMovedThere() throws Exception {
		File external = Environment.getExternalStorageDirectory();
		// Registers statistics for the storage root, with 50000 blocks free and available, so a
		// move has room to go ahead.
		ShadowStatFs.registerStats(external, 100000, 50000, 50000);
		new File(external, "comics").mkdirs();
		File page = new File(ENV.DOWNLOAD_DIR, "b01/b01c1/1.page");
		page.getParentFile().mkdirs();
		// An empty page file gives the move some data to carry.
		new FileOutputStream(page).close();

		ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class, open(R.id.setting)).setup();
		SettingActivity setting = controller.get();
		setting.findViewById(R.id.modifyAppFolder).performClick();
		ExternalFolderActivity folders = Robolectric.buildActivity(ExternalFolderActivity.class,
				shadowOf(setting).getNextStartedActivity()).setup().get();
		ListView list = folders.findViewById(R.id.folderList);
		// At the folder the browser opens with there is nothing above it to go to.
		assertFalse(folders.findViewById(R.id.upButton).isEnabled());

		View manfun = row(list, "manfun");
		manfun.performClick();
		folders.findViewById(R.id.confirmButton).performClick();
		// Picking the app's own folder "manfun" as the target is refused as an invalid directory.
		assertEquals("无效目录", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle());

		folders.findViewById(R.id.upButton).performClick();
		row(list, "comics").performClick();
		folders.findViewById(R.id.confirmButton).performClick();
		// The app places its folder "manfun" inside the chosen folder.
		String target = new File(external, "comics/manfun").getPath();
		waitFor(() -> target.equals(Setting.getSetting().getExternalPath()));
		assertTrue(new File(target, "download/b01/b01c1/1.page").exists());
		// The move deletes the old copy, not only copies it.
		assertFalse(page.exists());
		assertEquals(target + "/download", ENV.DOWNLOAD_DIR.getPath());

		// Pausing and resuming the settings screen makes it read the path again from the saved
		// setting.
		controller.pause().resume();
		assertEquals(target, ((TextView) setting.findViewById(R.id.appFolder)).getText().toString());
	}

	@Test
	public void storageChoiceMovesDataFromACardMountedInsideTheInternalStorageBack() throws Exception {
		File internal = Environment.getExternalStorageDirectory();
		File card = new File(internal, "external_sd");
		card.mkdirs();
		// With a second mount listed, the folder row opens a choice dialog between internal and
		// card storage instead of the folder browser.
		ManfunHost.addMount(card.getPath());
		File page = new File(ENV.DOWNLOAD_DIR, "b01/b01c1/1.page");
		page.getParentFile().mkdirs();
		new FileOutputStream(page).close();
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, open(R.id.setting)).setup().get();

		storageChoice(setting).findViewById(R.id.external).performClick();
		waitFor(() -> new File(card, "manfun").getPath().equals(Setting.getSetting().getExternalPath()));
		View choice = storageChoice(setting);
		// The current location is marked by the "(当前)" suffix on its option.
		assertTrue(((TextView) choice.findViewById(R.id.external)).getText().toString().endsWith("(当前)"));
		assertFalse(((TextView) choice.findViewById(R.id.internal)).getText().toString().endsWith("(当前)"));

		// Picking internal again moves the data back out of the card folder, which sits inside
		// internal storage.
		choice.findViewById(R.id.internal).performClick();
		waitFor(() -> new File(internal, "manfun").getPath().equals(Setting.getSetting().getExternalPath()));
		assertTrue(new File(internal, "manfun/download/b01/b01c1/1.page").exists());
	}

	private static View storageChoice(SettingActivity setting) {
		setting.findViewById(R.id.modifyAppFolder).performClick();
		// Each tap opens a new dialog, so callers fetch it again to see labels that have changed.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
	}

	@Test
	public void storageFolderWithTooLittleSpaceIsRefused() throws Exception {
		File external = Environment.getExternalStorageDirectory();
		// Zero free and available blocks, so any move must fail the space check.
		ShadowStatFs.registerStats(external, 100, 0, 0);
		new File(external, "comics").mkdirs();
		// Both the starting folder and the current app folder are the storage root, which puts
		// comics one level down.
		Intent intent = new Intent().putExtra("externalFolder", external.getPath()).putExtra("folder", external.getPath());
		ExternalFolderActivity folders = Robolectric.buildActivity(ExternalFolderActivity.class, intent).setup().get();
		row(folders.findViewById(R.id.folderList), "comics").performClick();
		folders.findViewById(R.id.confirmButton).performClick();
		assertEquals("目标目录存储空间不足,需转移数据为1M", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle());
	}

	@Test
	public void suggestionReachesTheServerAndEmptyTextIsRefused() throws Exception {
		SuggestActivity suggest = Robolectric.buildActivity(SuggestActivity.class, open(R.id.suggest)).setup().get();
		suggest.findViewById(R.id.submit).performClick();
		// An empty suggestion is rejected before anything is sent.
		assertEquals("请先填写意见/建议", ShadowToast.getTextOfLatestToast());

		((EditText) suggest.findViewById(R.id.suggestInput)).setText("希望增加 夜间模式&书签");
		((EditText) suggest.findViewById(R.id.emailInput)).setText("reader@example.com");
		((EditText) suggest.findViewById(R.id.qqInput)).setText("12345");
		// The text with a space and an & checks that the form encoding reaches the server intact.
		suggest.findViewById(R.id.submit).performClick();
		assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
		assertTrue(suggest.isFinishing());
		// The stub server records each submission as a map of form fields; the newest one is last.
		Map<String, String> received = ManfunHost.server.suggestions.get(ManfunHost.server.suggestions.size() - 1);
		assertEquals("希望增加 夜间模式&书签", received.get("suggestMessage"));
		assertEquals("reader@example.com", received.get("email"));
		assertEquals("12345", received.get("qq"));

		ManfunHost.stopServer();
		// A new screen built without an intent, with the server stopped, checks the failure toast.
		suggest = Robolectric.buildActivity(SuggestActivity.class).setup().get();
		((EditText) suggest.findViewById(R.id.suggestInput)).setText("服务器不在");
		suggest.findViewById(R.id.submit).performClick();
		assertEquals("提交失败", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void faqListsQuestionsWhoseAnswersFoldOpenAndClosed() throws Exception {
		// Holds the FAQ loader's AsyncTask so the test controls when its background work runs.
		ManfunHost.holdTasks();
		FaqActivity faq = Robolectric.buildActivity(FaqActivity.class, open(R.id.faq)).setup().get();
		final ListView list = faq.getListView();
		// Runs the loader to its end on its own thread; the result stays queued on the main
		// looper.
		ManfunHost.runHeldTasks();
		// Loaded but not yet handed to the list: its adapter still agrees with it.
		assertEquals(list.getCount(), list.getAdapter().getCount());
		// Lets the queued result reach the list, which then lays out four questions.
		waitFor(() -> list.getChildCount() == 4);
		View item = list.getChildAt(0);
		assertEquals("如何下载漫画？", ((TextView) item.findViewById(R.id.faqTitle)).getText());
		// The whole answer block that folds open is the parent of the content text.
		View answer = (View) item.findViewById(R.id.faqContent).getParent();
		assertEquals(View.GONE, answer.getVisibility());
		item.findViewById(R.id.faqGroup).performClick();
		assertEquals(View.VISIBLE, answer.getVisibility());
		item.findViewById(R.id.faqGroup).performClick();
		assertEquals(View.GONE, answer.getVisibility());
	}

	@Test
	public void shareOpensTheChooserAndAboutOpensTheAboutPage() throws Exception {
		more.findViewById(R.id.shareManfun).performClick();
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the actual send intent in EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(main.getString(R.string.shareSubject), send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(main.getString(R.string.shareContent), send.getStringExtra(Intent.EXTRA_TEXT));

		AboutManfunActivity about = Robolectric.buildActivity(AboutManfunActivity.class, open(R.id.aboutManfun)).setup().get();
		// Only checks that the about page builds its content view.
		assertTrue(about.getWindow().getDecorView().findViewById(android.R.id.content) != null);
	}

	@Test
	public void loginStoresTheUserAndSyncMergesTheServerHistories() throws Exception {
		View recent = ManfunHost.clickTab(main, MainActivity.TAB_RECENT_READING);
		recent.findViewById(R.id.updateHistories).performClick();
		// Syncing history without a user goes to the login screen first.
		assertEquals(LoginWebViewActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// Shows the tab again so more is the view that gets refreshed after login.
		more = ManfunHost.clickTab(main, MainActivity.TAB_ABOUT);
		LoginWebViewActivity login = Robolectric.buildActivity(LoginWebViewActivity.class, open(R.id.loginManfun)).setup().get();
		WebView web = login.findViewById(R.id.loginWebView);
		assertEquals(RemoteUtil.QQ_WEIBO_LOGIN_URL, shadowOf(web).getLastLoadedUrl());
		// An unrelated cookie on the login URL sits beside the session cookie that signIn adds.
		CookieManager.getInstance().setCookie(RemoteUtil.QQ_WEIBO_LOGIN_URL, "theme=dark");
		signIn(web, "小明");
		((LoginWebViewActivity) shadowOf(web).getJavascriptInterface("ManfunClient")).showToast("小明");
		// Calls the JavaScript bridge method as the login page would; the screen finishes and the
		// user name is stored.
		assertTrue(login.isFinishing());
		assertEquals("小明", ManfunSharePreference.username);
		// Resuming MainActivity refreshes the login label on the tab.
		ManfunHost.main.pause().resume();
		assertEquals("当前登陆用户:小明", ((TextView) more.findViewById(R.id.loginManfun_text)).getText().toString());

		// One local history before the sync, so the list afterwards holds it and the server's b09.
		new HistoryRepoImpl().saveOrUpdate(new History("b06", "迷雾侦探", "b06c2", "第2话", "b06c2p3", 2, "陈默"));
		recent = ManfunHost.clickTab(main, MainActivity.TAB_RECENT_READING);
		recent.findViewById(R.id.updateHistories).performClick();
		waitFor(() -> "同步历史成功".equals(ShadowToast.getTextOfLatestToast()));
		History synced = new HistoryRepoImpl().findByBookId("b09");
		// The server's record for b09 brings in chapter 2 at page index 1.
		assertEquals("第2话", synced.getLastChapter());
		assertEquals(1, synced.getLastPageIndex());
		assertEquals(2, ((ListView) recent.findViewById(R.id.bookListView)).getAdapter().getCount());
	}

	@Test
	public void syncWithAnUnknownSessionGoesToLogin() throws Exception {
		// A session id the stub server does not know, so the sync is sent to login.
		ManfunSharePreference.jsessionId = "expired";
		View recent = ManfunHost.clickTab(main, MainActivity.TAB_RECENT_READING);
		recent.findViewById(R.id.updateHistories).performClick();
		waitFor(() -> {
			// peek does not remove the intent, so it can be checked again on each poll.
			Intent next = shadowOf(main).peekNextStartedActivity();
			return next != null && LoginWebViewActivity.class.getName().equals(next.getComponent().getClassName());
		});
	}

	/**
	 * What the sign-in form does in the WebView: its answer page starts loading, and the stub opens
	 * a session and sets its cookie.
	 */
	private void signIn(WebView web, String name) throws Exception {
		// The login URL with the name as a URL-encoded query parameter.
		String page = RemoteUtil.QQ_WEIBO_LOGIN_URL + "?name=" + URLEncoder.encode(name, "utf-8");
		// Makes the shadow WebView run its client's page-load callbacks for the next loadUrl.
		shadowOf(web).performSuccessfulPageLoadClientCallbacks();
		web.loadUrl(page);
		waitFor(() -> true);
		// The shadow WebView does no network work, so the request is made directly to get the
		// session cookie.
		HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
		String cookie = connection.getHeaderField("Set-Cookie");
		connection.getInputStream().close();
		// Only the name=value part before the first ';' is stored, leaving out the cookie's
		// attributes.
		CookieManager.getInstance().setCookie(RemoteUtil.QQ_WEIBO_LOGIN_URL, cookie.split(";")[0]);
	}

	private Intent open(int rowId) {
		more.findViewById(rowId).performClick();
		// Returns the intent that the tap started, so the caller can build that activity.
		return shadowOf(main).getNextStartedActivity();
	}

	private static View row(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built fresh from the adapter, so rows that are not laid out can still be
			// found.
			View row = list.getAdapter().getView(i, null, list);
			if (name.equals(((TextView) row.findViewById(R.id.folderName)).getText().toString())) {
				return row;
			}
		}
		throw new AssertionError("no folder " + name);
	}
}
