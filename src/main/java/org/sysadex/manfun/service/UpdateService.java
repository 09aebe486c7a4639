/*
 * Checks a remote version record against the installed version code and guides the user through
 * updating. toCheckUpdate must run first: it creates the Handler, optionally shows a "checking"
 * dialog, then starts PreloadAsyncTask. That task fills updateVersion, versionName and releaseInfo
 * in the background and posts NEWEST or UPDATE to the Handler. The Handler then shows an
 * up-to-date notice or a three-button update dialog. Choosing the direct download passes the same
 * Handler to LatestVersionDownloader, and START_DOWNLOAD, DOWNLOADING and DOWNLOAD_COMPLETE
 * messages drive a progress dialog and finally the package installer.
 */
package org.sysadex.manfun.service;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

import org.sysadex.core.debug.Logger;
import org.sysadex.manfun.ENV;
import org.sysadex.manfun.R;
import org.sysadex.manfun.dialog.ConfirmAlertDialog;
import org.sysadex.manfun.net.FlAsyncTask;
import org.sysadex.manfun.net.LatestVersionDownloader;
import org.sysadex.manfun.net.NewVersionUpdate;
import org.sysadex.manfun.storage.CacheManager;
import org.sysadex.manfun.tool.RemoteUtil;
import org.json.JSONObject;

public class UpdateService {
    /**
     * Public message codes so that download code can report to this Handler; CacheManager posts
     * DOWNLOADING with the cumulative byte count in arg1.
     */
    public static final int START_DOWNLOAD = 2;
    public static final int DOWNLOADING = 3;
    public static final int DOWNLOAD_COMPLETE = 4;
    
    /**
     * Private codes returned by PreloadAsyncTask and sent as the message's what; they are distinct
     * from the public codes 2 to 4.
     */
    private static final int NEWEST = 0;
    private static final int UPDATE = 1;
    
    /**
     * Appended to sizes after integer division by 1000.
     */
    private static final String UNIT_SUFFIX ="k";
    
    private Context context;
    private Handler mHandler;
    
    /**
     * Written on the background thread and read later by the Handler; left at 0 when the fetch
     * fails, which yields NEWEST because getCurrentVersion is never negative.
     */
    private int updateVersion = 0;
    private String versionName = "";
    private String releaseInfo = "";
    
    /**
     * Total download size taken from arg1 of START_DOWNLOAD; it becomes the progress bar maximum
     * and the denominator of the text.
     */
    private int totalsize = 0;
    
    private AlertDialog progressBarDialog;
    private AlertDialog dialog;
    private TextView progressPersent;
    private ProgressBar progressBar;
    
    /**
     * Controls the checking dialog and the "already newest" notice; the update dialog is shown
     * whether or not it is set.
     */
    private boolean showCheckDialog = false;
    
    public UpdateService(Context context, boolean notify) {
        this.context = context;
        showCheckDialog = notify;
    }
    
    /**
     * The Handler must exist before the task posts to it, and the checking dialog must exist
     * before onPostExecute tries to dismiss it.
     */
    public void toCheckUpdate() {
        initHandler();
        checkUpdateDialog();
        new PreloadAsyncTask().executeFl();
    }
    
