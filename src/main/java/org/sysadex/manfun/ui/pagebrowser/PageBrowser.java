/*
 * Shows a chapter's pages as PageView children and turns touch input into page moves, zoom and
 * pan. Every touch goes to a multi-touch controller, which calls back the MultiTouchListener
 * methods here; edge taps and flings call showNext or showPrevious. Those start a background task
 * that moves the chapter's page selection, or switches chapter at either end, and returns a
 * "true:hint" or "false:hint" string. Its onPostExecute clears the moving flag, shows any hint as
 * a toast, and picks the slide animation by orientation. It then rebuilds the children, switches
 * views and refreshes the footer. The chapter field is written on the background thread and read
 * on the UI thread.
 */
package org.sysadex.manfun.ui.pagebrowser;

import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import org.sysadex.core.multitouch.MultiTouchControllerHigh;
import org.sysadex.core.multitouch.MultiTouchControllerInterface;
import org.sysadex.core.multitouch.MultiTouchControllerLow;
import org.sysadex.core.multitouch.MultiTouchListener;
import org.sysadex.manfun.ENV;
import org.sysadex.manfun.R;
import org.sysadex.manfun.activity.BrowsePagesActivity;
import org.sysadex.manfun.domain.Book;
import org.sysadex.manfun.domain.Chapter;
import org.sysadex.manfun.domain.PageCollection;
import org.sysadex.manfun.facade.AppFacade;
import org.sysadex.manfun.net.FlAsyncTask;
import org.sysadex.manfun.tool.AnimationHelper;

/**
 * Keeps at most two page views as children: the visible one and the one being switched to. Page
 * and chapter moves run off the UI thread one at a time, and views are swapped after they finish.
 */
public class PageBrowser extends ViewSwitcher implements MultiTouchListener {

	/**
	 * Minimum horizontal fling speed for a page turn in portrait; onFling compares velocityX
	 * against it and its negation, so 800 turns back, -800 turns forward and 500 does nothing.
	 */
	private static final float FLING_VELOCITY_X = 600.0F;

	/**
	 * Same threshold for velocityY, used only in landscape.
	 */
	private static final float FLING_VELOCITY_Y = 600.0F;

	/**
	 * How many pages after the selected one have their images requested by preloadingPages after
	 * each forward move.
	 */
	private static final int PRELOAD_PAGE_COUNT = 3;

	/**
	 * Separator between the success flag and the hint in the string a move task returns.
	 */
	private static final String COLON = ":";
	
	/**
	 * Replaced on the background thread when a move crosses into another chapter.
	 */
	private Chapter chapter;

	private MultiTouchControllerInterface multiTouchController;

	private BrowsePagesActivity browsePagesActivity;

	private Context context;

	/**
	 * Looked up lazily on the first middle tap and kept after that.
	 */
	private View pageOperation;

	/** Set while a page or chapter move runs; further moves are ignored until it ends. */
	private boolean moving;

	public PageBrowser(BrowsePagesActivity context, Chapter chapter) {
		super(context);
		this.context = context;
		this.browsePagesActivity = context;
		this.chapter = chapter;
		// Releases before FROYO get the low-level controller; later ones get the high-level one.
		multiTouchController = Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO ? new MultiTouchControllerLow(
				context, this)
				: new MultiTouchControllerHigh(context, this);

		// Page views and the footer are built only after the background step has finished.
		new LoadBrowserPageInit().executeFl();
	}

