/*
 * Home screen that hosts five tabs and starts background work for the app. onCreate initialises
 * ENV, picks the starting tab from the launch intent, shows that tab's frame, schedules two
 * repeating timer tasks, starts CheckBookNewChapterService and runs an update check. Each tab
 * selection stores the new index in preAction and builds a new frame for it, which is passed to
 * translate with a slide direction.
 */
package org.sysadex.manfun.activity;

import android.content.Intent;
import android.os.Bundle;

import java.util.Timer;

import org.sysadex.core.frame.Frame;
import org.sysadex.core.frame.TabBarItem;
import org.sysadex.manfun.ENV;
import org.sysadex.manfun.WifiLockService;
import org.sysadex.manfun.frame.DownloadManageFrame;
import org.sysadex.manfun.frame.ListBooksFrame;
import org.sysadex.manfun.frame.MoreSettingFrame;
import org.sysadex.manfun.frame.RecentReadFrame;
import org.sysadex.manfun.frame.SearchFrame;
import org.sysadex.manfun.notification.DownloadNotification;
import org.sysadex.manfun.service.CheckBookNewChapterService;
import org.sysadex.manfun.service.UpdateService;
import org.sysadex.manfun.timer.CacheTimerTask;
import org.sysadex.manfun.timer.ReleaseHttpConnectionTimer;
import org.sysadex.manfun.utils.DateUtils;

/** 主页Activity */
public class MainActivity extends FrameActivity {

	/**
	 * One timer thread runs both the cache task and the HTTP-connection release task;
	 * createCacheTimer creates it and onDestroy cancels it.
	 */
	private Timer timer;

	public static final String PRE_ACTION = "preAction";
	public static final int TAB_RECENT_READING = 0;
	public static final int TAB_BOOK_LIST = 1;
	public static final int TAB_SEARCH = 2;
	public static final int TAB_DOWNLOAD_MANAGE = 3;
	public static final int TAB_ABOUT = 4;

	/**
	 * Index of the tab now shown; onItemSelected compares it with the next index to pick the slide
	 * direction, then overwrites it.
	 */
	private int preAction = TAB_RECENT_READING;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ENV.init(this);
		// Must run before focusTab, because it may replace preAction with the tab index carried by
		// the intent.
		constructParams();
		focusTab(false);
		createCacheTimer();
		WifiLockService.init(this);
		startCheckUpdateService();

		new UpdateService(this, false).toCheckUpdate();
	}

	private void startCheckUpdateService() {
		startService(new Intent(this, CheckBookNewChapterService.class));
	}

	private void constructParams() {
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// Checking for the key first means only an intent that actually carries PRE_ACTION clears
		// the download notification; any other launch selects the recent-reading tab.
		if (bundle != null && bundle.get(PRE_ACTION) != null) {
			preAction = bundle.getInt(PRE_ACTION);
			DownloadNotification.clearNotification();
			selectTab(preAction);
		} else {
			selectTab(TAB_RECENT_READING);
		}
	}

	private void createCacheTimer() {
		// The null guard keeps a second call from scheduling both tasks again on a new thread.
		if (timer == null) {
			timer = new Timer();
			timer.schedule(new CacheTimerTask(), DateUtils.CACHE_DELAY, DateUtils.CACHE_PERIOD);
			timer.schedule(new ReleaseHttpConnectionTimer(), DateUtils.HTTP_CONN_DELAY, DateUtils.HTTP_CONN_PERIOD);
		}
	}

	@Override
	public void onItemSelected(TabBarItem item) {
		// Going from tab 3 to tab 1 gives true (3 > 1); going from 1 to 3, or reselecting the
		// current tab, gives false.
		boolean from_left = preAction > item.getIndex() ? true : false;
		preAction = item.getIndex();
		focusTab(from_left);
	}

	private void focusTab(boolean slideRight) {
		Frame frame = null;
		// A new frame object is built on every selection, even when the same tab is chosen again.
		switch (preAction) {
		case TAB_RECENT_READING:
			frame = new RecentReadFrame();
			break;
		case TAB_BOOK_LIST:
			frame = new ListBooksFrame();
			break;
		case TAB_SEARCH:
			frame = new SearchFrame();
			break;
		case TAB_DOWNLOAD_MANAGE:
			frame = new DownloadManageFrame();
			break;
		case TAB_ABOUT:
			frame = new MoreSettingFrame();
			break;
		default:
			break;
		}

		translate(frame, slideRight);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// remove timer
		timer.cancel();
	}

}
