/*
 * Screen for managing downloaded and downloading comics: it lists books and chapters through the
 * adapter held in DownloadManagerHolder and lets the user delete, invert the selection, start all
 * or stop all. create inflates the layout, shows a progress dialog, starts the download service,
 * registers a progress receiver and runs LoadLocalBookTask. An INIT_DOWNLOAD_STATE message then
 * sets the start/stop button and closes the dialog. Listeners refresh the list by posting to
 * mHandler, and destroy clears pending deletions before releasing the receiver, dialog, shared
 * adapter and handler.
 */
package org.sysadex.manfun.frame;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.util.HashMap;

import org.sysadex.manfun.ENV;
import org.sysadex.manfun.R;
import org.sysadex.manfun.SdcardStatus;
import org.sysadex.manfun.activity.BrowsePagesActivity;
import org.sysadex.manfun.broadcast.DownloadProgressReceiver;
import org.sysadex.manfun.dialog.MobileNetworkDownloadDialog;
import org.sysadex.manfun.dialog.SdcardDialog;
import org.sysadex.manfun.domain.Book;
import org.sysadex.manfun.domain.BookDownloaded;
import org.sysadex.manfun.domain.ChapterDownloaded;
import org.sysadex.manfun.provider.DownloadServiceProvider;
import org.sysadex.manfun.service.DownLoadService;
import org.sysadex.manfun.thread.DeleteDownloadChapterAsyncTask;
import org.sysadex.manfun.thread.LoadLocalBookTask;
import org.sysadex.manfun.toast.ManfunToast;
import org.sysadex.manfun.tool.DownloadManagerHolder;

/**
 * 下载manage，用于管理已下载以及正在下载的漫画，并展示和控制下载过程。
 *
 */
public class DownloadManageFrame extends FrameBase implements  MobileNetworkDownloadDialog.MobileNetDownload{

	private Button deleteButton;
	private Button invertSelection;
	public Button removeAllChapters;
	private Button switchDowloadButton;
	private LinearLayout body;
	private boolean loaded = false;
	
	private DownloadProgressReceiver receiver;
	
	/**
	 * Values of Message.what handled by mHandler; the public ones can be sent from other classes.
	 */
	private static final int UPDATE_LIST_VIEW = 0;
	public static final int INIT_DOWNLOAD_STATE = 1;
	public static final int DELETE_DOWNLOAD_TASK = 3;
	
	public ListView listView;	
	
