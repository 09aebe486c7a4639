/*
 * Holds millisecond timing constants for cache and HTTP scheduling, and formats dates as 24-hour
 * hour:minute text through one shared formatter.
 */
package org.sysadex.manfun.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {
	/**
	 * 5 × 60000 = 300000 ms, five minutes.
	 */
	public static final int CACHE_PERIOD = 5 * 60000;
	public static final int CACHE_DELAY = 60000;

	public static final int HTTP_CONN_PERIOD = 30 * 1000;
	public static final int HTTP_CONN_DELAY = 30 * 1000;

	public final static int ONE_HOUR = 60 * 60 * 1000;
	public static final long HALF_MINUTE = 30000;

	private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat(
			"HH:mm");

	/**
	 * Uses the default time zone, so 9:05 pm local time gives "21:05".
	 */
	public static String timeFormat(Date d) {
		return TIME_FORMAT.format(d);
	}

	public static String currentTimeFormat() {
		return DateUtils.timeFormat(new Date());
	}

	public static long currentTimeMilliSeconds() {
		return new Date().getTime();
	}

}
