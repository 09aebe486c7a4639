package org.sysadex.manfun;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * One Wi-Fi lock, held while downloads run.
 */
public class WifiLockService {

	private static WifiManager.WifiLock wifiLock;

	public static void init(Context context) {
		if (wifiLock == null) {
			WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			wifiLock = wifiManager.createWifiLock("manfun");
			wifiLock.setReferenceCounted(false);
		}
	}

	public static void acquire() {
		if (wifiLock != null && !wifiLock.isHeld()) {
			wifiLock.acquire();
		}
	}

	public static void releaseWifiLock() {
		if (wifiLock != null && wifiLock.isHeld()) {
			wifiLock.release();
		}
	}
}
