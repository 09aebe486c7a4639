/*
 * Runs one book-list request off the UI thread, reading only the first params element, and relays
 * the outcome to a Handler. If one of the two caught lookup failures occurs, a progress message
 * with its code is sent first, followed by a LOAD_BOOKS message with a null result. The LOAD_BOOKS
 * message is skipped if the task was cancelled.
 */
package org.sysadex.manfun.net;

import android.os.Handler;
import android.os.Message;

import org.sysadex.manfun.domain.BookCollection;
import org.sysadex.manfun.exception.NotFoundDataException;
import org.sysadex.manfun.exception.ParseFailtureException;
import org.sysadex.manfun.facade.AppFacade;
import org.sysadex.manfun.facade.ListBookParams;
import org.sysadex.manfun.frame.AbsListBooksFrame;

/**
 * Reports through the handler: arg1 = PROGRESS_UPDATE carries an error message code, arg1 =
 * LOAD_BOOKS carries the result (possibly null).
 */
public class BooksLoader extends FlAsyncTask<ListBookParams, Integer, BookCollection> {

	private Handler handler;

	public BooksLoader(Handler handler) {
		this.handler = handler;
	}

	@Override
	protected BookCollection doInBackground(ListBookParams... params) {

		BookCollection bc = null;
		try {
			bc = AppFacade.getInstance().listBooks(params[0]);

		} catch (NotFoundDataException tnfe) {
			publishProgress(tnfe.getMessageCode());
		} catch (ParseFailtureException e) {
			publishProgress(e.getMessageCode());
		}

		return bc;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		if (this.handler != null) {
			Message msg = new Message();
			msg.arg1 = AbsListBooksFrame.PROGRESS_UPDATE;
			// values[0] is the single message code passed to publishProgress in doInBackground.
			msg.obj = values[0];
			this.handler.sendMessage(msg);
		}
	}

	@Override
	protected void onPostExecute(BookCollection result) {
		// 如果任务已经取消,则不执行任何任务.
		if (!this.isCancelled()) {
			if (this.handler != null) {
				Message msg = new Message();
				msg.arg1 = AbsListBooksFrame.LOAD_BOOKS;
				msg.obj = result;
				this.handler.sendMessage(msg);
			}
		}
	}

}
