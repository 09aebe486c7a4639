package org.sysadex.manfun.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.Timer;

import org.sysadex.manfun.ENV;
import org.sysadex.manfun.timer.CheckUpdateTimerTask;
import org.sysadex.manfun.utils.DateUtils;

/**
 * Checks the books in the reading history for new chapters, half a minute after it starts and then
 * every hour.
 */
public class CheckBookNewChapterService extends Service {

	private Timer timer;

	@Override
	public void onCreate() {
		super.onCreate();
		ENV.init(this);
		timer = new Timer();
		timer.schedule(new CheckUpdateTimerTask(this), DateUtils.HALF_MINUTE, DateUtils.ONE_HOUR);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		timer.cancel();
		super.onDestroy();
	}
}
