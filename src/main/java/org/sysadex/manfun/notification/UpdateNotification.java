/*
 * Posts a status-bar notification that a book in the reading history has a newer chapter. Tapping
 * it opens MainActivity on the recent-reading tab. The manager, notification and intent are built
 * once, lazily, from the first context. Every showNotification posts under one id, so only the
 * latest book's update is visible.
 */
package org.sysadex.manfun.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.sysadex.manfun.R;
import org.sysadex.manfun.activity.MainActivity;
import org.sysadex.manfun.domain.History;

public class UpdateNotification {

	/**
	 * Differs from the download notification's id, so neither replaces the other.
	 */
	private static final int NOTIFICATION_ID = "UpdateNotification".hashCode();
	private static NotificationManager notificationManage;
	private static Notification notification;
	private static PendingIntent contentIntent;
	private static Context mContext;

	/**
	 * Same lazy setup as the download notification but with its own id and the recent-reading tab,
	 * so both can be shown at once.
	 */
	public static Notification getNotification(Context context) {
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
			// preAction sets which screen MainActivity opens on tap.
			notificationIntent.putExtra(MainActivity.PRE_ACTION, MainActivity.TAB_RECENT_READING);
			contentIntent = PendingIntent.getActivity(mContext, 0,
					notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			// Removed from the status bar once tapped.
			notification.flags = Notification.FLAG_AUTO_CANCEL;
		}
		return notification;
	}
	
	public static void cancel() {
		// Does nothing until showNotification has run once.
		if (notificationManage != null) {
			notificationManage.cancel(NOTIFICATION_ID);
		}
	}

	/**
	 * updateBook must be non-null; its title and newest chapter form the text.
	 */
	public static void showNotification(Context context,History updateBook) {
		final Notification notification = getNotification(context);
		notification.setLatestEventInfo(context,
				context.getString(R.string.updateNotificationTitle), constructNotificationText(updateBook),
				contentIntent);
		notificationManage.notify(NOTIFICATION_ID, notification);
	}

	private static String constructNotificationText(History updateBook) {
		// E.g. title "X" with newest chapter "第10话" gives "X 更新至 第10话".
		return updateBook.getBookTitle() + " 更新至 " + updateBook.getNewestChapter();
	}

}