    private void initHandler() {
        // The no-argument Handler binds to the calling thread's Looper, so toCheckUpdate has to be
        // called on a thread that has one, such as the main thread.
        mHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case NEWEST:
                        if(showCheckDialog){
                            ConfirmAlertDialog.showDialog(context,
                                    context.getString(R.string.already_newest_version),
                                    context.getString(R.string.confirm));
                        }
                        break;
                    case UPDATE:
                        showUpdateDialog();
                        break;
                    case START_DOWNLOAD:
                        totalsize = msg.arg1;
                        startShowDownloadProgress();
                        break;
                    case DOWNLOADING:
                        updateDownloadProgress(msg.arg1);
                        break;
                    case DOWNLOAD_COMPLETE:
                        // No progress dialog exists when the download failed before it started.
                        if (progressBarDialog != null) {
                            progressBarDialog.dismiss();
                        }
                        // obj carries the download's success flag as a Boolean; this case then
                        // falls into default, which only breaks.
                        if ((Boolean) msg.obj) {
                            setupNewVersion();
                        } else {
                            ConfirmAlertDialog.showDialog(context,
                                    context.getString(R.string.update_failed),
                                    context.getString(R.string.confirm));
                        }
                    default:
                        break;
                }
            }
        };
    }
    
    /**
     * Builds a fresh progress dialog each time; for example, totalsize 2,345,678 gives the
     * starting text "0/2345k".
     */
    private void startShowDownloadProgress() {
        
        progressBarDialog = new AlertDialog.Builder(context).create();
        
        progressBarDialog.setTitle(context.getString(R.string.downloading));
        
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.update_progress, null);
        
        progressPersent = (TextView) v.findViewById(R.id.progressPersent);
        progressBar = (ProgressBar) v.findViewById(R.id.updateProgressBar);
        progressBar.setMax(totalsize);
        progressBar.setProgress(0);
        progressPersent.setText("0/" + (totalsize/1000) + UNIT_SUFFIX);
        progressBarDialog.setView(v);
        progressBarDialog.show();
    }
    
    private void updateDownloadProgress(int progress) {
        // Skips updates once the progress dialog has been dismissed or if its views were not
        // found. For example, 1,500,000 of 2,345,678 bytes reads "1500/2345k".
        if(progressBarDialog.isShowing() && progressBar != null && progressPersent != null){
            progressBar.setProgress(progress);
            progressPersent.setText(progress/1000 + "/" + totalsize/1000 + UNIT_SUFFIX);
        }
    }
    
    private DialogInterface.OnClickListener dismissDialog() {
        return new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };
    }
    
    /**
     * The message is the update_message text, then versionName, a newline and releaseInfo. The
     * positive button only cancels, the neutral one downloads directly, and the negative one opens
     * the market.
     */
    private void showUpdateDialog() {
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.setTitle(context.getString(R.string.find_new_version));
        dialog.setMessage(new StringBuilder(context.getString(R.string.update_message)).append(versionName).append("\n").append(releaseInfo).toString());
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.quit_cancel),dismissDialog());
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, context.getString(R.string.gov_update),govUpdateListener);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.market_update), marketUpdateListener);
        dialog.show();
    }
   
    private void checkUpdateDialog() {
        if(showCheckDialog){
            dialog = new AlertDialog.Builder(context).create();
            dialog.setTitle(context.getString(R.string.check_update));
    
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.check_update, null);
            dialog.setView(v);
            dialog.show(); 
        }
    }
    
    private void dismissCheckUpdateDialog() {
        if(showCheckDialog && (dialog != null)){
            dialog.dismiss();
        }
    }
    
    /**
     * Returns 0 when the package lookup fails, so any positive remote version then counts as
     * newer.
     */
    private int getCurrentVersion() {
        int currentVersion = 0;
        PackageManager manager = context.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(context.getPackageName(), 0);

            if (info != null) {
                currentVersion = info.versionCode;
            }
        } catch (NameNotFoundException e) {
            Logger.e(e);
        }
        return currentVersion;
    }
    
    /**
     * Reads mHandler when clicked rather than when this field is created, so toCheckUpdate has
     * already set it.
     */
    DialogInterface.OnClickListener govUpdateListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            new LatestVersionDownloader(mHandler).executeFl(RemoteUtil.LAST_UPDATE_URL);
        }
    };
        
    DialogInterface.OnClickListener marketUpdateListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            // Searches the market app for this package's own name.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:" + context.getPackageName()));
            context.startActivity(intent);
        }
    };
    
    private void setupNewVersion() {
        // ENV.MANFUN_DIR + "/manfun" + ".apk" is the name CacheManager.storeApkFile's ".apk.temp"
        // file takes after ".temp" is stripped.
        Uri uri = Uri.fromFile(new File(ENV.MANFUN_DIR + CacheManager.FILENAME + CacheManager.APK));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        context.startActivity(intent);
    }
    
    class PreloadAsyncTask extends FlAsyncTask<Void, String, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            // Expects the keys "version", "versionName" and "releaseInfo". An exception keeps the
            // values read before it, so a record missing "versionName" still offers the update
            // with an empty name.
            JSONObject  jo = NewVersionUpdate.getUpdateVersion();
            if(jo != null){
                try {
                    updateVersion = jo.getInt("version");
                    versionName = jo.getString("versionName");
                    releaseInfo = jo.getString("releaseInfo");
                }catch (Exception e) {
                }
            }

            // A cancelled task always reports NEWEST. Otherwise an installed code of 10 against a
            // remote 11 gives UPDATE.
            if (!isCancelled() && getCurrentVersion() < updateVersion) {
                return UPDATE;
            } else {
                return NEWEST;
            }
        }

        /**
         * Runs on the UI thread, so dismissing the checking dialog and posting the result happen
         * there; a cancelled result is dropped after the dialog closes.
         */
        protected void onPostExecute(Integer result) {
            dismissCheckUpdateDialog();
            if (!isCancelled() && mHandler != null) {
                mHandler.sendEmptyMessage(result);
            }
        }
    }
}
