/*
 * Storage contract for reading history, kept as one record per book id, with lookup, deletion and
 * chapter-field updates.
 */
package org.sysadex.manfun.dao;

import java.util.List;

import org.sysadex.manfun.domain.Book;
import org.sysadex.manfun.domain.BookAndNewestChapter;
import org.sysadex.manfun.domain.History;

public interface HistoryRepo {

	void store(Book book);

	List<History> listHistories();

	void removeAll();

	History findByBookId(String id);
	
	void removeHistory(String historyId);

	void updateNewestchapter(BookAndNewestChapter bookAndNewestChapter);

	void updateLastChapter(History history);
}
