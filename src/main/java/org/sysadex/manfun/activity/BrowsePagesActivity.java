package org.sysadex.manfun.activity;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import org.sysadex.manfun.ENV;
import org.sysadex.manfun.R;
import org.sysadex.manfun.domain.Book;
import org.sysadex.manfun.domain.Chapter;
import org.sysadex.manfun.domain.PageCollection;
import org.sysadex.manfun.drawable.PageOperationNoticeDrawable;
import org.sysadex.manfun.net.FlAsyncTask;
import org.sysadex.manfun.storage.ManfunSharePreference;
import org.sysadex.manfun.ui.pagebrowser.PageBrowser;
import org.sysadex.manfun.utils.DateUtils;

/**
 * The reader: opens a chapter at a page in a PageBrowser, shows the position in the footer and
 * stores it as reading history.
 */
public class BrowsePagesActivity extends BaseActivity {

	/** The rotation values held by the setting screen's radio tags. */
	private static final int SCREEN_ROTATE_VERTICAL = 1;
	private static final int SCREEN_ROTATE_HORIZONTAL = 2;

	private Book book;
	private String chapterId;
	private String pageId;
	private boolean download;

	private PageBrowser pageBrowser;
	private LinearLayout pageViewContainer;
	private View pageOperation;
	private SeekBar pageSeekBar;
	private TextView extraPageInfo;
	private TextView timeLabel;
	private TextView pageMessage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.page_activity);

		book = getIntent().getParcelableExtra("book");
		chapterId = getIntent().getStringExtra("chapterId");
		pageId = getIntent().getStringExtra("pageId");
		download = getIntent().getBooleanExtra("download", false);
		applyScreenRotate();

		pageViewContainer = (LinearLayout) findViewById(R.id.pageViewContainer);
		extraPageInfo = (TextView) findViewById(R.id.extraPageInfo);
		timeLabel = (TextView) findViewById(R.id.time);
		initPageOperation();
		showPageOperationNotice();

		new LoadChapterTask().executeFl();
	}

	private void applyScreenRotate() {
		if (ENV.screenRotate == SCREEN_ROTATE_VERTICAL) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (ENV.screenRotate == SCREEN_ROTATE_HORIZONTAL) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
	}

	private void initPageOperation() {
		pageOperation = findViewById(R.id.pageOperation);
		pageMessage = (TextView) findViewById(R.id.pageMessage);
		pageSeekBar = (SeekBar) findViewById(R.id.pageSeekBar);
		pageSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
				if (pageBrowser != null) {
					pageBrowser.loadImage(seekBar.getProgress(), seekBar.getMax());
				}
			}
		});
		ViewGroup pageButtons = (ViewGroup) findViewById(R.id.pageBotton);
		pageButtons.getChildAt(0).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (pageBrowser != null) {
					pageBrowser.showPrevious();
				}
			}
		});
		pageButtons.getChildAt(1).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (pageBrowser != null) {
					pageBrowser.showNext();
				}
			}
		});
		// A tap beside the controls closes the panel.
		findViewById(R.id.pageMiddle).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pageOperation.setVisibility(View.GONE);
			}
		});
	}

	private void showPageOperationNotice() {
		if (ManfunSharePreference.pageOperationNotice) {
			ViewGroup notice = (ViewGroup) findViewById(R.id.pageOperationNotice);
			notice.addView(new PageOperationNoticeDrawable(this), 0);
			notice.setVisibility(View.VISIBLE);
			notice.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					v.setVisibility(View.GONE);
					ManfunSharePreference.updatePageOperationNotice(BrowsePagesActivity.this);
				}
			});
		}
	}

	/**
	 * Called by the PageBrowser after every move, with a 1-based page number.
	 */
	public void setFooterText(String chapterTitle, int page, int pageCount) {
		extraPageInfo.setText(chapterTitle + " " + page + "/" + pageCount);
		timeLabel.setText(DateUtils.currentTimeFormat());
		pageMessage.setText(page + "/" + pageCount);
		pageSeekBar.setMax(pageCount - 1);
		pageSeekBar.setProgress(page - 1);
		getHistoryStorage().store(book);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (pageBrowser != null) {
			pageBrowser.screenOrientationChanged();
		}
	}

	/**
	 * Selects the chapter and page off the UI thread; null when the chapter is missing or has no
	 * pages.
	 */
	class LoadChapterTask extends FlAsyncTask<Void, Void, Chapter> {

		@Override
		protected Chapter doInBackground(Void... params) {
			if (download) {
				book.loadChapters(true);
			}
			Chapter chapter = book.getChapters().selectById(chapterId).current();
			if (chapter == null || !chapter.getChapterId().equals(chapterId)) {
				return null;
			}
			PageCollection pages = chapter.getPages();
			if (pages.isEmpty()) {
				return null;
			}
			if (pageId != null) {
				pages.selectById(pageId);
			}
			return chapter;
		}

		@Override
		protected void onPostExecute(Chapter chapter) {
			if (chapter == null) {
				Toast.makeText(BrowsePagesActivity.this, R.string.load_pages_failure, Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
			pageBrowser = new PageBrowser(BrowsePagesActivity.this, chapter);
			pageViewContainer.addView(pageBrowser, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		}
	}
}
