/*
 * Hosts one Frame at a time inside a ViewSwitcher under a tab bar, forwarding the activity's
 * lifecycle calls to whichever frame is current. translate replaces the current frame, creating
 * and resuming the new one before its view is added and slid into place. Pressing back while this
 * is the only activity of the front task opens a quit dialog that can send the app home, stop
 * downloads and kill the process, or cancel. When such a last activity is destroyed it also clears
 * the download list and releases the Wi-Fi lock.
 */
package org.sysadex.manfun.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ViewSwitcher;

import java.util.List;

import org.sysadex.core.debug.Logger;
import org.sysadex.core.frame.Frame;
import org.sysadex.core.frame.TabBar;
import org.sysadex.core.frame.TabBarItem;
import org.sysadex.manfun.R;
import org.sysadex.manfun.WifiLockService;
import org.sysadex.manfun.facade.AppFacade;
import org.sysadex.manfun.notification.DownloadNotification;
import org.sysadex.manfun.provider.DownloadServiceProvider;
import org.sysadex.manfun.service.DownLoadService;
import org.sysadex.manfun.storage.ManfunSharePreference;
import org.sysadex.manfun.tool.AnimationHelper;

public class FrameActivity extends Activity implements TabBar.TabBarListener {
	protected TabBar tabBar; 
	private Frame currFrame; 
	private ViewSwitcher bodyContainer; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView( R.layout.frame );
	    bodyContainer = (ViewSwitcher) findViewById( R.id.bodyContainer );
	    tabBar = (TabBar) findViewById( R.id.tabBar );
	    tabBar.setListener( this );
	    tabBar.install();
	    Logger.d("onCreate");
	}
	
	/**
	 * The casts require each tab bar child to be a LinearLayout whose first child is a TabBarItem.
	 * Only the item at index is selected; an index outside the range leaves every item deselected.
	 */
	protected void selectTab(int index) {
		for (int i = 0; i < tabBar.getChildCount(); i++) {
			LinearLayout linearLayout = (LinearLayout) tabBar.getChildAt(i);
			TabBarItem tabBarItem = (TabBarItem) linearLayout.getChildAt(0);
			if (i == index) {
				tabBarItem.setSelected(true);
			} else {
				tabBarItem.setSelected(false);
			}
		}
	}
	
	@Override
	public void onItemSelected(TabBarItem item) {
	}
	
	public boolean onContextItemSelected( MenuItem item ) {
		// Without a current frame the context menu event is reported as handled.
		return currFrame != null ? currFrame.onContextItemSelected(item) : true; 
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Logger.d("onStart");
	}
	
	@Override
	public void onRestart() {
		super.onRestart();
		if (currFrame != null) {
			currFrame.restart();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (currFrame != null) {
			currFrame.resume();
		}
	}	

	@Override
	public void onPause() {
		super.onPause();
		if (currFrame != null) {
			currFrame.pause();
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if (currFrame != null) {
			currFrame.stop();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (currFrame != null) {
			currFrame.destroy();
		}
		// Process-wide download state is cleaned up only when no other activity remains in the
		// front task.
		if (isLastActivity()) {
			AppFacade.getInstance().clearDownloadList();
			WifiLockService.releaseWifiLock();
		}
	}

    /**
     * 
     * get the frame by go to right or left
     * 
     * @param frame
     * @param slideRight
     */
    public void translate( Frame frame, boolean slideRight ){

        // The old frame is destroyed before the new one is created, so only one frame is live at a
        // time.
        if ( null != currFrame ) {

            currFrame.destroy();
        }

        currFrame = frame;

        currFrame.create( this );

        currFrame.resume();

        // A ViewSwitcher holds at most two children, so the child not on screen is removed before
        // the new view is added; adding a third would throw.
        if ( bodyContainer.getChildCount() == 2 ) {

            if ( bodyContainer.indexOfChild( bodyContainer.getCurrentView() ) == 0 )

                bodyContainer.removeViewAt(1);
            else

                bodyContainer.removeViewAt(0);

        }

        // The direction is set before the view is added and shown, since showNext plays the
        // switcher's current in and out animations.
        if( slideRight ){

            setSlideRightAnimation();
        }else{

            setSlideLeftAnimation();

        }

        //slide the next view to the current view
        bodyContainer.addView( currFrame.makeView() );
        // On the first call the switcher was empty, so the single new view is shown without
        // sliding.
        if ( bodyContainer.getChildCount() == 2 ) {
            bodyContainer.showNext();
        }
    }
    private void setSlideLeftAnimation(){

        AnimationHelper.setSlideLeftAnimation(bodyContainer, FrameActivity.this );

    }

    private void setSlideRightAnimation(){
        AnimationHelper.setSlideRightAnimation(bodyContainer, FrameActivity.this );
    }
    
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only a first, non-repeated back press in the last activity opens the dialog; preferences
        // are saved at once, before the user chooses.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0 && isLastActivity()) {
            showQuitConfirmDialog();
        	ManfunSharePreference.store(this);
        	// Handled here, so the activity stays under the dialog until the user chooses.
        	return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private boolean isLastActivity() {

        // Checks the front task from getRunningTasks: true only when it holds one activity whose
        // top is this runtime class, so a subclass compares by its own name.
        List<ActivityManager.RunningTaskInfo> taskList = ((ActivityManager)getSystemService(ACTIVITY_SERVICE)).getRunningTasks(10);

        final ActivityManager.RunningTaskInfo firstRunningTask = taskList.get(0);

        return firstRunningTask.numActivities == 1 && firstRunningTask.topActivity.getClassName().equals(this.getClass().getName());
    }

    private void showQuitConfirmDialog() {

        AlertDialog quitConfirmDialog = new AlertDialog.Builder(FrameActivity.this).create();
        
        // The run-in-background choice is offered only while a download task is running.
        if(DownLoadService.hasDownloadingTask()) {

            quitConfirmDialog.setMessage(getString(R.string.quit_with_download_task_msg));

            quitConfirmDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.quit_run_background), runInBackgroundListener);
            quitConfirmDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.quit_confirm), quitSystemListener);
            quitConfirmDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.quit_cancel), cancelQuitButtonListener);
        }
        else {

            quitConfirmDialog.setMessage(getString(R.string.quit_without_download_task_msg));

            quitConfirmDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.quit_confirm), quitSystemListener);
            quitConfirmDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.quit_cancel), cancelQuitButtonListener);
        }

        quitConfirmDialog.show();

    }

    DialogInterface.OnClickListener runInBackgroundListener = new DialogInterface.OnClickListener() {

        public void onClick(DialogInterface dialog, int which) {

            dialog.dismiss();
            runInBackground();
        }
    };

    DialogInterface.OnClickListener cancelQuitButtonListener = new DialogInterface.OnClickListener() {

        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    };

    DialogInterface.OnClickListener quitSystemListener = new DialogInterface.OnClickListener() {

        public void onClick(DialogInterface dialog, int which) {

            // The download service and its notification are stopped first, because killing the
            // process skips the normal lifecycle callbacks.
            dialog.dismiss();
            DownloadServiceProvider.stopService();
            DownloadNotification.cancel();
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    };

    private void runInBackground() {

        // Starting the home screen moves this task to the background without finishing the
        // activity.
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addCategory(Intent.CATEGORY_HOME);
        this.startActivity(i);
    }
    
}
