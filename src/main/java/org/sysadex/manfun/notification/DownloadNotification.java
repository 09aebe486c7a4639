/*
 * Keeps one status-bar notification that sums up download progress, with counters that callers
 * raise or clear through the static methods. showNotification lazily builds the manager,
 * notification and tap intent from the first context it gets. It then posts under a fixed id, so
 * each call replaces the previous text. Tapping opens MainActivity on the download-management tab.
 */
package org.sysadex.manfun.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.sysadex.manfun.R;
import org.sysadex.manfun.activity.MainActivity;

public class DownloadNotification {

	/**
	 * Derived from a constant string, so notify and cancel always use the same id.
	 */
	private static final int NOTIFICATION_ID = "sysadex".hashCode();
	private static NotificationManager notificationManage;
	private static Notification notification;
	private static PendingIntent contentIntent;
	private static int downloadingCount = 0; //正在下载的章节数
	private static int downloadedCount = 0;  //已经下载完成的章节数
	/**
	 * The first context supplied is kept and used to build the tap intent.
	 */
	private static Context mContext;

	private static Notification getNotification(Context context) {
		if (mContext == null) {
			mContext = context;
		}
		if (notificationManage == null) {
			notificationManage = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
		}

		if (notification == null) {
			notification = new Notification(R.drawable.download_notification_icon, "",
					System.currentTimeMillis());
			final Intent notificationIntent = new Intent(mContext, MainActivity.class);
			// preAction tells MainActivity which screen to open when the notification is tapped.
			notificationIntent.putExtra(MainActivity.PRE_ACTION, MainActivity.TAB_DOWNLOAD_MANAGE);
			// Its own request code (the update notification uses 0), so the two pending intents
			// stay apart and each keeps its extras.
			contentIntent = PendingIntent.getActivity(mContext, 3,
					notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			// Removed from the status bar once tapped.
			notification.flags = Notification.FLAG_AUTO_CANCEL;
		}
		return notification;
	}
	
	public static void cancel() {
		// Before the first showNotification the manager is null and this does nothing.
		if (notificationManage != null) {
			notificationManage.cancel(NOTIFICATION_ID);
		}
	}

	/**
	 * 显示通知
	 * 
	 * @param context
	 */
	public static void showNotification(Context context) {
		final Notification notification = getNotification(context);
		// The same notification object is reused and its text rebuilt from the current counters.
		notification.setLatestEventInfo(context,
				context.getString(R.string.notificationTitle), constructNotificationText(),
				contentIntent);
		notificationManage.notify(NOTIFICATION_ID, notification);
	}

	private static String constructNotificationText() {
		StringBuilder builder = new StringBuilder();
		// E.g. 2 downloading and 0 done gives "2个正在下载，点击查看>>"; both zero gives the
		// paused-or-deleted message.
		if (downloadingCount == 0 && downloadedCount == 0) {
			builder.append("下载任务被暂停或者删除，");
		} else {
			if (downloadingCount != 0) {
				builder.append(downloadingCount + "个正在下载，");
			}
			if (downloadedCount != 0) {
				builder.append(downloadedCount + "个已下载完成，");
			}
		}
		builder.append("点击查看>>");
		return builder.toString();
	}

	public static void addDownloadingCount() {
		DownloadNotification.downloadingCount++;
	}

	public static void addDownloadedCount() {
		DownloadNotification.downloadedCount++;
	}

	public static void resetDownloadingCount() {
		// Clears only the in-progress count; the completed count is kept.
		DownloadNotification.downloadingCount = 0;
	}

	/**
	 * 清零下载计数
	 */
	public static void clearNotification() {
		// Only resets the counters; the posted notification stays until shown again or cancelled.
		DownloadNotification.downloadingCount = 0;
		DownloadNotification.downloadedCount = 0;
	}

}
