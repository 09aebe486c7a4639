/*
 * Reads and writes the app settings row (mobile-network download flag, screen rotation value,
 * external storage path) through static SqliteDataBaseProvider calls. getSetting loads the first
 * row into an instance. Each update method writes a single column with no where clause, so the
 * change applies to every row in the table. Instance setters only change the object and do not
 * write back.
 */
package org.sysadex.manfun.domain;

import android.content.ContentValues;
import android.database.Cursor;

import org.sysadex.manfun.provider.SqliteDataBaseProvider;

public class Setting {

	// 表名
	public static final String TABLE_NAME = "SETTING";

	// 手机网络下载
	private boolean mobileNetDownload;
	public static final String MOBILE_NET_DOWNLOAD = "M_B_D";

	// 屏幕是否旋转
	private int screenRotate;
	public static final String SCREEN_ROTATE = "S_R";

	// 外部存储目录
	private String externalPath;
	public static final String EXTERNAL_PATH = "E_P";

	public Setting(boolean mobileNetDownload, int screenRotate, String externalPath) {
		this.mobileNetDownload = mobileNetDownload;
		this.screenRotate = screenRotate;
		this.externalPath = externalPath;
	}

	/**
	 * Returns null when the query gives no cursor or no rows, so callers must handle a missing
	 * setting.
	 */
	public static Setting getSetting() {
		Setting setting = null;
		Cursor cursor = SqliteDataBaseProvider.query(
				Setting.TABLE_NAME, null, null, null, null, null, null);
		if (cursor != null && cursor.getCount() > 0) {
			// A fresh cursor sits before the first row, so it must move there before make reads
			// it.
			cursor.moveToFirst();
			setting = make(cursor);
		}
		// The cursor is closed whether or not a row was read.
		if (cursor != null) {
			cursor.close();
		}
		return setting;
	}

	public static void updateMobileNetDownload(boolean mobileNetDownload) {
		ContentValues values = new ContentValues();
		// SQLite stores the boolean as an integer, and make reads it back with 0 as false and any
		// other value as true.
		values.put(MOBILE_NET_DOWNLOAD, mobileNetDownload);
		SqliteDataBaseProvider.update(Setting.TABLE_NAME, values, null, null);
	}

	public static void updateScreenRotate(int screenRotate) {
		ContentValues values = new ContentValues();
		values.put(SCREEN_ROTATE, screenRotate);
		SqliteDataBaseProvider.update(Setting.TABLE_NAME, values, null, null);
	}

	public static void updateExternalPath(String externalPath) {
		ContentValues values = new ContentValues();
		values.put(EXTERNAL_PATH, externalPath);
		SqliteDataBaseProvider.update(Setting.TABLE_NAME, values, null, null);
	}

	/**
	 * Reads from the cursor's current row; the column order matches the constructor's parameters.
	 */
	private static Setting make(Cursor cursor) {
		return new Setting(cursor.getInt(cursor
				.getColumnIndex(MOBILE_NET_DOWNLOAD)) == 0 ? false : true,
				cursor.getInt(cursor.getColumnIndex(SCREEN_ROTATE)),
				cursor.getString(cursor.getColumnIndex(EXTERNAL_PATH)));
	}

	public boolean isMobileNetDownload() {
		return mobileNetDownload;
	}

	public void setMobileNetDownload(boolean mobileNetDownload) {
		this.mobileNetDownload = mobileNetDownload;
	}

	public int getScreenRotate() {
		return screenRotate;
	}

	public String getExternalPath() {
		return externalPath;
	}

	public void setScreenRotate(int screenRotate) {
		this.screenRotate = screenRotate;
	}
}
