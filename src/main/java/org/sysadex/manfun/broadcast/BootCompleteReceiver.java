/*
 * Starts the new-chapter check service each time this receiver gets a broadcast, whatever the
 * intent holds.
 */
package org.sysadex.manfun.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.sysadex.manfun.service.CheckBookNewChapterService;

public class BootCompleteReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(context, CheckBookNewChapterService.class));
	}
}
