/*
 * Settings screen for mobile-network downloads, screen rotation and the data folder. The toggle
 * and radio listeners write each change both to ENV and to Setting. Tapping the folder row opens a
 * choice dialog when a second mount exists, or otherwise opens ExternalFolderActivity. Any folder
 * change calls showMovingProgress and then runs MoveFilesAsyncTask with this activity. The folder
 * label is refreshed in onResume and again in afterDismissMovingDialog.
 */
package org.sysadex.manfun.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;

import org.sysadex.manfun.ENV;
import org.sysadex.manfun.R;
import org.sysadex.manfun.dialog.ConfirmAlertDialog;
import org.sysadex.manfun.domain.Setting;
import org.sysadex.manfun.net.MoveFilesAsyncTask;
import org.sysadex.manfun.utils.Dev_MountInfo;
import org.sysadex.manfun.utils.FileUtils;

public class SettingActivity extends MovingExternalStorageActivity {

	private RadioButton radioAutoSwitch;
	private RadioButton radioVertical;
	private RadioButton radioHorizontal;
	private ToggleButton mobileNetDownloadOperation;
	private AlertDialog externalDialog;
	private TextView appFolder;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting);

		mobileNetDownloadOperation = (ToggleButton) findViewById(R.id.mobileNetDownloadOperation);
		// The listener is attached before setChecked. If the stored value differs from the
		// layout's initial state, this first setChecked calls it and writes the same value back
		// through Setting.
		mobileNetDownloadOperation
				.setOnCheckedChangeListener(mobileNetCheckChangeListener);
		mobileNetDownloadOperation.setChecked(ENV.downloadMobileNet);
		appFolder = (TextView) findViewById(R.id.appFolder);

		initScreenRotateRadio();
		initModifyAppFolder();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-reads the stored path on every resume, so the label is current when the user comes
		// back from ExternalFolderActivity.
		appFolder.setText(Setting.getSetting().getExternalPath());
	}

	private void initModifyAppFolder() {
		LinearLayout modifyAppFolder = (LinearLayout) findViewById(R.id.modifyAppFolder);
		modifyAppFolder.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String externalPath = Dev_MountInfo.getInstance()
						.getExternalPath();
				// The choice dialog opens only when a second mount is known and differs from
				// primary storage; with a null or identical path the folder browser opens at
				// primary storage.
				if (externalPath != null
						&& !externalPath.equals(Environment
								.getExternalStorageDirectory()
								.getAbsolutePath())) {
					showSelectExternalStorageDialog(Environment
							.getExternalStorageDirectory().getAbsolutePath(),
							externalPath);
				} else {
					Intent intent = new Intent();
					intent.setClass(SettingActivity.this,
							ExternalFolderActivity.class);
					intent.putExtra("externalFolder", Environment
							.getExternalStorageDirectory().getAbsolutePath());
					// Cuts the separator and "manfun" from the end of ENV.EXTERNAL_DIR:
					// "/mnt/sdcard/manfun" has length 18, so subSequence(0, 18 - 6 - 1 = 11) gives
					// "/mnt/sdcard". This assumes EXTERNAL_DIR ends in that folder name.
					intent.putExtra(
							"folder",
							ENV.EXTERNAL_DIR.subSequence(
									0,
									ENV.EXTERNAL_DIR.length()
											- "manfun".length()
											- 1));
					startActivity(intent);
				}
			}
		});
	}

	private void showSelectExternalStorageDialog(final String internalPath,
			final String externalPath) {
		externalDialog = new AlertDialog.Builder(this).create();
		externalDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "取消",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		
		LayoutInflater inflater=(LayoutInflater) getSystemService (Context.LAYOUT_INFLATER_SERVICE);  
		View view = inflater.inflate(R.layout.external_folder_select,
				null);
		TextView internalView = (TextView) view.findViewById(R.id.internal);
		TextView externalView = (TextView) view.findViewById(R.id.external);
		TextView enterPathView = (TextView) view.findViewById(R.id.enterPath);

		internalView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				System.out.println("click internal and path is:" + internalPath);
				externalDialog.dismiss();

				// A current path anywhere on the internal storage counts as already there and
				// nothing is moved; an external mount inside the internal path is not internal.
				String current = Setting.getSetting().getExternalPath();
				if (!isUnder(current, internalPath) || isUnder(current, externalPath)) {
					showMovingProgress();
					// The move target is the chosen root plus "manfun", the same folder name that
					// the path entry dialog appends.
					new MoveFilesAsyncTask(internalPath + File.separator
							+ "manfun",
							SettingActivity.this).executeFl();
				}

			}
		});
		externalView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				System.out.println("click external and path is:" + externalPath);
				externalDialog.dismiss();

				// Moves only when the current path text does not contain externalPath; with
				// external "/mnt/sdcard2", a current "/mnt/sdcard2/manfun" skips the move.
				if (!Setting.getSetting().getExternalPath()
						.contains(externalPath)) {
					showMovingProgress();
					new MoveFilesAsyncTask(externalPath + File.separator
							+ "manfun",
							SettingActivity.this).executeFl();
				}

			}
		});
		long internalAvailableSize = FileUtils.folderAvailableSize(internalPath);
		long externalAvailableSize = FileUtils.folderAvailableSize(externalPath);
		
		// Free bytes are shown in megabytes plus one, so 0 bytes shows 1M and exactly 5,242,880
		// bytes shows 6M.
		internalView.setText(internalView.getText()+"(剩余"+(internalAvailableSize/1024/1024+1)+"M)");
		externalView.setText(externalView.getText()+"(剩余"+(externalAvailableSize/1024/1024+1)+"M)");
		
		
		// Only one option is marked current; a path on an external mount inside the internal path
		// is external.
		String current = Setting.getSetting().getExternalPath();
		if(isUnder(current, internalPath) && !isUnder(current, externalPath)) {
			internalView.setText(internalView.getText()+"(当前)");
		} else if(isUnder(current, externalPath)) {
			externalView.setText(externalView.getText()+"(当前)");
		}
		
		enterPathView.setOnClickListener(enterPathListener);
		
		externalDialog.setView(view);
		externalDialog.show();

	}

	/**
	 * Whether path is root or lies below it, e.g. "/mnt/sdcard2/manfun" is not below "/mnt/sdcard".
	 */
	private static boolean isUnder(String path, String root) {
		// Appending the separator to both sides makes equal paths match: "/mnt/sdcard" gives
		// "/mnt/sdcard/", which starts with "/mnt/sdcard/".
		return (path + File.separator).startsWith(root + File.separator);
	}

	View.OnClickListener enterPathListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			externalDialog.dismiss();
			AlertDialog dialog = new AlertDialog.Builder(SettingActivity.this)
					.create();
			dialog.setTitle("输入漫饭存储目录");
			final EditText editText = new EditText(SettingActivity.this);
			dialog.setView(editText);

			dialog.setButton(DialogInterface.BUTTON_POSITIVE, "取消",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "确定",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String path = editText.getText().toString();
							dialog.dismiss();

							// mkdirs is tried only for a missing folder, and the second exists
							// check below decides between moving and the failure dialog.
							File file = new File(path);
							if (!file.exists()) {
								file.mkdirs();
							}
							if (file.exists()) {
								// The typed folder is the parent; the data moves into a "manfun"
								// folder inside it.
								changeManfunDownloadFolder(
										path + "/" + "manfun",
										path);
							} else {
								showMkdirFailedDialog(file);
							}
						}
					});
			dialog.show();
		}
	};

	/**
	 * path is the new data folder and currentFolderName is its parent, whose free space is
	 * checked. Nothing happens when path already equals the stored folder.
	 */
	private void changeManfunDownloadFolder(String path,
			String currentFolderName) {
		if (!path.equals(Setting.getSetting().getExternalPath())) {
			// A parent whose text contains the stored folder path is rejected as invalid before
			// any space check.
			if (currentFolderName.contains(Setting.getSetting()
					.getExternalPath())) {
				ConfirmAlertDialog.showDialog(this, "无效目录", "确定");
			} else {
				long availableSize = FileUtils
						.folderAvailableSize(currentFolderName);
				long oldSize = FileUtils.getFileSize(new File(ENV.EXTERNAL_DIR));
				// The move needs strictly more free space than the current data uses. With 300 MB
				// of data and exactly 300 MB free it is refused, and the message shows 300 + 1 =
				// 301M.
				if (oldSize >= availableSize) {
					ConfirmAlertDialog.showDialog(this, "目标目录存储空间不足,需转移数据为"
							+ ((oldSize / 1024 / 1024) + 1) + "M", "确定");
				} else {
					showMovingProgress();
					new MoveFilesAsyncTask(path, SettingActivity.this)
							.executeFl();
				}

			}
		}
	}

	private void showMkdirFailedDialog(File file) {
		ConfirmAlertDialog.showDialog(this,
				"无法创建目录:" + file.getAbsolutePath(), "确定");
	}

	private void initScreenRotateRadio() {
		radioAutoSwitch = (RadioButton) findViewById(R.id.radioAutoSwitch);
		radioVertical = (RadioButton) findViewById(R.id.radio1Vertical);
		radioHorizontal = (RadioButton) findViewById(R.id.radioHorizontal);

		// Each radio's tag holds its rotation value as a String; the radio whose tag equals
		// ENV.screenRotate starts checked.
		if (Integer.valueOf((String) radioAutoSwitch.getTag()) == ENV.screenRotate) {
			radioAutoSwitch.setChecked(true);
		}
		if (Integer.valueOf((String) radioVertical.getTag()) == ENV.screenRotate) {
			radioVertical.setChecked(true);
		}
		if (Integer.valueOf((String) radioHorizontal.getTag()) == ENV.screenRotate) {
			radioHorizontal.setChecked(true);
		}

		radioAutoSwitch.setOnClickListener(radioClickListener);
		radioVertical.setOnClickListener(radioClickListener);
		radioHorizontal.setOnClickListener(radioClickListener);
	}

	View.OnClickListener radioClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				// A tag that does not parse as an integer throws, and the empty catch leaves the
				// rotation unchanged.
				Integer tag = Integer.valueOf((String) v.getTag());
				// The value is written only when it differs, so tapping the radio that is already
				// checked stores nothing.
				if (tag.intValue() != ENV.screenRotate) {
					ENV.screenRotate = tag;
					Setting.updateScreenRotate(tag);
				}
			} catch (Exception e) {
			}
		}
	};

	CompoundButton.OnCheckedChangeListener mobileNetCheckChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			ENV.downloadMobileNet = isChecked;
			Setting.updateMobileNetDownload(isChecked);
		}
	};

	@Override
	public void afterDismissMovingDialog() {
		appFolder.setText(Setting.getSetting().getExternalPath());
	}
}
