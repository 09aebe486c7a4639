package org.sysadex.manfun;

import android.content.Context;
import android.os.Environment;

import java.io.File;

import org.sysadex.core.Utils;
import org.sysadex.manfun.application.ManfunApplication;
import org.sysadex.manfun.domain.Setting;
import org.sysadex.manfun.provider.SqliteDataBaseProvider;

/**
 * The environment: server addresses, storage folders and the settings read at start.
 */
public class ENV {

	/**
	 * Read from the system properties manfun.server and manfun.webServer, which must be set
	 * before RemoteUtil loads.
	 */
	public static final String SERVER = System.getProperty("manfun.server", "http://localhost:8080/");
	public static final String WEB_SERVER = System.getProperty("manfun.webServer", SERVER);

	private static final String APP_FOLDER = "manfun";
	private static final String DATA_FILE_NAME = "manfun.db";

	/** The storage root, always ending in "/manfun". */
	public static String EXTERNAL_DIR;
	public static File MANFUN_DIR;
	public static File CACHE_DIR;
	public static File COVER_DIR;
	public static File DOWNLOAD_DIR;
	public static File DATA_FILE;

	public static boolean downloadMobileNet = false;
	public static int screenRotate = 0;
	/** Number of download records, -1 until counted. */
	public static long downloadedChaptersSize = -1;

	private static boolean systemCache = false;

	/**
	 * Opens the database, reads the settings and creates the storage folders; without an SD card
	 * the folders go to internal storage.
	 */
	public static void init(Context context) {
		DATA_FILE = new File(context.getFilesDir(), DATA_FILE_NAME);
		SqliteDataBaseProvider.init();

		String externalPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + APP_FOLDER;
		Setting setting = Setting.getSetting();
		if (setting != null) {
			downloadMobileNet = setting.isMobileNetDownload();
			screenRotate = setting.getScreenRotate();
			if (Utils.isEmpty(setting.getExternalPath())) {
				Setting.updateExternalPath(externalPath);
			} else {
				externalPath = setting.getExternalPath();
			}
		}

		systemCache = !SdcardStatus.isMounted();
		if (systemCache) {
			externalPath = new File(context.getFilesDir(), APP_FOLDER).getAbsolutePath();
		}
		EXTERNAL_DIR = externalPath;
		createExternalPaths(externalPath);
	}

	public static void createExternalPaths(String root) {
		MANFUN_DIR = new File(root);
		CACHE_DIR = new File(MANFUN_DIR, "cache");
		COVER_DIR = new File(MANFUN_DIR, "cover");
		DOWNLOAD_DIR = new File(MANFUN_DIR, "download");
		CACHE_DIR.mkdirs();
		COVER_DIR.mkdirs();
		DOWNLOAD_DIR.mkdirs();
	}

	public static boolean isSystemCache() {
		return systemCache;
	}

	public static boolean isMobileNetCanNotDownloadImage() {
		return ManfunApplication.isMobileNet() && !downloadMobileNet;
	}

	public static int getCurrentEnvWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getCurrentEnvHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}
}
