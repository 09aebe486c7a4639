/*
 * Persists download messages in the DOWNLOAD_MESSAGE table through SqliteDataBaseProvider, using
 * one lazily created shared instance. Each row is keyed by chapter id. store looks the chapter up
 * first, then updates the match or inserts a new row. Full listings come back newest modification
 * first, and per-book listings come back highest chapter index first. Each query closes its cursor
 * before returning.
 */
package org.sysadex.manfun.dao.sdcardrepo;

import android.content.ContentValues;
import android.database.Cursor;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

import org.sysadex.core.debug.Logger;
import org.sysadex.manfun.dao.DownloadMessageRepo;
import org.sysadex.manfun.domain.DownloadMessage;
import org.sysadex.manfun.provider.SqliteDataBaseProvider;

public class DownloadMessageRepoImpl implements DownloadMessageRepo {

/**
 * Created on the first getInstance call; the private constructor sends all other code through that
 * method.
 */
private static DownloadMessageRepoImpl downloadMessageRepoImpl;
	
	private DownloadMessageRepoImpl(){}
	
	public static DownloadMessageRepoImpl getInstance(){
		if(downloadMessageRepoImpl==null){
			downloadMessageRepoImpl = new DownloadMessageRepoImpl();
		}
		return downloadMessageRepoImpl;
	}

	@Override
	public void store(DownloadMessage downloadMessage) {
		try {
			downloadMessage.setModifyDate(System.currentTimeMillis());
			ContentValues values = DownloadMessage.makeInsertOrUpdateValues(downloadMessage);
			DownloadMessage newDownloadMessage = findByChapterId(downloadMessage.getChapterId());
			if(newDownloadMessage==null){
				insert(values);
			}else{
				SqliteDataBaseProvider.update("DOWNLOAD_MESSAGE", values, "CHAPTER_ID=?", new String[]{newDownloadMessage.getChapterId()});
			}
		}catch (InvalidParameterException err){
			Logger.e(err);
		}
	}
	

	/**
	 * Copies the given values, or uses an empty set when given null, before inserting the row.
	 */
	private void insert(ContentValues initialValues) {
		ContentValues values;
		if (initialValues == null) {
			values = new ContentValues();
		} else {
			values = new ContentValues(initialValues);
		}
		SqliteDataBaseProvider.insert("DOWNLOAD_MESSAGE", values);
	}

	/**
	 * Returns the first row whose CHAPTER_ID matches, or null when none does or the query gives no
	 * cursor.
	 */
	private DownloadMessage findByChapterId(String id) {
		DownloadMessage message = null;
		Cursor cursor = SqliteDataBaseProvider.query("DOWNLOAD_MESSAGE", null, "CHAPTER_ID=?",
				new String[] {id}, null, null, null);
		if (null != cursor) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				message = DownloadMessage.makeDownloadMessage(cursor);
			}
			cursor.close();
		}
		return message;
	}

	@Override
	public List<DownloadMessage> listDownloadMessages() {
		List<DownloadMessage> message = new ArrayList<DownloadMessage>();
		Cursor cursor = SqliteDataBaseProvider.query("DOWNLOAD_MESSAGE", null, null, null, null, null,
				"MODIFY_DATE desc");
		if (null !=cursor) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				// The count check ensures a first row exists before the do-while reads it.
				do {
					message.add(DownloadMessage.makeDownloadMessage(cursor));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return message;
	}
	
	@Override
	public List<DownloadMessage> listDownloadMessagesByBookId(String bookId) {
		List<DownloadMessage> message = new ArrayList<DownloadMessage>();
		Cursor cursor = SqliteDataBaseProvider.query("DOWNLOAD_MESSAGE", null, "BOOK_ID=?",
				new String[]{bookId}, null, null,
				"CHAPTER_INDEX desc");
		if (null !=cursor) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					message.add(DownloadMessage.makeDownloadMessage(cursor));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return message;
	}
	
	
	@Override
	public void remove(String chapterId) {
		SqliteDataBaseProvider.delete("DOWNLOAD_MESSAGE", "CHAPTER_ID=?", new String[]{chapterId});
	}
	
	@Override
	public long getDownloadedChaptersSize(){
		// Counts rows while fetching only CHAPTER_ID; gives 0 when the query returns no cursor.
		int chaptersSize = 0;
		Cursor cursor = SqliteDataBaseProvider.query("DOWNLOAD_MESSAGE", new String[]{"CHAPTER_ID"}, null, null, null, null, null);
		if (null !=cursor) {
			chaptersSize = cursor.getCount();
			cursor.close();
		}
		return chaptersSize;
	}
}
