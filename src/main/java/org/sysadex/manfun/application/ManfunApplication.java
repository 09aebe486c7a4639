/*
 * Holds one static network type string, set in onCreate and replaced by setNetworkStatus, for any
 * code to read.
 */
package org.sysadex.manfun.application;

import android.app.Application;

import org.sysadex.manfun.utils.NetworkUtils;

public class ManfunApplication extends Application {

	private static String networkStatus = "";

	@Override
	public void onCreate() {
		super.onCreate();
		networkStatus = NetworkUtils.getNetworkType(this);
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}
	
	public static String getNetworkStatus() {
		return networkStatus;
	}

	public void setNetworkStatus(String networkStatus) {
		ManfunApplication.networkStatus = networkStatus;
	}

	/**
	 * True only for exactly 2G or 3G; the empty initial value gives false.
	 */
	public static boolean isMobileNet(){
		return networkStatus.equals("2G") || networkStatus.equals("3G");
	}
}
