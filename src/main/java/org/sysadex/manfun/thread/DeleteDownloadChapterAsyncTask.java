/*
 * Deletes downloaded chapter files on a background thread, then tells the download manage screen
 * through its Handler how many were deleted.
 */
package org.sysadex.manfun.thread;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

import org.sysadex.manfun.frame.DownloadManageFrame;
import org.sysadex.manfun.net.FlAsyncTask;
import org.sysadex.manfun.service.LocalManager;
import org.sysadex.manfun.tool.DownloadManagerHolder;

/**
 * 删除文件的方法
 */
@SuppressWarnings("deprecation")
public class DeleteDownloadChapterAsyncTask extends FlAsyncTask<Void, Void, Void> {

	private Integer deleteCount;
	private WeakReference<Handler> handlerReference;
	
	public DeleteDownloadChapterAsyncTask(Integer deleteCount, Handler handler) {
		
		this.deleteCount = deleteCount;
		this.handlerReference = new WeakReference<Handler>(handler);
	}
	
	@Override
	protected Void doInBackground(Void... params) {

		// This reads the shared list in DownloadManagerHolder, so that list must be filled before
		// the task runs; deleteCount comes from the constructor and is not derived from this list.
		LocalManager.deleteDownloadFiles(DownloadManagerHolder.bookAndChapterIdsToDelete);
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		
		Handler handler = handlerReference.get();
		// The handler is held weakly; if it has been collected, no message is sent.
		if (handler != null) {
			Message msg = new Message();
			msg.what = DownloadManageFrame.DELETE_DOWNLOAD_TASK;
			msg.obj = deleteCount;
			handler.sendMessage(msg);
		}
	}
}
