/*
 * Wraps an alert about too many downloaded chapters, and the class acts as its own button
 * listener.
 */
package org.sysadex.manfun.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class TooManyDownloadDialog implements DialogInterface.OnClickListener {
	private AlertDialog dialog;

	/**
	 * Only builds the dialog; the caller must call show to display it.
	 */
	public TooManyDownloadDialog(Context context) {
		dialog = new AlertDialog.Builder(context).create();
		dialog.setTitle("下载章节过多");
		dialog.setMessage("下载漫画章节不能超过 50 章,请删除已阅读章节后再下载!");
		dialog.setButton(Dialog.BUTTON_NEUTRAL, "确定", this);
	}

	public void show() {
		dialog.show();
	}

	/**
	 * Dismisses the dialog passed in, which is the one built in the constructor.
	 */
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
