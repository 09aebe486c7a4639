package org.sysadex.manfun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.sysadex.manfun.ManfunHost.clickTab;
import static org.sysadex.manfun.ManfunHost.waitFor;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.sysadex.manfun.activity.BrowsePagesActivity;
import org.sysadex.manfun.activity.ListChaptersActivity;
import org.sysadex.manfun.activity.MainActivity;
import org.sysadex.manfun.dao.sdcardrepo.HistoryRepoImpl;
import org.sysadex.manfun.domain.History;
import org.sysadex.manfun.ui.PageableListView;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		ManfunHost.prepare();
	}

	@Test
	public void hotListPagesOnScrollAndEndsWithFinishFooter() throws Exception {
		main = ManfunHost.startApp();
		final PageableListView list = clickTab(main, MainActivity.TAB_BOOK_LIST).findViewById(R.id.bookListView);
		waitFor(() -> list.getCount() == 22 && list.getChildCount() > 2);
		assertEquals("星海旅人", text(list.getChildAt(1), R.id.captionLabel));
		assertEquals("作者:林青", text(list.getChildAt(1), R.id.authorLabel));
		waitFor(() -> new File(ENV.COVER_DIR.getPath()).list().length > 0);

		scrollToEnd(list);
		waitFor(() -> list.getCount() == 29);
		scrollToEnd(list);
		assertEquals("青春速写", text(list.getChildAt(27 - list.getFirstVisiblePosition()), R.id.captionLabel));

		waitFor(() -> list.getFooterViewsCount() == 0);
		scrollToEnd(list);
		assertEquals(1, list.getFooterViewsCount());
		waitFor(() -> list.getLastVisiblePosition() == list.getCount() - 1);
		View footer = list.getChildAt(list.getChildCount() - 1);
		assertEquals(main.getString(R.string.list_footer_finish), ((TextView) ((ViewGroup) footer).getChildAt(0)).getText());
	}

	@Test
	public void failedLoadShowsRetryFooterAndRetryLoadsAgain() throws Exception {
		ManfunHost.stopServer();
		main = ManfunHost.startApp();
		final PageableListView list = clickTab(main, MainActivity.TAB_BOOK_LIST).findViewById(R.id.bookListView);
		waitFor(() -> footer(list) != null && footer(list).findViewById(R.id.retryButton) != null);

		ManfunHost.restartServer();
		footer(list).findViewById(R.id.retryButton).performClick();
		waitFor(() -> list.getCount() == 22);
	}

	@Test
	public void categoryButtonListsThatCategory() throws Exception {
		main = ManfunHost.startApp();
		View body = clickTab(main, MainActivity.TAB_BOOK_LIST);
		final PageableListView list = body.findViewById(R.id.bookListView);
		waitFor(() -> list.getCount() == 22);
		body.findViewById(R.id.openCategoryButton).performClick();
		final ListView categories = body.findViewById(R.id.categoryLayout);
		waitFor(() -> categories.getAdapter() != null);
		assertEquals(3, categories.getAdapter().getCount());

		View genre = categories.getAdapter().getView(0, null, categories);
		assertEquals("按题材", text(genre, R.id.category_genre));
		ViewGroup lines = genre.findViewById(R.id.categorys);
		assertEquals(2, lines.getChildCount());
		Button romance = (Button) ((ViewGroup) ((ViewGroup) lines.getChildAt(0)).getChildAt(3)).getChildAt(0);
		assertEquals("恋爱", romance.getText());

		romance.performClick();
		waitFor(() -> list.getCount() == 7 && list.getChildCount() > 2);
		assertEquals("恋爱", text(body, R.id.categoryLabel));
		assertEquals("雨后的约定", text(list.getChildAt(1), R.id.captionLabel));
	}

	@Test
	public void categoriesThatCannotBeParsedShowTheParseError() throws Exception {
		main = ManfunHost.startApp();
		View body = clickTab(main, MainActivity.TAB_BOOK_LIST);
		ManfunHost.stopServer();
		ManfunHost.holdTasks();
		body.findViewById(R.id.openCategoryButton).performClick();
		ManfunHost.runHeldTasks();
		waitFor(() -> main.getString(R.string.parse_failture_error).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void searchListsMatchesAndShowsEmptyPanelWithoutMatch() throws Exception {
		main = ManfunHost.startApp();
		final View body = clickTab(main, MainActivity.TAB_SEARCH);
		final PageableListView list = body.findViewById(R.id.bookListView);
		EditText input = body.findViewById(R.id.searchInput);

		input.setText("星海");
		body.findViewById(R.id.searchButton).performClick();
		waitFor(() -> books(list) == 1 && body.findViewById(R.id.searchView).getVisibility() == View.GONE);
		assertEquals("星海旅人", text(list.getAdapter().getView(1, null, list), R.id.captionLabel));

		input.setText("Tom Baker");
		body.findViewById(R.id.searchButton).performClick();
		waitFor(() -> "龙之谷".equals(text(list.getAdapter().getView(1, null, list), R.id.captionLabel)));

		body.findViewById(R.id.searchTextView08).performClick();
		waitFor(() -> "海盗船长".equals(text(list.getAdapter().getView(1, null, list), R.id.captionLabel)));
		assertEquals("海盗船长", input.getText().toString());

		input.setText("没有这本漫画");
		body.findViewById(R.id.searchButton).performClick();
		waitFor(() -> body.findViewById(R.id.searchEmpty).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, body.findViewById(R.id.searchView).getVisibility());
		assertEquals(View.GONE, list.getVisibility());
	}

	@Test
	public void blankSearchSendsNothing() throws Exception {
		main = ManfunHost.startApp();
		View body = clickTab(main, MainActivity.TAB_SEARCH);
		((EditText) body.findViewById(R.id.searchInput)).setText("   ");
		body.findViewById(R.id.searchButton).performClick();
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void bookDetailShowsInfoChaptersAndStartsOrContinuesReading() throws Exception {
		main = ManfunHost.startApp();
		final PageableListView books = clickTab(main, MainActivity.TAB_BOOK_LIST).findViewById(R.id.bookListView);
		waitFor(() -> books.getCount() == 22 && books.getChildCount() > 2);
		books.performItemClick(books.getChildAt(1), 1, 1);
		Intent detail = shadowOf(main).getNextStartedActivity();
		ManfunHost.holdTasks();
		ListChaptersActivity activity = Robolectric.buildActivity(ListChaptersActivity.class, detail).setup().get();
		final ListView chapters = activity.findViewById(R.id.mixListView);
		ManfunHost.runHeldTasks();
		// Loaded but not yet handed to the list: its adapter still agrees with it.
		assertEquals(chapters.getCount(), chapters.getAdapter().getCount());
		waitFor(() -> chapters.getChildCount() == 6);

		View head = chapters.getChildAt(0);
		assertEquals("作者:林青", text(head, R.id.authorLabel));
		assertEquals("分类:科幻,冒险,国产,连载", text(head, R.id.categoryLabel));
		assertEquals("最新章节:第5话", text(head, R.id.lastChapterLabel));
		TextView description = head.findViewById(R.id.descriptionLabel);
		assertTrue(description.getText().toString().endsWith("..."));
		description.performClick();
		assertTrue(description.getText().toString().endsWith("纷争。"));
		assertEquals("第5话", text(chapters.getChildAt(1), R.id.chapterTitle));
		assertEquals("第1话", text(chapters.getChildAt(5), R.id.chapterTitle));

		head.findViewById(R.id.startReadButton).performClick();
		Intent read = shadowOf(activity).getNextStartedActivity();
		assertEquals(BrowsePagesActivity.class.getName(), read.getComponent().getClassName());
		assertEquals("b01c1", read.getStringExtra("chapterId"));
		assertNull(read.getStringExtra("pageId"));

		new HistoryRepoImpl().saveOrUpdate(new History("b01", "星海旅人", "b01c3", "第3话", "b01c3p2", 1, "林青"));
		Robolectric.buildActivity(ListChaptersActivity.class, detail).setup();
		activity.onResume();
		Button start = chapters.getChildAt(0).findViewById(R.id.startReadButton);
		assertEquals("继续阅读:第3话", start.getText());
		start.performClick();
		read = shadowOf(activity).getNextStartedActivity();
		assertEquals("b01c3", read.getStringExtra("chapterId"));
		assertEquals("b01c3p2", read.getStringExtra("pageId"));

		ManfunHost.holdTasks();
		ActivityController<ListChaptersActivity> left = Robolectric.buildActivity(ListChaptersActivity.class, detail).setup();
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		left.pause().stop().destroy();
		assertFalse(loading.isShowing());
		ManfunHost.runHeldTasks();
		waitFor(() -> true);
	}

	static int books(ListView list) {
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	static View footer(ListView list) {
		return list.getFooterViewsCount() == 0 ? null : list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The user flings the list to its last row; a page that comes meanwhile may add or drop the footer. */
	static void scrollToEnd(final PageableListView list) throws Exception {
		final int last = list.getCount() - 1;
		list.fling(100000);
		waitFor(() -> list.getLastVisiblePosition() >= Math.min(last, list.getCount() - 1));
	}
}
