/*
 * Shows an alert saying the SD card is not ready for downloading, with one neutral button that
 * closes it.
 */
package org.sysadex.manfun.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

import org.sysadex.manfun.R;

public class SdcardDialog {
	public static void showSdcardUnmounted(Context context) {
		AlertDialog downloadError = new AlertDialog.Builder(context).create();
		downloadError.setMessage(context.getString(R.string.sd_status_error_for_download));
		downloadError.setButton(Dialog.BUTTON_NEUTRAL, "确定", sdListener);
		downloadError.show();
	}

	/**
	 * A single static listener is shared by every dialog this class shows; it holds no state and
	 * dismisses whichever dialog it is called with.
	 */
	static OnClickListener sdListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
			dialog.dismiss();
		}
	};

}
