/*
 * Lets the user pick a new download location on external storage, either by browsing folders or by
 * typing a path, and then starts moving the existing data there. Browsing starts at the intent's
 * "folder" extra, and the up button is disabled whenever the browsed folder equals the
 * "externalFolder" extra. currentFolder is the shared state: the browse, up and confirm actions
 * read or replace it, and the header text and list adapter are rebuilt from it each time it
 * changes. The confirm button and the typed-path dialog both end in changeManfunDownloadFolder,
 * which checks the target and the free space before showing a progress dialog and handing the move
 * to MoveFilesAsyncTask.
 */
package org.sysadex.manfun.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.StatFs;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.sysadex.manfun.ENV;
import org.sysadex.manfun.R;
import org.sysadex.manfun.dialog.ConfirmAlertDialog;
import org.sysadex.manfun.domain.Setting;
import org.sysadex.manfun.net.MoveFilesAsyncTask;
import org.sysadex.manfun.utils.FileUtils;

public class ExternalFolderActivity extends MovingExternalStorageActivity {

    private ListView folderList;

    /**
     * Folder being browsed; the confirm button appends "/manfun" to it to form the new download
     * folder and passes the folder itself as the parent.
     */
    private String currentFolder;

    //外部存储根目录
    private String externalFolder;

    private Button confirmButton;

    private Button enterPathButton;

    private Button upButton;

    private TextView currentFolderView;

    private ProgressDialog movingDialog;

    private FolderListAdapter folderListAdapter;

    OnClickListener confirmButtonListener = new OnClickListener() {

        public void onClick(View v) {
            String path = currentFolder + "/" + "manfun";
            changeManfunDownloadFolder(path, currentFolder);
        }
    };

