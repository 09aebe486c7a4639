package org.sysadex.core;

public class Utils {

	/**
	 * True for null or blank text.
	 */
	public static boolean isEmpty(String value) {
		return value == null || value.trim().length() == 0;
	}
}