	class LoadBrowserPageInit extends FlAsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// Called for its effect off the UI thread; the result is dropped and onPostExecute
			// calls getPages again.
			chapter.getPages();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			makeNextPageViews();
			setFooterText();
		}
	}

	/**
	 * The footer index is 1-based: selectedIndex 0 of a 12-page chapter shows 1 and 12.
	 */
	private void setFooterText() {
		browsePagesActivity.setFooterText(chapter.getTitle(), chapter.getPages()
				.selectedIndex() + 1, chapter.getPages().size());
	}

	/**
	 * Drops whichever child is not displayed, leaving the visible page as the only child before a
	 * new one is added; with one child or none it does nothing.
	 */
	private void removeInactiveView() {
		if (getChildCount() > 1) {
			if (indexOfChild(getCurrentView()) == 0) {
				this.removeViewAt(1);
			} else {
				this.removeViewAt(0);
			}
		}
	}

	/**
	 * Tops the children up to two, starting at the selected page. At first build there are no
	 * children, so count is 2 and the selected and following pages are added. After
	 * removeInactiveView, count is 1, so only the newly selected page is added. The loop stops at
	 * the chapter's size.
	 */
	private void makeNextPageViews() {
		int position = chapter.getPages().selectedIndex();
		int count = 2 - getChildCount();
		for (int i = position; i < position + count
				&& i < chapter.getPages().size(); i++) {
			PageView v = new PageView(getContext(), chapter.getPages().get(i));
			v.load();
			addView(v);
		}
	}

	/**
	 * Mirror of makeNextPageViews that walks backwards from the selected page. The size check
	 * keeps get(0) from running on an empty list, since the loop only guards i >= 0.
	 */
	private void makePreviousPageViews() {
		PageCollection pages = chapter.getPages();
		if (pages.size() > 0) {
			int position = pages.selectedIndex();
			int count = 2 - getChildCount();
			for (int i = position; i > position - count && i >= 0; i--) {
				PageView v = new PageView(getContext(), pages.get(i));
				v.load();

				addView(v);
			}
		}
	}

	private PageView currentPageView() {
		return (PageView) getCurrentView();
	}

	/**
	 * A call made while a move is in flight is ignored, so rapid taps cannot queue several moves.
	 */
	@Override
	public void showNext() {
		if (!moving) {
			moving = true;
			new LoadNextChapter().executeFl();
		}
	}

	class LoadNextChapter extends FlAsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			boolean result = true;
			String hint = "";
			// At the last page, the next chapter is the one that selectPrevious makes current on
			// the book's chapter list.
			if (chapter.getPages().isEnd()) {
				Book book = chapter.getBook();
				Chapter nextChapter = book.getChapters().selectPrevious()
						.current();
				// If the selection did not move, there is no further chapter; the move is refused
				// and only the hint is shown.
				if (nextChapter.equals(chapter)) {
					hint = getContext().getString(R.string.end_of_chapters);
					result = false;
				} else {
					// The new chapter starts at its first page.
					chapter = nextChapter;
					chapter.getPages().selectHead();

					hint = getContext().getString(R.string.now_reading)
							+ chapter.getTitle();
				}
			} else {
				chapter.getPages().selectNext();
			}
			// Packs the outcome as "true:hint" or "false:hint". The hint may be empty, and
			// extractResult splits on the same separator.
			return result + COLON + hint;
		}

		@Override
		protected void onPostExecute(String result) {
			// Cleared before the view work so the next tap can start a new move.
			moving = false;
			toShowNextPage(result);
		}

	}

	/**
	 * Landscape slides from the top, portrait from the left. Then the old inactive view goes, the
	 * new page view is appended and switched to, and the next pages are preloaded.
	 */
	private void toShowNextPage(String result) {
		String showNextPage = extractResult(result);
		if (Boolean.valueOf(showNextPage)) {
			if (isHorizontal()) {
				setSlideTopAnimation();
			} else {
				setSlideLeftAnimation();
			}
			removeInactiveView();
			makeNextPageViews();
			super.showNext();
			setFooterText();
			preloadingPages();
		}
	}

	/**
	 * split drops trailing empty strings, so "true:" gives ["true"] and no toast, while "false:"
	 * plus a hint gives two parts and toasts the second.
	 */
	private String extractResult(String result) {
		String[] splits = result.split(COLON);
		String showNextPage = splits[0];
		if (splits.length > 1) {
			Toast.makeText(getContext(), splits[1], Toast.LENGTH_SHORT).show();
		}
		return showNextPage;
	}

	@Override
	public void showPrevious() {
		if (!moving) {
			moving = true;
			new LoadPreChapter().executeFl();
		}
	}

	class LoadPreChapter extends FlAsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			boolean result = true;
			String hint = "";
			// At the first page, the previous chapter is the one that selectNext makes current,
			// and it opens at its last page.
			if (chapter.getPages().isHead()) {
				Book book = chapter.getBook();
				Chapter preChapter = book.getChapters().selectNext().current();
				if (preChapter.equals(chapter)) {
					hint = getContext().getString(R.string.head_of_chapters);
					result = false;
				} else {
					chapter = preChapter;
					chapter.getPages().selectEnd();

					hint = getContext().getString(R.string.now_reading)
							+ chapter.getTitle();
				}
			} else {
				chapter.getPages().selectPrevious();
			}
			return result + COLON + hint;
		}

		@Override
		protected void onPostExecute(String result) {
			moving = false;
			toShowPreviousPage(result);
		}

	}

	/**
	 * Same steps as toShowNextPage, with bottom or right slides and no preloading.
	 */
	private void toShowPreviousPage(String result) {
		String showNextPage = extractResult(result);
		if (Boolean.valueOf(showNextPage)) {
			if (isHorizontal()) {
				setSlideBottomAnimation();
			} else {
				setSlideRightAnimation();
			}
			removeInactiveView();
			makePreviousPageViews();
			// showNext is used here too: the visible view is the only child left and the new page
			// is appended after it, so advancing reaches it whatever the reading direction.
			super.showNext();
			setFooterText();
		}
	}

	/**
	 * A square screen counts as portrait.
	 */
	private boolean isHorizontal() {
		return ENV.getCurrentEnvWidth(context) > ENV.getCurrentEnvHeight(context);
	}

	/**
	 * Requests images for the pages after the selected one. With page 4 selected in a 7-page
	 * chapter, pos is 5 and pages 5 and 6 are requested.
	 */
	private void preloadingPages() {
		int pos = chapter.getPages().selectedIndex() + 1;
		int size = chapter.getPages().size();
		for (int i = pos; i < pos + PRELOAD_PAGE_COUNT && i < size; i++) {
			AppFacade.getInstance().asyncLoadImage(chapter.getBook().getId(),
					chapter, chapter.getPages().get(i));
		}
	}

	private void setSlideLeftAnimation() {
		AnimationHelper.setSlideLeftAnimation(this, getContext());
	}

	private void setSlideRightAnimation() {
		AnimationHelper.setSlideRightAnimation(this, getContext());
	}

	private void setSlideTopAnimation() {
		AnimationHelper.setSlideTopAnimation(this, getContext());
	}

	private void setSlideBottomAnimation() {
		AnimationHelper.setSlideBottomAnimation(this, getContext());
	}

	/**
	 * Reapplies orientation-dependent layout and the starting position and scale to the visible
	 * page only.
	 */
	public void screenOrientationChanged() {
		PageView pageView = currentPageView();
		if (pageView != null) {
			pageView.flipScreen();
			pageView.initPosAndScale();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		return multiTouchController.onTouchEvent(e);
	}

	@Override
	public void panBy(float deltaX, float deltaY, boolean checkBound) {
		PageView pageView = currentPageView();
		if (pageView != null) {
			pageView.panBy(deltaX, deltaY, checkBound);
		}
	}

	@Override
	public void zoomTo(float targetScale, float centerX, float centerY) {
		PageView pageView = currentPageView();
		if (pageView != null) {
			currentPageView().zoomToCenter(targetScale, centerX, centerY);
		}
	}

	@Override
	public void adaptiveScale(float centerX, float centerY) {
		PageView pageView = currentPageView();
		if (pageView != null) {
			currentPageView().adaptiveScale(centerX, centerY);
		}
	}

	/**
	 * With no page view yet, the controller sees a neutral scale of 1.
	 */
	@Override
	public float getScale() {
		PageView pageView = currentPageView();
		return pageView != null ? pageView.getScale() : 1f;
	}

	/**
	 * A middle tap shows the operations panel. A tap on the left half of the screen goes to the
	 * previous page if the image's top is already shown, and otherwise scrolls the image. The
	 * right half does the same for the bottom and the next page.
	 */
	@Override
	public void onSingleClick(MotionEvent e) {
		if (pointInMiddle(e)) {
			// The panel is found through the grandparent, which must be a RelativeLayout for the
			// cast to succeed.
			if (pageOperation == null) {
				pageOperation = ((RelativeLayout) getParent().getParent())
						.findViewById(R.id.pageOperation);
			}
			pageOperation.setVisibility(View.VISIBLE);
		} else {
			PageView currentPageView = currentPageView();
			if (currentPageView != null) {
				if (e.getX() < ENV.getCurrentEnvWidth(getContext()) * 0.5f) {
					if (currentPageView.checkImageShowTop()) {
						showPrevious();
					} else {
						currentPageView.moveImage(true);
					}
				} else {
					if (currentPageView.checkImageShowBottom()) {
						showNext();
					} else {
						currentPageView.moveImage(false);
					}
				}
			}
		}
	}

	private boolean pointInMiddle(MotionEvent e) {
		PageView pageView = currentPageView();
		return pageView != null && pageView.isInMiddleArea(e.getX(), e.getY());
	}

	@Override
	public void onDoubleTap(MotionEvent e) {
		PageView current = currentPageView();
		if (current != null) {
			current.doubleClickZoomTo(e.getX(), e.getY());
		}
	}

	/**
	 * Flings turn pages only while the page fits in the screen width, so a zoomed page is not
	 * flipped away. A positive velocity always means the previous page.
	 */
	@Override
	public void onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		PageView pageView = currentPageView();
		if (pageView != null && pageView.lessThanScreenWidth()) {
			if (!isHorizontal()) {
				if (velocityX > FLING_VELOCITY_X) {
					showPrevious();
				} else if (velocityX < -FLING_VELOCITY_X) {
					showNext();
				}
			} else {
				if (velocityY > FLING_VELOCITY_Y) {
					showPrevious();
				} else if (velocityY < -FLING_VELOCITY_Y) {
					showNext();
				}
			}
		}
	}

	/**
	 * Jumps straight to page progress: all children are removed, so count is 2 and that page and
	 * the next one are built.
	 */
	public void loadImage(int progress, int max) {
		removeAllViews();
		chapter.getPages().select(progress);

		int count = 2 - getChildCount();
		for (int i = progress; i < progress + count
				&& i < chapter.getPages().size(); i++) {
			PageView v = new PageView(getContext(), chapter.getPages().get(i));
			v.load();
			addView(v);
		}
		setFooterText();
	}

	public void reloadImage(boolean changeScreen) {
		PageView currentPageView = currentPageView();
		if (currentPageView != null) {
			currentPageView.reloadImage(changeScreen);
		}
	}

}
