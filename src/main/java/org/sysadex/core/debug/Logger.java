/*
 * Sends app messages to the Android log under one tag. Error messages are also appended, with a
 * local timestamp, to log.txt in ENV.MANFUN_DIR, which is created when the class loads. Debug
 * messages go only to the Android log.
 */
package org.sysadex.core.debug;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import org.sysadex.manfun.ENV;

public class Logger {
	private static final String TAG = "manfun";

	public static File LOG_FILE = null;

	static {
		LOG_FILE = new File(ENV.MANFUN_DIR, "log.txt");
		if (!LOG_FILE.exists()) {
			try {
				LOG_FILE.createNewFile();
			} catch (IOException e) {
				Log.e(TAG, "Create log file fail. " + e.getMessage());
			}
		}
	}

	public static void d(String msg) {
		Log.d(TAG, msg);
	}

	public static void d(Object val) {
		d(String.valueOf(val));
	}

	public static void e(String msg) {
		Log.e(TAG, msg);
		save(msg);
	}

	public static void e(Exception err) {
		e(formatException(err));
	}

	public static void e(Object val) {
		e(String.valueOf(val));
	}

	/**
	 * The file is reopened in append mode for each message, and the text is written as
	 * default-charset bytes.
	 */
	private static void save(String msg) {
		if (LOG_FILE != null && LOG_FILE.exists()) {
			FileOutputStream out;
			try {
				out = new FileOutputStream(LOG_FILE, true);
				out.write(formatLog(msg).getBytes());
				out.flush();
				out.close();
			} catch (FileNotFoundException e) {
				Log.e(TAG, e.getMessage());
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
			}
		}
	}

	/**
	 * The output is the class name and localized message, then one stack frame per CRLF-ended
	 * line.
	 */
	private static String formatException(Exception err) {
		StringBuilder sb = new StringBuilder();
		sb.append(" " + err.getClass().getName() + " "
				+ err.getLocalizedMessage() + "\r\n");
		for (StackTraceElement element : err.getStackTrace()) {
			sb.append(element.toString() + "\r\n");
		}
		return sb.toString();
	}

	private static String formatLog(String msg) {
		return "[" + (new Date()).toLocaleString() + "] " + msg + "\r\n";
	}

}
