/*
 * Refreshes the application's stored network type on each broadcast; the application context must
 * be a ManfunApplication or the cast throws.
 */
package org.sysadex.manfun.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.sysadex.manfun.application.ManfunApplication;
import org.sysadex.manfun.utils.NetworkUtils;

public class NetworkStatusReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		ManfunApplication manfunApplication = (ManfunApplication) context.getApplicationContext();
		manfunApplication.setNetworkStatus(NetworkUtils.getNetworkType(context));
	}
}
