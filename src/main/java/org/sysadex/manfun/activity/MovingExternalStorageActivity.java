/*
 * Shows a spinner dialog while data moves to a new folder; hideMovingProgress closes it and then
 * calls afterDismissMovingDialog, an empty hook that subclasses override.
 */
package org.sysadex.manfun.activity;

import android.app.ProgressDialog;

public class MovingExternalStorageActivity extends BaseActivity {

	private ProgressDialog movingDialog;

	public void showMovingProgress() {
		movingDialog = new ProgressDialog(this);
		movingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		movingDialog.setMessage("正在将数据移至新目录");
		movingDialog.show();
	}

	public void hideMovingProgress() {
		if (movingDialog != null)
			movingDialog.dismiss();
		afterDismissMovingDialog();
	}

	public void afterDismissMovingDialog() {
	}
}
