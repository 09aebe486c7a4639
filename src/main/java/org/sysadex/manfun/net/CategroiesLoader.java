package org.sysadex.manfun.net;

import java.lang.ref.WeakReference;
import java.util.List;

import org.sysadex.manfun.domain.GenreAndCategorys;
import org.sysadex.manfun.exception.ParseFailtureException;
import org.sysadex.manfun.facade.AppFacade;
import org.sysadex.manfun.frame.ListBooksFrame;

public class CategroiesLoader extends FlAsyncTask<Void, Void, List<GenreAndCategorys>> {

	/**
	 * Held weakly so a pending load does not keep the frame alive; a collected frame just gets no
	 * callback.
	 */
	private WeakReference<ListBooksFrame> listBooksFrameReference ;
	
	public CategroiesLoader(ListBooksFrame listBooksFrame) {
		listBooksFrameReference = new WeakReference<ListBooksFrame>(listBooksFrame);
	}

	@Override
	protected List<GenreAndCategorys> doInBackground(Void... params) {
		List<GenreAndCategorys> gacs = null ;
		try {
			gacs = AppFacade.getInstance().listGenreAndCategorys();

		} catch (ParseFailtureException e) {
			if (listBooksFrameReference != null) {
				ListBooksFrame listBooksFrame = listBooksFrameReference.get() ;
				if (listBooksFrame != null) {
					// This runs on the background thread, not the UI thread; afterwards gacs stays
					// null and displayCategorys receives null.
					listBooksFrame.showParseErrorMessage();
				}
			}
		}

		return gacs ;
	}

	/**
	 * Runs on the UI thread after {@link #doInBackground}. The specified result is the value returned by
	 * {@link #doInBackground}.
	 * 
	 * @param result
	 *            The result of the operation computed by {@link #doInBackground}.
	 * 
	 * @see #onPreExecute
	 * @see #doInBackground
	 * @see #onCancelled(Object)
	 */
	@Override
	protected void onPostExecute(List<GenreAndCategorys> result) {
		if (listBooksFrameReference != null) {
			ListBooksFrame listBooksFrame = listBooksFrameReference.get() ;
			if (listBooksFrame != null) {
				listBooksFrame.displayCategorys(result);
			}
		}
	}

}
