/*
 * Fetches the newest chapter names for a set of books from the server on a background thread,
 * parses the JSON reply into BookAndNewestChapter entries, and saves each one into the history
 * repository. Back on the UI thread it asks the recent-read frame, if that frame still exists, to
 * reload its history list. The frame is held weakly, so a pending or finished task does not keep
 * it alive.
 */
package org.sysadex.manfun.thread;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.sysadex.core.Utils;
import org.sysadex.core.debug.Logger;
import org.sysadex.manfun.dao.sdcardrepo.HistoryRepoImpl;
import org.sysadex.manfun.domain.BookAndNewestChapter;
import org.sysadex.manfun.frame.RecentReadFrame;
import org.sysadex.manfun.net.FlAsyncTask;
import org.sysadex.manfun.net.HttpHelper;
import org.sysadex.manfun.tool.RemoteUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class CheckBookNewestChapter extends FlAsyncTask<String, Void, List<BookAndNewestChapter>> {

	private WeakReference<RecentReadFrame> reference;

	public CheckBookNewestChapter(RecentReadFrame recentRead) {
		reference = new WeakReference<RecentReadFrame>(recentRead);
	}
	
	@Override
	protected List<BookAndNewestChapter> doInBackground(String... params) {
		List<BookAndNewestChapter> result = new ArrayList<BookAndNewestChapter>();
		// params[0] is appended unchanged to the check URL, so execute must be given at least one
		// argument.
		String jsonResult = HttpHelper.get(RemoteUtil.CHECK_BOOK_AND_NEWEST_CHAPTER + params[0]);
		buildBookAndNewestChapters(jsonResult, result);
		HistoryRepoImpl historyStorage = new HistoryRepoImpl();
		// Entries are stored from the last one to the first; an empty or failed reply leaves the
		// list empty, and nothing is written.
		for (int i = result.size() - 1; i >= 0; i--) {
			historyStorage.updateNewestchapter(result.get(i));
		}
		return result;
	}

	@Override
	protected void onPostExecute(List<BookAndNewestChapter> result) {
		
		if (reference != null) {
			RecentReadFrame recent = reference.get();
			if (recent != null) {
				// The list is reloaded even when no entry was parsed.
				recent.listHistories();
			}
		}
	}
	
	private void buildBookAndNewestChapters(String json, List<BookAndNewestChapter> result) {
		
		try {
			if (!Utils.isEmpty(json)) {
				
				// A malformed reply or a missing field stops parsing at that entry, and the
				// entries already added stay in the list.
				JSONArray results = new JSONObject(json).getJSONArray("content");
				int len = results.length();
				for (int i = 0; i < len; i++) {
					JSONObject book = results.getJSONObject(i);
					result.add(new BookAndNewestChapter(book.getString("bookOid"), book.getString("newestChapterName")));
				}
			}
		} catch (JSONException e) {
			Logger.e(e);
		}
	}
}
