/*
 * Checks the recent-reading tab of the main screen. Histories are written straight to the history
 * store, then start() leaves and re-enters the tab so its list is rebuilt from them. Tests read
 * rows from the adapter or from the laid-out list. They act on rows by item clicks, by context
 * items built by menuItem, or by the remove-all button, then check the started intents and the
 * store. start() sets the shared list field and uses main, so it must follow startApp().
 */
package org.sysadex.manfun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.sysadex.manfun.ManfunHost.waitFor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.sysadex.manfun.activity.BrowsePagesActivity;
import org.sysadex.manfun.activity.ListChaptersActivity;
import org.sysadex.manfun.activity.MainActivity;
import org.sysadex.manfun.dao.sdcardrepo.HistoryRepoImpl;
import org.sysadex.manfun.domain.History;
import org.sysadex.manfun.storage.ManfunSharePreference;

@RunWith(RobolectricTestRunner.class)
public class RecentReadTest {

	private MainActivity main;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		ManfunHost.prepare();
		// No user is logged in unless a test sets one, which limits the tab to twenty rows.
		ManfunSharePreference.username = null;
	}

	@Test
	public void readBookIsListedAndTapContinuesAtTheStoredPage() throws Exception {
		main = ManfunHost.startApp();
		// The stored page index 2 is shown as page 3 in the detail label checked below.
		new HistoryRepoImpl().saveOrUpdate(new History("b06", "迷雾侦探", "b06c2", "第2话", "b06c2p3", 2, "陈默"));
		start();
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("迷雾侦探", text(row, R.id.captionLabel));
		assertEquals("阅读到 “第2话第3页”", text(row, R.id.detailLabel));

		// A row click continues reading at the stored chapter and page.
		list.performItemClick(row, 0, 0);
		Intent read = shadowOf(main).getNextStartedActivity();
		assertEquals(BrowsePagesActivity.class.getName(), read.getComponent().getClassName());
		assertEquals("b06c2", read.getStringExtra("chapterId"));
		assertEquals("b06c2p3", read.getStringExtra("pageId"));
	}

	@Test
	public void contextMenuContinuesListsChaptersAndDeletes() throws Exception {
		main = ManfunHost.startApp();
		HistoryRepoImpl histories = new HistoryRepoImpl();
		histories.saveOrUpdate(new History("b06", "迷雾侦探", "b06c2", "第2话", "b06c2p3", 2, "陈默"));
		histories.saveOrUpdate(new History("b07", "机甲纪元", "b07c1", "第1话", "b07c1p1", 0, "高桥翔"));
		start();
		// Row order is not assumed: the row holding b06 is found by its caption, and 1 - b06 is
		// the other row, b07.
		int b06 = "迷雾侦探".equals(text(list.getAdapter().getView(0, null, list), R.id.captionLabel)) ? 0 : 1;

		// Menu item ids 0, 1 and 2 continue reading, open the chapter list and delete the history,
		// as the checks after each call show.
		main.onContextItemSelected(menuItem(0, b06));
		assertEquals("b06c2", shadowOf(main).getNextStartedActivity().getStringExtra("chapterId"));
		main.onContextItemSelected(menuItem(1, b06));
		assertEquals(ListChaptersActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.onContextItemSelected(menuItem(2, 1 - b06));
		assertEquals(1, list.getAdapter().getCount());
		assertNull(histories.findByBookId("b07"));

		main.findViewById(R.id.removeAllButton).performClick();
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Confirming the dialog starts the removal, and the list empties only once that work has
		// run.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> list.getAdapter().getCount() == 0);
		assertEquals(0, histories.listHistories().size());
	}

	@Test
	public void rowsStayNewestFirstAfterTheNewChapterCheckAndWithoutLoginOnlyTheTwentyNewestShow() throws Exception {
		main = ManfunHost.startApp();
		final HistoryRepoImpl histories = new HistoryRepoImpl();
		List<String> read = new ArrayList<String>();
		for (int i = 1; i <= 25; i++) {
			String id = String.format("b%02d", i);
			histories.saveOrUpdate(new History(id, id, id + "c1", "第1话", id + "c1p1", 0, "作者"));
			// Books are saved from b01 to b25 and each id goes to the front of read, so read runs
			// from b25 down to b01, the expected newest-first order.
			read.add(0, id);
		}
		start();
		// Without a login, the first visit warns about the twenty-row limit; the test then waits
		// until the new-chapter check has stored a newest chapter for b25.
		assertEquals("最近阅读只显示最近20条记录,登陆后去除限制", ShadowToast.getTextOfLatestToast());
		waitFor(() -> histories.findByBookId("b25").getNewestChapter() != null);

		// The tab is shown again after the check, so the order is checked on rows built from the
		// updated histories: the first 20 of read, b25 down to b06.
		start();
		assertEquals(20, list.getCount());
		assertEquals(read.subList(0, 20), captions());

		// With a username set, all 25 rows show.
		ManfunSharePreference.username = "小明";
		start();
		assertEquals(read, captions());
	}

	@Test
	public void booksWithANewChapterComeFirstWithTheNewIconUntilOpened() throws Exception {
		main = ManfunHost.startApp();
		HistoryRepoImpl histories = new HistoryRepoImpl();
		storeReadAt(histories, "b01", "第4话");
		storeReadAt(histories, "b02", "第4话");
		start();
		// The test waits for b01 to reach the top, because the new-chapter check runs after the
		// tab shows; only that first row carries the new icon.
		waitFor(() -> "星海旅人".equals(text(list.getAdapter().getView(0, null, list), R.id.captionLabel)));
		View first = list.getAdapter().getView(0, null, list);
		assertEquals(View.VISIBLE, first.findViewById(R.id.newCoverIcon).getVisibility());
		assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.newCoverIcon).getVisibility());

		list.performItemClick(first, 0, 0);
		// Opening the book stores its current newest chapter as the last one seen.
		assertEquals("第5话", histories.findByBookId("b01").getLastNewestChapter());
	}

	/** A history whose book had the given newest chapter when it was last read. */
	private void storeReadAt(HistoryRepoImpl histories, String bookId, String newest) {
		// Only b01 gets its own caption; any other id shares the second one. Saving and then
		// calling updateLastChapter records the given newest chapter as the one seen at the last
		// read.
		History history = new History(bookId, bookId.equals("b01") ? "星海旅人" : "剑心传说", bookId + "c1", "第1话", bookId + "c1p1", 0, "作者");
		history.setNewestChapter(newest);
		histories.saveOrUpdate(history);
		histories.updateLastChapter(history);
	}

	/** The captions of all rows, read from the laid-out list while scrolling it to its end. */
	private List<String> captions() throws Exception {
		List<String> captions = new ArrayList<String>();
		while (true) {
			for (int i = 0; i < list.getChildCount(); i++) {
				// A row is added only when its position equals the number of captions so far, so
				// rows seen again after a scroll are skipped and the result stays in list order.
				if (list.getFirstVisiblePosition() + i == captions.size()) {
					captions.add(text(list.getChildAt(i), R.id.captionLabel));
				}
			}
			// Stops once the last row is on screen; otherwise each pass scrolls half a list height
			// and lets the layout settle.
			if (list.getLastVisiblePosition() == list.getCount() - 1) {
				return captions;
			}
			list.scrollListBy(list.getHeight() / 2);
			waitFor(() -> true);
		}
	}

	/** Shows the recent tab anew, as when the user comes back to it, and looks at it a moment. */
	private void start() throws Exception {
		// Switching to the book-list tab first makes the recent tab show anew rather than stay as
		// it was.
		ManfunHost.clickTab(main, MainActivity.TAB_BOOK_LIST);
		list = ManfunHost.clickTab(main, MainActivity.TAB_RECENT_READING).findViewById(R.id.bookListView);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/**
	 * The item reports an adapter menu info whose position and id are both the given row, with no
	 * target view.
	 */
	private RoboMenuItem menuItem(int itemId, final int position) {
		return new RoboMenuItem(itemId) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, position, position);
			}
		};
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
