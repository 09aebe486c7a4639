/*
 * Persists reading history in the histories table through SqliteDataBaseProvider, one row per
 * bookId. store and saveOrUpdate both look the book up first, then insert a new row with a created
 * time or update the existing row in place. Listing orders rows by modified, newest first. Chapter
 * updates touch only their named columns, and updateNewestchapter also moves the row's modified
 * time.
 */
package org.sysadex.manfun.dao.sdcardrepo;

import android.content.ContentValues;
import android.database.Cursor;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

import org.sysadex.core.debug.Logger;
import org.sysadex.manfun.dao.HistoryRepo;
import org.sysadex.manfun.domain.Book;
import org.sysadex.manfun.domain.BookAndNewestChapter;
import org.sysadex.manfun.domain.History;
import org.sysadex.manfun.provider.SqliteDataBaseProvider;

public class HistoryRepoImpl implements HistoryRepo {

	@Override
	public void store(Book book) {
		if(book!=null){
			try {
				ContentValues values = History.makeInsertOrUpdateValues(book);
				History history = findByBookId(book.getId());
				if(history==null){
					// Set here so insert keeps this time instead of adding its own default; the
					// update branch adds no created value.
					values.put("created", System.currentTimeMillis());
					insert(values);
				}else{
					update(values,"bookId=?", new String[]{book.getId()});
				}
			}catch (InvalidParameterException err){
				Logger.e(err);
			}
		}
	}

	@Override
	public List<History> listHistories() {
		List<History> histories = new ArrayList<History>();
		// Any query failure is logged and the rows read so far are returned, so callers get a
		// list, possibly empty, rather than an exception.
		try {
			Cursor cursor = SqliteDataBaseProvider.query("histories", null,
					null, null,
					null, null, "modified DESC");
			if (null !=cursor) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					do {
						histories.add(History.makeHistory(cursor));
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
		} catch (Exception e) {
			Logger.e(e);
		}
		return histories;
	}

	@Override
	public void removeAll() {
		SqliteDataBaseProvider.delete("histories");
	}

	@Override
	public History findByBookId(String id) {
		History history = null;
		Cursor cursor = SqliteDataBaseProvider.query("histories", null, "bookId=?",
				new String[] {id}, null, null, null);
		if (null != cursor) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				history = History.makeHistory(cursor);
			}
			cursor.close();
		}
		return history;
	}
	
	
	/**
	 * Copies the values, using an empty set when given null, and fills created and modified with
	 * one shared timestamp only where the caller left them out.
	 */
	private void insert(ContentValues initialValues) {
		ContentValues values;
		if (initialValues == null) {
			values = new ContentValues();
		} else {
			values = new ContentValues(initialValues);
		}
		Long now = System.currentTimeMillis();
		if(!values.containsKey("created")){
			values.put("created", now);
		}
		if(!values.containsKey("modified")){
			values.put("modified", now);
		}
		SqliteDataBaseProvider.insert("histories", values);
	}
	
	private void update(ContentValues values,String where,String[] whereArgs) {
		SqliteDataBaseProvider.update("histories", values, where, whereArgs);
	}
	@Override
	public void removeHistory(String id) {
		// The argument is matched against the bookId column.
		SqliteDataBaseProvider.delete("histories", "bookId=?",
				new String[]{id});
		
	}
	
	@Override
	public void updateNewestchapter(BookAndNewestChapter bookAndNewestChapter) {
		ContentValues values = new ContentValues();
		values.put("newestChapter", bookAndNewestChapter.getNewestChapter());
		// The fresh modified value makes this book sort first in listHistories.
		values.put("modified", History.nextModifiedDate());
		SqliteDataBaseProvider.update("histories", values, "bookId=?",
				new String[]{bookAndNewestChapter.getBookOid()});
	}
	
	@Override
	public void updateLastChapter(History history) {
		ContentValues values = new ContentValues();
		// Copies the record's newest chapter into lastNewestChapter; modified is left alone, so
		// the list order does not change.
		values.put("lastNewestChapter", history.getNewestChapter());
		SqliteDataBaseProvider.update("histories", values, "bookId=?",
				new String[]{history.getBookId()});
	}
	/**
	 * Not part of HistoryRepo. It runs the same insert-or-update flow as store but builds the
	 * values from a History, which must not be null because its bookId is read first.
	 */
	public void saveOrUpdate(History history){
		ContentValues values = makeInsertOrUpdateValuesByHistory(history);
		History storedHistory = findByBookId(history.getBookId());
		if(storedHistory==null){
			values.put("created", System.currentTimeMillis());
			insert(values);
		}else{
			update(values, "bookId=?", new String[]{history.getBookId()});
		}
	}
	
	/**
	 * The modified column comes from History.nextModifiedDate rather than from the record, and
	 * created is left to saveOrUpdate.
	 */
	private ContentValues makeInsertOrUpdateValuesByHistory(History history) {
		ContentValues values = new ContentValues();
		values.put("bookId", history.getBookId());
		values.put("bookTitle", history.getBookTitle());
		values.put("lastChapterId", history.getLastChapterId());
		values.put("lastChapter", history.getLastChapter());
		values.put("lastPageIndex", history.getLastPageIndex());
		values.put("lastPageId", history.getLastPageId());
		values.put("modified", History.nextModifiedDate());
		values.put("bookAuthor", history.getBookAuthor());
		return values;
	}
	
}