    OnClickListener enterPathListener = new OnClickListener() {
        public void onClick(View v) {
            // A typed path skips the folder browser, so it can lie outside externalFolder. The
            // positive button only dismisses the dialog; the neutral button applies the path.
            AlertDialog dialog = new AlertDialog.Builder(ExternalFolderActivity.this).create();
            dialog.setTitle("输入漫饭存储目录");
            final EditText editText = new EditText(ExternalFolderActivity.this);
            dialog.setView(editText);

            dialog.setButton(AlertDialog.BUTTON_POSITIVE, "取消", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });

            dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "确定", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    String path = editText.getText().toString();
                    dialogInterface.dismiss();
                    File file = new File(path);
                    // The folder is created first because changeManfunDownloadFolder reads free
                    // space from it with StatFs; if mkdirs fails, the second exists check reports
                    // the failure instead of continuing.
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    if (file.exists()) {
                        changeManfunDownloadFolder(path + "/" + "manfun", path);
                    } else {
                        showMkdirFailedDialog(file);
                    }
                }
            });

            dialog.show();
        }
    };

    OnClickListener upButtonListener = new OnClickListener() {

        public void onClick(View view) {
            // Drops the last path segment, e.g. "/mnt/sdcard/a/b" becomes "/mnt/sdcard/a"; the
            // button is disabled at externalFolder, so it is not pressed from the root.
            int lastIndex = currentFolder.lastIndexOf("/");
            changeListFolder(currentFolder.substring(0, lastIndex));
        }
    };

    /**
     * Expects currentFolder to already hold the prefix of the text: its first
     * currentFolder.length() characters are drawn white and the rest, the "/manfun" suffix, gray.
     */
    private void updateFolderViewText(String currentFolderViewText) {
        SpannableString ss = new SpannableString(currentFolderViewText);
        ss.setSpan(new ForegroundColorSpan(Color.rgb(0x77, 0x77, 0x77)), currentFolder.length(),
                currentFolderViewText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(Color.WHITE), 0, currentFolder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        currentFolderView.setText(ss);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.external_folder);
        this.currentFolder = getIntent().getStringExtra("folder");
        this.externalFolder = getIntent().getStringExtra("externalFolder");

        folderList = (ListView) findViewById(R.id.folderList);
        confirmButton = (Button) findViewById(R.id.confirmButton);
        enterPathButton = (Button) findViewById(R.id.enterPathButton);
        upButton = (Button) findViewById(R.id.upButton);

        currentFolderView = (TextView) findViewById(R.id.currentFolderName);
        updateFolderViewText(currentFolder + "/" + "manfun");

        confirmButton.setOnClickListener(confirmButtonListener);
        enterPathButton.setOnClickListener(enterPathListener);
        upButton.setOnClickListener(upButtonListener);

        folderListAdapter = new FolderListAdapter(currentFolder);
        folderList.setAdapter(folderListAdapter);

        // When the starting folder is the storage root, going up is disabled from the start.
        upButton.setEnabled(!currentFolder.equals(externalFolder));
    }

    /**
     * path is the new download folder and currentFolderName its parent. Nothing happens when path
     * already equals the configured external path, and a parent whose path contains the configured
     * one, such as a folder inside the current data folder, is refused.
     */
    private void changeManfunDownloadFolder(String path, String currentFolderName) {
        if (!path.equals(Setting.getSetting().getExternalPath())) {
            if (currentFolderName.contains(Setting.getSetting().getExternalPath())) {
                ConfirmAlertDialog.showDialog(this, "无效目录", "确定");
            } else {
                // Free bytes are availableBlocks times blockSize, multiplied as longs so large
                // volumes do not overflow int; the move goes ahead only if free space is larger
                // than the data under ENV.EXTERNAL_DIR.
                StatFs stat = new StatFs(currentFolderName);
                long blockSize = stat.getBlockSize();
                long availableBlocks = stat.getAvailableBlocks();
                long size = availableBlocks * blockSize;
                long oldSize = FileUtils.getFileSize(new File(ENV.EXTERNAL_DIR));
                if (oldSize >= size) {
                    // The megabyte figure is truncated and then incremented, e.g. 5,500,000 bytes
                    // gives 5 + 1 = 6M, so it never understates the space needed.
                    ConfirmAlertDialog.showDialog(this, "目标目录存储空间不足,需转移数据为" + (oldSize / 1024 / 1024 + 1) + "M",
                            "确定");
                } else {
                    // The dialog is shown before the task starts; hideMovingProgress is what
                    // dismisses it.
                    showMovingProgress();
                    new MoveFilesAsyncTask(path, this).executeFl();
                }
            }
        }
    }

    private void showMkdirFailedDialog(File file) {
        ConfirmAlertDialog.showDialog(this, "无法创建目录:" + file.getAbsolutePath(), "确定");
    }

    /**
     * Returns only subdirectories, in the order listFiles gives them, without sorting.
     */
    private List<File> listFolders(String filePath) {
        File file = new File(filePath);
        File[] files = file.listFiles();
        List<File> fileList = new ArrayList<File>();
        // listFiles returns null for unreadable directories
        if (files == null) {
            return fileList;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                fileList.add(f);
            }
        }
        return fileList;
    }

    /**
     * Order matters: currentFolder is set before updateFolderViewText, which uses its length to
     * split the colours. A new adapter is built rather than refreshing the old one, because
     * FolderListAdapter reads its folder only in the constructor.
     */
    private void changeListFolder(String folderPath) {
        this.upButton.setEnabled(!folderPath.equals(externalFolder));
        this.currentFolder = folderPath;
        updateFolderViewText(folderPath + "/" + "manfun");
        folderListAdapter = new FolderListAdapter(folderPath);
        folderList.setAdapter(folderListAdapter);
    }

    /**
     * Lists the subdirectories of one folder, read once at construction; tapping a row browses
     * into that folder.
     */
    class FolderListAdapter extends BaseAdapter {

        private List<File> folders;
        private LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        public FolderListAdapter(String filePath) {
            this.folders = listFolders(filePath);
        }

        public int getCount() {
            return folders.size();
        }

        public Object getItem(int i) {
            return folders.get(i);
        }

        public long getItemId(int i) {
            return i;
        }

        /**
         * A fresh row is inflated on every call and convertView is not reused. The tag holds the
         * absolute File, whose toString is the absolute path passed to changeListFolder.
         */
        public View getView(int i, View view, ViewGroup viewGroup) {
            File file = (File) getItem(i);
            View folderView = layoutInflater.inflate(R.layout.folder_item, null);
            folderView.setTag(file.getAbsoluteFile());
            folderView.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    changeListFolder(view.getTag().toString());
                }
            });
            TextView folderName = (TextView) folderView.findViewById(R.id.folderName);
            folderName.setText(file.getName());
            return folderView;
        }
    }

    @Override
    public void showMovingProgress() {
        movingDialog = new ProgressDialog(this);
        movingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        movingDialog.setMessage("正在将数据移至新目录");
        movingDialog.show();
    }

    @Override
    public void hideMovingProgress() {
        if (movingDialog != null) {
            movingDialog.dismiss();
        }
    }

}
