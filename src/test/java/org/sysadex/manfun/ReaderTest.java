/*
 * Drives the page reader under Robolectric. Each test opens BrowsePagesActivity for a stub book,
 * either through the chapter list or directly through open(), then feeds synthetic touches to the
 * PageBrowser. It checks the footer text, toasts, zoom scale and stored reading history. open()
 * fills the shared controller, reader and browser fields, so tap, fling, pinch and footer work
 * only after it, or after a test sets those fields itself. The footer shows chapter name,
 * one-based page and page count, so "第2话 3/4" is the third of four pages.
 */
package org.sysadex.manfun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static org.sysadex.manfun.ManfunHost.waitFor;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.sysadex.manfun.activity.BrowsePagesActivity;
import org.sysadex.manfun.activity.ListChaptersActivity;
import org.sysadex.manfun.dao.sdcardrepo.HistoryRepoImpl;
import org.sysadex.manfun.domain.Book;
import org.sysadex.manfun.domain.History;
import org.sysadex.manfun.storage.ManfunSharePreference;
import org.sysadex.manfun.ui.pagebrowser.PageBrowser;
import org.sysadex.manfun.ui.pagebrowser.PageView;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

	/**
	 * Kept so the rotation test can push a configuration change to the same live activity.
	 */
	private ActivityController<BrowsePagesActivity> controller;
	private BrowsePagesActivity reader;
	/**
	 * The reader's page browser; every touch helper dispatches straight to it rather than to the
	 * window.
	 */
	private PageBrowser browser;

	@Before
	public void setUp() throws Exception {
		// Fresh host state comes first, then the app is started, before every test.
		ManfunHost.prepare();
		ManfunHost.startApp();
	}

	@Test
	public void onlineReadShowsPagesMovesOnTapAndFlingAndStoresHistory() throws Exception {
		// The book comes from a history with no chapter or page set yet.
		Intent detail = new Intent().putExtra("book", new History("b01", "星海旅人", null, null, null, 0, "林青").makeBook());
		ListChaptersActivity chapters = Robolectric.buildActivity(ListChaptersActivity.class, detail).setup().get();
		final ListView list = chapters.findViewById(R.id.mixListView);
		// Rows fill in asynchronously, so the test waits for all six before picking the row at
		// index 4, which the footer below shows to be chapter 2.
		waitFor(() -> list.getChildCount() == 6);
		list.getChildAt(4).findViewById(R.id.onlineRead).performClick();
		// The intent recorded by the chapter list is replayed as a real launch of the reader.
		open(shadowOf(chapters).getNextStartedActivity());

		assertEquals("第2话 1/4", footer());
		// Opening the chapter already writes history: the first page is stored as index 0,
		// although the footer shows it as 1.
		History history = new HistoryRepoImpl().findByBookId("b01");
		assertEquals("b01c2", history.getLastChapterId());
		assertEquals(0, history.getLastPageIndex());

		// A tap at x 330 moves forward one page.
		tap(330, 300);
		waitFor(() -> "第2话 2/4".equals(footer()));
		// The fling also advances a page; the stored page id then ends in p3, matching page 3 of
		// 4.
		fling(-2000);
		waitFor(() -> "第2话 3/4".equals(footer()));
		assertEquals("b01c2p3", new HistoryRepoImpl().findByBookId("b01").getLastPageId());
	}

	@Test
	public void chapterChangesAtTheEndsOfAChapterAndStopsAtTheEndsOfTheBook() throws Exception {
		// Starts on the last page of chapter 2.
		read("b01c2", "b01c2p4");
		// With tasks held, both showNext calls happen before the chapter load runs; the assertion
		// below shows they yield one move, to the first page of chapter 3, and no further page.
		ManfunHost.holdTasks();
		browser.showNext();
		browser.showNext();
		ManfunHost.runHeldTasks();
		// Called for its pass over pending work; the condition itself is already true.
		waitFor(() -> true);
		assertEquals("第3话 1/4", footer());
		assertEquals(reader.getString(R.string.now_reading) + "第3话", ShadowToast.getTextOfLatestToast());

		// On the last page of the last chapter, showNext only shows the end toast and the footer
		// stays put.
		read("b01c5", "b01c5p4");
		browser.showNext();
		waitFor(() -> reader.getString(R.string.end_of_chapters).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("第5话 4/4", footer());

		// A null page id opens chapter 1 at its first page, where showPrevious shows the head
		// toast; the two moves after it prove paging still works.
		read("b01c1", null);
		browser.showPrevious();
		waitFor(() -> reader.getString(R.string.head_of_chapters).equals(ShadowToast.getTextOfLatestToast()));
		browser.showNext();
		waitFor(() -> "第1话 2/4".equals(footer()));
		browser.showPrevious();
		waitFor(() -> "第1话 1/4".equals(footer()));
	}

	@Test
	public void firstUseNoticeThenMiddleTapOpensThePanelWhoseSeekBarAndButtonsMovePages() throws Exception {
		// Forces the first-use notice on so the reader shows it over the page.
		ManfunSharePreference.pageOperationNotice = true;
		read("b02c1", null);
		View notice = reader.findViewById(R.id.pageOperationNotice);
		assertEquals(View.VISIBLE, notice.getVisibility());
		notice.performClick();
		assertEquals(View.GONE, notice.getVisibility());
		// Dismissing the notice also clears the flag, so it would not show again.
		assertFalse(ManfunSharePreference.pageOperationNotice);

		// A tap near the middle of the page, unlike the x 330 tap, opens the operation panel.
		tap(180, 360);
		View panel = reader.findViewById(R.id.pageOperation);
		waitFor(() -> panel.getVisibility() == View.VISIBLE);

		SeekBar seekBar = reader.findViewById(R.id.pageSeekBar);
		// Chapter 1 of b02 has five pages and the bar counts from zero, so max is 4 and progress 3
		// means page 4 of 5; the stop-tracking listener is called by hand because setProgress
		// alone does not end a drag.
		assertEquals(4, seekBar.getMax());
		seekBar.setProgress(3);
		shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
		// After the seek, the second child of the button bar steps forward and the first steps
		// back, as the next two footers show.
		waitFor(() -> "第1话 4/5".equals(footer()));
		((ViewGroup) reader.findViewById(R.id.pageBotton)).getChildAt(1).performClick();
		waitFor(() -> "第1话 5/5".equals(footer()));
		((ViewGroup) reader.findViewById(R.id.pageBotton)).getChildAt(0).performClick();
		waitFor(() -> "第1话 4/5".equals(footer()));

		// Clicking the middle area again hides the panel at once, with no wait.
		reader.findViewById(R.id.pageMiddle).performClick();
		assertEquals(View.GONE, panel.getVisibility());
	}

	@Test
	public void doubleTapTogglesTwiceTheFitScalePinchZoomsAndRotationRefits() throws Exception {
		read("b01c1", null);
		final PageView page = (PageView) browser.getCurrentView();
		// The scale that fits the page to the screen is the base for every expected value below.
		final float fit = page.getScale();
		// Two taps 100 ms apart at one spot double the fit scale; a second double tap returns to
		// it.
		doubleTap(100, 200);
		waitFor(() -> Math.abs(page.getScale() - 2 * fit) < 0.001f);
		doubleTap(100, 200);
		waitFor(() -> Math.abs(page.getScale() - fit) < 0.001f);

		pinch();
		// Lets the scale change from the pinch settle before it is read.
		waitFor(() -> true);
		// The pinch begins at the first move (span 300) and the second move widens it to 400.
		assertEquals(fit * 4 / 3, page.getScale(), 0.001f);

		// The height is read before the change, because the page is expected to fit the old height
		// once the screen turns.
		float height = ENV.getCurrentEnvHeight(reader);
		Configuration landscape = new Configuration(reader.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// The change goes through the kept controller, so the same activity and page view receive
		// it.
		controller.configurationChange(landscape);
		// Turned sideways, the 400-pixel-wide page fits the former screen height.
		assertEquals(height / 400, page.getScale(), 0.001f);
	}

	@Test
	public void tapAndPinchBeforeThePageViewsAreBuiltAreIgnored() throws Exception {
		// Book and chapter are given directly, skipping the chapter list.
		Book book = new History("b01", "星海旅人", null, null, null, 0, "林青").makeBook();
		// Held tasks keep the reader's startup work from running during setup. They are then run
		// and held again, so the browser appears but its pages are not built.
		ManfunHost.holdTasks();
		reader = Robolectric.buildActivity(BrowsePagesActivity.class, new Intent().putExtra("book", book).putExtra("chapterId", "b01c1"))
				.setup().get();
		ManfunHost.runHeldTasks();
		ManfunHost.holdTasks();
		final ViewGroup container = reader.findViewById(R.id.pageViewContainer);
		waitFor(() -> container.getChildCount() == 1);
		browser = (PageBrowser) container.getChildAt(0);

		// Both gestures land on a browser that has no page views yet.
		tap(180, 360);
		// Idling 500 ms of main-looper time lets any delayed tap handling run before the panel is
		// checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		pinch();
		assertEquals(View.GONE, reader.findViewById(R.id.pageOperation).getVisibility());

		// Once the held work runs, the first page appears normally, so the ignored input left
		// nothing behind.
		ManfunHost.runHeldTasks();
		waitFor(() -> "第1话 1/4".equals(footer()));
	}

	/** Two fingers spread from 200 pixels apart to 400, at x 180. */
	private void pinch() {
		// All events share one down time so they form a single gesture.
		long now = SystemClock.uptimeMillis();
		browser.dispatchTouchEvent(fingers(now, now, MotionEvent.ACTION_DOWN, 180, 200));
		// The action carries pointer index 1 in its index bits, marking the second finger, at y
		// 400, as the one going down; the same bits mark it going up below.
		browser.dispatchTouchEvent(fingers(now, now + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 180, 200, 180, 400));
		browser.dispatchTouchEvent(fingers(now, now + 20, MotionEvent.ACTION_MOVE, 180, 150, 180, 450));
		browser.dispatchTouchEvent(fingers(now, now + 30, MotionEvent.ACTION_MOVE, 180, 100, 180, 500));
		browser.dispatchTouchEvent(fingers(now, now + 40, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 180, 100, 180, 500));
		browser.dispatchTouchEvent(fingers(now, now + 50, MotionEvent.ACTION_UP, 180, 100));
	}

	/**
	 * Builds one multi-touch event from x,y pairs. Pointer i gets id i, so ids match pointer
	 * indexes, and an odd trailing value is dropped by the halving. The trailing zeros and ones
	 * passed to obtain are meta state, button state, x and y precision, device id, edge flags,
	 * source and flags.
	 */
	private static MotionEvent fingers(long down, long at, int action, float... xy) {
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		return MotionEvent.obtain(down, at, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void missingChapterShowsFailureAndCloses() throws Exception {
		Book book = new History("b01", "星海旅人", null, null, null, 0, "林青").makeBook();
		Intent intent = new Intent().putExtra("book", book).putExtra("chapterId", "b01c9");
		reader = Robolectric.buildActivity(BrowsePagesActivity.class, intent).setup().get();
		waitFor(() -> reader.isFinishing());
		assertEquals(reader.getString(R.string.load_pages_failure), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Opens the reader on one chapter of a book whose id is the first three characters of the
	 * chapter id, so "b01c2" reads book b01. A null page id leaves the start page to the reader,
	 * which these tests find to be the first page.
	 */
	private void read(String chapterId, String pageId) throws Exception {
		Book book = new History("b01", null, null, null, null, 0, null).makeBook();
		book.setId(chapterId.substring(0, 3));
		open(new Intent().putExtra("book", book).putExtra("chapterId", chapterId).putExtra("pageId", pageId));
	}

	private void open(Intent intent) throws Exception {
		// Accepts an intent with no component or one aimed at the reader, then sets the class
		// explicitly so Robolectric builds the reader from it.
		assertEquals(BrowsePagesActivity.class.getName(), intent.getComponent() == null ? BrowsePagesActivity.class.getName()
				: intent.getComponent().getClassName());
		intent.setClass(org.robolectric.RuntimeEnvironment.getApplication(), BrowsePagesActivity.class);
		controller = Robolectric.buildActivity(BrowsePagesActivity.class, intent).setup();
		reader = controller.get();
		final ViewGroup container = reader.findViewById(R.id.pageViewContainer);
		// Pages load asynchronously. First the browser must exist with a current view, then that
		// view's first child must be an ImageView, so a page image is in place before any gesture
		// is sent.
		waitFor(() -> container.getChildCount() == 1 && ((PageBrowser) container.getChildAt(0)).getCurrentView() != null);
		browser = (PageBrowser) container.getChildAt(0);
		waitFor(() -> ((ViewGroup) browser.getCurrentView()).getChildAt(0) instanceof android.widget.ImageView);
		assertNotNull(footer());
	}

	private String footer() {
		return ((TextView) reader.findViewById(R.id.extraPageInfo)).getText().toString();
	}

	private void tap(float x, float y) throws Exception {
		long now = SystemClock.uptimeMillis();
		// A down and an up 50 ms apart at one point form a single tap.
		browser.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		browser.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		ManfunHost.waitFor(() -> true);
	}

	private void doubleTap(float x, float y) throws Exception {
		long now = SystemClock.uptimeMillis();
		// Each tap's down comes 100 ms after the previous one, and its up 10 ms after its own
		// down.
		for (long at : new long[] { now, now + 100 }) {
			browser.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, x, y, 0));
			browser.dispatchTouchEvent(MotionEvent.obtain(at, at + 10, MotionEvent.ACTION_UP, x, y, 0));
		}
	}

	/**
	 * Moves by velocityX/100 pixels every 10 ms; with -2000 the finger is at x 180, 160 and 140 at
	 * 10, 20 and 30 ms, about 2000 pixels per second leftward, and the up repeats x 140 at 40 ms.
	 */
	private void fling(float velocityX) throws Exception {
		long now = SystemClock.uptimeMillis();
		float x = 200;
		browser.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 300, 0));
		for (int i = 1; i <= 3; i++) {
			browser.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 10, MotionEvent.ACTION_MOVE, x + velocityX * i / 100, 300, 0));
		}
		browser.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, x + velocityX * 3 / 100, 300, 0));
	}
}
