/*
 * Asks whether a chapter download should go on over the mobile network, with the current network
 * status from ManfunApplication placed in the message. The dialog is built and shown inside the
 * constructor. Choosing continue turns mobile-network downloading on, both in ENV and in Setting,
 * and then hands the book, chapter and view it was given back to the MobileNetDownload callback.
 * Cancel only dismisses the dialog.
 */
package org.sysadex.manfun.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.view.View;

import org.sysadex.manfun.ENV;
import org.sysadex.manfun.R;
import org.sysadex.manfun.application.ManfunApplication;
import org.sysadex.manfun.domain.BookDownloaded;
import org.sysadex.manfun.domain.ChapterDownloaded;
import org.sysadex.manfun.domain.Setting;

public class MobileNetworkDownloadDialog {
	/**
	 * Callback run when the user agrees to continue; it receives the same book, chapter and view
	 * that were passed to the constructor.
	 */
	public interface MobileNetDownload {
		public void mobileNetDownload(BookDownloaded book, ChapterDownloaded chapter, View view);
	}

	private MobileNetDownload mobileNetDownload;
	private AlertDialog dialog;
	private BookDownloaded book;
	private ChapterDownloaded chapter;
	private View view;

	public MobileNetworkDownloadDialog(Context context, MobileNetDownload mobileNetDownload, BookDownloaded book, ChapterDownloaded chapter, View view) {
		this.mobileNetDownload = mobileNetDownload;
		this.view = view;
		this.book = book;
		this.chapter = chapter;
		dialog = new AlertDialog.Builder(context).create();
		dialog.setTitle(context.getString(R.string.network_flow_title));
		dialog.setMessage(new StringBuilder(context.getString(R.string.network_flow_messge_pre)).append(ManfunApplication.getNetworkStatus())
				.append(context.getString(R.string.network_flow_messge_postfix)).toString());
		// The listener fields can be used here because field initializers run before the
		// constructor body, so neither is null at this point.
		dialog.setButton(Dialog.BUTTON_NEUTRAL, context.getString(R.string._continue), ensureListener);
		dialog.setButton(Dialog.BUTTON_NEGATIVE, context.getString(R.string.cancel), cancelListener);
		dialog.show();
	}

	/**
	 * Shows the same dialog again; the constructor has already shown it once.
	 */
	public void show() {
		dialog.show();
	}

	DialogInterface.OnClickListener ensureListener = new OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			// The flag is set in memory and also stored through Setting before the callback runs.
			ENV.downloadMobileNet = true;
			Setting.updateMobileNetDownload(true);
			mobileNetDownload.mobileNetDownload(book, chapter, view);
		}
	};

	DialogInterface.OnClickListener cancelListener = new OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	};
}
