/*
 * Labels the active connection as "WIFI", "2G" or "3G". getNetworkType asks ConnectivityManager
 * for the active network. A Wi-Fi connection maps directly to "WIFI". A mobile connection is split
 * by the telephony radio type, using the fixed GPRS, EDGE and CDMA list as 2G.
 */
package org.sysadex.manfun.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

public class NetworkUtils {

	public static final String _3G = "3G";
	public static final String _2G = "2G";
	public static final String WIFI = "WIFI";

	/**
	 * Filled once by the static block below.
	 */
	private static List<Integer> NETWORK_TYPE_2G = new ArrayList<Integer>();
	static {
		NETWORK_TYPE_2G.add(TelephonyManager.NETWORK_TYPE_GPRS);
		NETWORK_TYPE_2G.add(TelephonyManager.NETWORK_TYPE_EDGE);
		NETWORK_TYPE_2G.add(TelephonyManager.NETWORK_TYPE_CDMA);
	}

	public static String getNetworkType(Context context) {
		// Stays empty when nothing is connected or the active type is neither Wi-Fi nor mobile.
		String result = "";
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) {
			int networkType = networkInfo.getType();
			if (ConnectivityManager.TYPE_WIFI == networkType) {
				result = WIFI;
			} else if (networkType == ConnectivityManager.TYPE_MOBILE) {
				TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
				// The int is autoboxed, so contains compares values.
				if (NETWORK_TYPE_2G.contains(tm.getNetworkType())) {
					result = _2G;
				} else {
					// Every mobile type outside the 2G list, LTE included, is reported as 3G.
					result = _3G;
				}
			} 
		} 

		return result;

	}
}
