/*
 * Serialises every stored reading history into a JSON body by hand and posts it, with the session
 * cookie, to the history update URL. It then hands the raw server reply to the recent-read frame
 * if that frame is still alive.
 */
package org.sysadex.manfun.thread;

import java.lang.ref.WeakReference;
import java.util.List;

import org.sysadex.manfun.dao.sdcardrepo.HistoryRepoImpl;
import org.sysadex.manfun.domain.History;
import org.sysadex.manfun.frame.RecentReadFrame;
import org.sysadex.manfun.net.FlAsyncTask;
import org.sysadex.manfun.net.HttpHelper;
import org.sysadex.manfun.storage.ManfunSharePreference;
import org.sysadex.manfun.tool.RemoteUtil;

/**
 * 自动更新历史记录
 */
@SuppressWarnings("deprecation")
public class UpdateHistories extends FlAsyncTask<Void, Void, String> {

	private WeakReference<RecentReadFrame> reference;

	public UpdateHistories(RecentReadFrame recentReadFrame) {
		reference = new WeakReference<RecentReadFrame>(recentReadFrame);
	}

	@Override
	protected String doInBackground(Void... params) {

		HistoryRepoImpl historyStorage = new HistoryRepoImpl();
		List<History> histories = historyStorage.listHistories();

		StringBuilder jsonString = new StringBuilder();

		jsonString.append("{\"histories\":[");

		// The trailing comma is removed only when at least one history was written; an empty list
		// sends {"histories":[]}.
		if (histories.size() > 0) {

			for (History history : histories) {
				// Every field is written as a JSON string, including the page index, and each one
				// passes through escape.
				jsonString.append("{\"bi\":\"").append(escape(history.getBookId()))
						.append("\",");
				jsonString.append("\"bn\":\"").append(escape(history.getBookTitle()))
						.append("\",");
				jsonString.append("\"ci\":\"")
						.append(escape(history.getLastChapterId())).append("\",");
				jsonString.append("\"cn\":\"").append(escape(history.getLastChapter()))
						.append("\",");
				jsonString.append("\"pi\":\"")
						.append(escape(history.getLastPageId())).append("\",");
				jsonString.append("\"au\":\"")
						.append(escape(history.getBookAuthor())).append("\",");
				jsonString.append("\"pn\":\"")
						.append(escape(history.getLastPageIndex())).append("\"},");
			}
			jsonString.deleteCharAt(jsonString.length() - 1);
		}

		jsonString.append("]}");
		return HttpHelper.postDataWithCookie(
				RemoteUtil.UPDATE_HISTORIES_URL, ManfunSharePreference.jsessionId,
				jsonString.toString());

	}

	/**
	 * 转义JSON字符串中的反斜杠和引号
	 */
	private static String escape(Object value) {
		// Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
		// not doubled again: the input a"b\ becomes a\"b\\. A null value becomes the quoted text
		// null.
		return String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"");
	}

	@Override
	protected void onPostExecute(String result) {
		RecentReadFrame recent = reference.get();
		if (recent != null) {
			recent.updateHistoriesResult(result);
		}
	}
}