	public ProgressDialog progressDialog; 
	
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			//ui跟随数据变化
			case UPDATE_LIST_VIEW:
				// The shared adapter may be null before loading or after destroy, so the refresh
				// is skipped then.
				if (DownloadManagerHolder.booksDownloadedAdapter != null) {
					DownloadManagerHolder.booksDownloadedAdapter.notifyDataSetChanged();
				}
				break;
			// 初始化下载manager按钮状态
			case INIT_DOWNLOAD_STATE:
				// Dismissing here closes the dialog opened in create, after the button state has
				// been chosen.
				initDownloadState();
				progressDialog.dismiss();
				break;
			case DELETE_DOWNLOAD_TASK:
				// msg.obj must be an Integer holding the number of deleted chapters.
				showDeleteSuccessMessage((Integer)msg.obj);
				break;
			}
		}

		
	};
	
	
	View.OnClickListener removeAllChaptersClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			//进入选择模式，点确定的时候再删除所选的章节
			DownloadManagerHolder.bookAndChapterIdsToDelete = new HashMap<>();
			switchDowloadButton.setVisibility(View.GONE);
			removeAllChapters.setVisibility(View.GONE);
			deleteButton.setVisibility(View.VISIBLE);
			invertSelection.setVisibility(View.VISIBLE);
			updateListView();
		}
	};
	
	View.OnClickListener deleteButtonClickListener = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Returns how many checked chapters were deleted; the UI leaves selection mode
					// even when none were checked.
					int deleteCount = DownloadManagerHolder.deleteCheckedChapters();
					
					showProgressAndHideCheckBox();	
					// delete selected chapter
					if(deleteCount>0){

						// With zero deleted no task runs and no toast appears.
						new DeleteDownloadChapterAsyncTask(deleteCount,mHandler).executeFl();												
					}
				}

				// Restores normal mode: clears selections, shows the remove button, recomputes the
				// start/stop button and hides the selection buttons.
				private void showProgressAndHideCheckBox() {
					DownloadManagerHolder.clearChaptersSelected();					
					removeAllChapters.setVisibility(View.VISIBLE);	
					initDownloadState();// display switchDownloadButton
					deleteButton.setVisibility(View.GONE);
					invertSelection.setVisibility(View.GONE);
					updateListView();
				}
			};

			
			View.OnClickListener invertSelectionClickListener = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					DownloadManagerHolder.invertChaptersSelected();
					updateListView();
				}
			};
			
			
			@Override
			public void create(Context context) {				
				super.create(context);
				
				body = (LinearLayout)inflateLayout(R.layout.download_manage_activity);
				
				this.listView = (ListView) body.findViewById(R.id.bookDownloadedListView);
				removeAllChapters = (Button)body.findViewById(R.id.removeDownloadButton);
				deleteButton = (Button)body.findViewById(R.id.delete);
				invertSelection = (Button)body.findViewById(R.id.invertSelection);
				switchDowloadButton = (Button)body.findViewById(R.id.switchDowloadButton);
				
				removeAllChapters.setOnClickListener(removeAllChaptersClickListener);
				deleteButton.setOnClickListener(deleteButtonClickListener);
				invertSelection.setOnClickListener(invertSelectionClickListener);
				// Stays up until an INIT_DOWNLOAD_STATE message dismisses it.
				progressDialog = ProgressDialog.show(context, null, getString(R.string.loading_local_books));
				
				DownloadServiceProvider.startService(getContext());
				// destroyDependencies unregisters this receiver, so it must have been registered
				// here first.
				registReceiver();
				new LoadLocalBookTask(this).executeFl();		
				
				ManfunToast.showSdCardStatusErrorMessage(context);
	}
			
			private void registReceiver() {
				receiver = new DownloadProgressReceiver(this);
				IntentFilter filter = new IntentFilter();
				filter.addAction("org.sysadex.manfun.download.progress");
				getContext().registerReceiver(receiver, filter);
			}
			
			@Override
			public void destroy() {
				// Runs before destroyDependencies, so bookAndChapterIdsToDelete must be non-null by
				// then.
				DownloadManagerHolder.bookAndChapterIdsToDelete.clear();
				destroyDependencies();
			}
			
			
			private void destroyDependencies(){
				// Any exception, such as one from unregistering, is logged and skips the resets
				// after it.
				try {
					getContext().unregisterReceiver(receiver);
					receiver = null;

					progressDialog =null;
	
					// With the shared adapter null, UPDATE_LIST_VIEW does nothing; with mHandler
					// null, updateListView must not be called after destroy.
					DownloadManagerHolder.booksDownloadedAdapter = null;
					mHandler = null;
					
					loaded = false;
				
				}catch (Exception e) {
					Log.e(getClass().getSimpleName(), e.getMessage(), e);
				}
			}
			
			@Override
			public View makeView() {			
				return body;
			}
			
			/**
			 * The Book passed on holds only id, title and author; the extras are keyed book,
			 * chapterId and download.
			 */
			public View.OnClickListener localReadListener(final BookDownloaded book ,final ChapterDownloaded chapter) {
				return new View.OnClickListener() {
					@Override
					public void onClick(View v) {			
						// open the downloaded chapter for local reading
						Intent intent = new Intent();
						intent.setClass(getContext(), BrowsePagesActivity.class);
	
						Book watchBook = new Book();
						watchBook.setId(book.getBookId());
						watchBook.setTitle(book.getBookName());
						watchBook.setAuthor(book.getAuthor());
	
						intent.putExtra("book", watchBook);
						intent.putExtra("chapterId", chapter.getChapterId());
						intent.putExtra("download", true);
						startActivity(intent);
					}
				};
			}


			public Handler getmHandler() {
				return mHandler;
			}
			
			/**
			 * Every refresh goes through the handler, so the adapter update runs on the handler's
			 * thread whichever listener asks.
			 */
			public void updateListView(){
				mHandler.sendEmptyMessage(UPDATE_LIST_VIEW);
			}
			
			private void showDeleteSuccessMessage(int deleteCount){
				String showMessage = getString(R.string.delete_task_prefix) + deleteCount + getString(R.string.task_suffix);
				Toast.makeText(getContext(), showMessage, Toast.LENGTH_SHORT).show();
			}


			public boolean isLoaded() {
				return loaded;
			}
			
			public void setLoaded(boolean loaded) {
				this.loaded = loaded;
			}
			/**
			 * Chooses one of three states: all completed hides the button and removes its
			 * listener, a running task makes it Stop All, otherwise it offers Download All.
			 */
			public void initDownloadState() {
				if(DownloadManagerHolder.isAllCompleted()){
					switchDowloadButton.setVisibility(View.GONE);
					switchDowloadButton.setOnClickListener(null);
				}else if(DownLoadService.hasDownloadingTask()){
					switchDowloadButton.setText(R.string.stopAll);
					switchDowloadButton.setVisibility(View.VISIBLE);
					switchDowloadButton.setOnClickListener(stopAllButtonClickListener);
				}else{
					switchDowloadButton.setText(getString(R.string.downloadAll));
					switchDowloadButton.setVisibility(View.VISIBLE);
					switchDowloadButton.setOnClickListener(downloadAllButtonClickListener);
				}
			}
			
			View.OnClickListener downloadAllButtonClickListener =  new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Needs a mounted SD card and no system cache in use; otherwise only the
					// unmounted dialog appears.
					if(!SdcardStatus.isMounted() || ENV.isSystemCache()){
						SdcardDialog.showSdcardUnmounted(getContext());
					}else{
						if(ENV.isMobileNetCanNotDownloadImage()){
							// On mobile data the dialog asks first and calls back
							// mobileNetDownload, which starts every task.
							new MobileNetworkDownloadDialog(getContext(), DownloadManageFrame.this, null, null, null).show();
						}else{
							startDownloadAll();
						}
					}
					
					
				}
			};	
			
			View.OnClickListener stopAllButtonClickListener =  new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The button state is recomputed first, and the list is refreshed only when
					// the stopped count is above zero.
					int stopAmount = DownloadManagerHolder.stopAll();	
					initDownloadState();
					String stopMessage ;
					if(stopAmount == 0){
						stopMessage = getString(R.string.no_stop_available_task);
					}else{
						updateListView();
						stopMessage = getString(R.string.stop_task_prefix) + stopAmount + getString(R.string.task_suffix);
						
					}		
					Toast.makeText(getContext(), stopMessage, Toast.LENGTH_SHORT).show();
				}
			};	
			
			/**
			 * E.g. three tasks started shows the start prefix, 3 and the task suffix; zero shows
			 * the no-task message without a refresh.
			 */
			private void startDownloadAll(){
				int startAmount = DownloadManagerHolder.downloadAll();	
				initDownloadState();
				String hint ;
				if(startAmount == 0){
					hint = getString(R.string.no_start_available_task);
				}else{
					updateListView();
					hint = getString(R.string.start_task_prefix) + startAmount + getString(R.string.task_suffix);
					
				}
				
				Toast.makeText(getContext(), hint, Toast.LENGTH_SHORT).show();
			}
			
			/**
			 * The book, chapter and view arguments are ignored; confirming runs the same start-all
			 * path as the button.
			 */
			@Override
			public void mobileNetDownload(BookDownloaded book,
					ChapterDownloaded chapter, View v) {
				startDownloadAll();				
			}
}
