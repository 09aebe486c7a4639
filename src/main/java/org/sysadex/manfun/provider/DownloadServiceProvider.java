/*
 * Starts and stops DownLoadService through a remembered context.
 */
package org.sysadex.manfun.provider;

import android.content.Context;
import android.content.Intent;

import org.sysadex.core.debug.Logger;
import org.sysadex.manfun.service.DownLoadService;

public class DownloadServiceProvider {

	private static Context mContext;
	
	public static void startService(Context context) {
		// Only the first call starts the service; mContext is never cleared, so later calls skip
		// this, even after stopService.
		if (mContext == null) {
			mContext = context;
			mContext.startService(new Intent(mContext, DownLoadService.class));
		}
	}
	
	public static void stopService() {
		try {
			if (mContext != null) {
				// Stops the service through the stored context; any exception is logged.
				mContext.stopService(new Intent(mContext, DownLoadService.class));
			}
		} catch (Exception e) {
			Logger.e(e);
		}
	}
	
}
