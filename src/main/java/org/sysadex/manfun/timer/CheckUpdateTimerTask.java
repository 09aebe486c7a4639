/*
 * Periodically reads the reading histories and asks the server for the newest chapter of every
 * book in them. For each book whose stored newest chapter differs, it saves the new value and
 * shows a status bar notification. run sets the shared fields histories and historyStorage, which
 * updateBooksNewestChapter relies on, so that method only works after run has loaded them.
 */
package org.sysadex.manfun.timer;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

import org.sysadex.core.Utils;
import org.sysadex.core.debug.Logger;
import org.sysadex.manfun.dao.sdcardrepo.HistoryRepoImpl;
import org.sysadex.manfun.domain.BookAndNewestChapter;
import org.sysadex.manfun.domain.History;
import org.sysadex.manfun.net.HttpHelper;
import org.sysadex.manfun.notification.UpdateNotification;
import org.sysadex.manfun.tool.RemoteUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 阅读记录中检查书籍最新章节
 */
public class CheckUpdateTimerTask extends TimerTask {

	private Context context;
	private HistoryRepoImpl historyStorage;
	private List<History> histories;
	
	public CheckUpdateTimerTask (Context context) {
		this.context = context;
	}

	@Override
	public void run() {

		// Any exception, including a network or storage failure, is swallowed here so that the
		// Timer thread is not killed by it.
		try {
			historyStorage = new HistoryRepoImpl();
			this.histories = historyStorage.listHistories();
			
			if (histories != null && !histories.isEmpty()) {
				// Book ids are joined with commas and the final comma is cut off when the URL is
				// built, which needs at least one id, as the check above ensures: ids 1 and 2 give
				// "1,2," and then "1,2".
				String bookOids = "";
				for (History history : histories) {
					bookOids += history.getBookId() + ",";
				}
				List<BookAndNewestChapter> result = new ArrayList<BookAndNewestChapter>();
				String jsonResult = HttpHelper.get(RemoteUtil.CHECK_BOOK_AND_NEWEST_CHAPTER + bookOids.substring(0, bookOids.length() - 1));
				
				buildBookAndNewestChapters(jsonResult, result);
				
				updateBooksNewestChapter(result);
			}
		} catch (Exception e) {
		} 
	}
	
	private void buildBookAndNewestChapters(String json, List<BookAndNewestChapter> result) {
		
		try {
			if (!Utils.isEmpty(json)) {
				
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
	
	public void updateBooksNewestChapter(List<BookAndNewestChapter> result) {
		if (this.histories != null) {
			for (int i = result.size() - 1; i >= 0; i--) {
				BookAndNewestChapter bookAndNewestChapter = result.get(i);
				for (History history : histories) {
					// Histories with no newest chapter recorded yet are never updated or notified;
					// a book id that appears in several histories has each matching history
					// checked.
					if (bookAndNewestChapter.getBookOid().equals(history.getBookId()) && history.getNewestChapter() != null) {
						if (!(history.getNewestChapter().equals(bookAndNewestChapter.getNewestChapter()))) {
							historyStorage.updateNewestchapter(bookAndNewestChapter);
							// The in-memory value is updated too, so a later duplicate entry for
							// the same book in the reply does not notify twice.
							history.setNewestChapter(bookAndNewestChapter.getNewestChapter());
							//更新状态栏提示用户通知
							UpdateNotification.showNotification(context, history);
						}
					}
				}
			}
		}
	}
}
