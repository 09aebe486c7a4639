/*
 * Shows a one-button alert built on the spot; tapping the button closes it through a listener made
 * by dismissDialog.
 */
package org.sysadex.manfun.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

public class ConfirmAlertDialog {
	public static void showDialog(Context context, String title, String message) {
		AlertDialog confirm = new AlertDialog.Builder(context).create();
		confirm.setTitle(title);
		// The message argument becomes the neutral button's label, and no body text is set on the
		// dialog.
		confirm.setButton(Dialog.BUTTON_NEUTRAL, message, dismissDialog());
		confirm.show();
	}

	/**
	 * Builds a new listener on each call, which dismisses whichever dialog reports the click.
	 */
	private static OnClickListener dismissDialog() {
		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
		};
	}
}
