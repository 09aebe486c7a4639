/*
 * Row model for the DOWNLOAD_MESSAGE table, whose column names are the string constants here. Two
 * static helpers convert between an instance and database form. makeInsertOrUpdateValues turns an
 * instance into ContentValues for an insert or update, and makeDownloadMessage reads the cursor's
 * current row back into a new instance. Each row stores one chapter of one book, with the book and
 * chapter names, the author, a download count, a pages count, a modify time and the chapter index.
 */
package org.sysadex.manfun.domain;

import android.content.ContentValues;
import android.database.Cursor;

import java.security.InvalidParameterException;

public class DownloadMessage {
	public final static String TABLE_NAME = "DOWNLOAD_MESSAGE";
	public final static String BOOK_NAME = "BOOK_NAME";
	public final static String BOOK_AUTHOR = "BOOK_AUTHOR";
	public final static String BOOK_ID = "BOOK_ID";
	public final static String CHAPTER_ID = "CHAPTER_ID";
	public final static String CHAPTER_NAME = "CHAPTER_NAME";
	public final static String DOWNLOAD_NUM = "DOWNLOAD_NUM";
	public final static String PAGES_COUNT = "PAGES_COUNT";
	public final static String MODIFY_DATE = "MODIFY_DATE";
	public final static String CHAPTER_INDEX = "CHAPTER_INDEX";
	/**
	 * id has no column constant and neither helper writes or reads it, so it stays 0 unless setId
	 * is called.
	 */
	private int id;
	private String bookId;
	private String chapterId;
	private String chapterName;
	private String bookName;
	private String bookAuthor;
	/**
	 * Boxed Integer, so a null value is passed straight into ContentValues when writing.
	 */
	private Integer downloadNum;
	private Integer pagesCount;
	/**
	 * Stays 0 unless setModifyDate is called, because the full constructor does not set it.
	 */
	private long modifyDate;
	private int chapterIndex;
	
	public DownloadMessage(){}
	/**
	 * Leaves id and modifyDate at 0.
	 */
	public DownloadMessage(String bookId,String chapterId,Integer downloadNum,Integer pagesCount,String chapterName,String bookName,String bookAuthor ,int chapterIndex){
		this.bookId = bookId;
		this.chapterId = chapterId;
		this.downloadNum = downloadNum;
		this.pagesCount = pagesCount;
		this.chapterName = chapterName;
		this.bookName = bookName;
		this.bookAuthor = bookAuthor;
		this.chapterIndex = chapterIndex;
	}
	
	/**
	 * Throws InvalidParameterException for a null message. Every other field is copied as it is,
	 * nulls included. id is not written, so the values never contain a key for the row.
	 */
	public static ContentValues makeInsertOrUpdateValues(DownloadMessage message) throws InvalidParameterException{
		if(message == null){
			throw new InvalidParameterException("message is null");
		}
		ContentValues values = new ContentValues();
		values.put(BOOK_ID, message.getBookId());
		values.put(CHAPTER_ID, message.getChapterId());
		values.put(CHAPTER_NAME,message.getChapterName());
		values.put(DOWNLOAD_NUM, message.getDownloadNum());
		values.put(PAGES_COUNT, message.getPagesCount());
		values.put(BOOK_NAME, message.getBookName());
		values.put(BOOK_AUTHOR, message.getBookAuthor());
		values.put(DownloadMessage.MODIFY_DATE, message.getModifyDate());
		values.put(DownloadMessage.CHAPTER_INDEX, message.getChapterIndex());
		return values;
	}

	/**
	 * Reads the row the cursor is currently positioned on, so the caller must move the cursor to a
	 * row first. getColumnIndex returns -1 when a column is missing, so the query must select
	 * every column read here. id is not read and stays 0.
	 */
	public static DownloadMessage makeDownloadMessage(Cursor cursor) {
		DownloadMessage message = new DownloadMessage();
		message.setBookId(cursor.getString(cursor.getColumnIndex(DownloadMessage.BOOK_ID)));
		message.setChapterId(cursor.getString(cursor.getColumnIndex(DownloadMessage.CHAPTER_ID)));
		message.setChapterName(cursor.getString(cursor.getColumnIndex(DownloadMessage.CHAPTER_NAME)));
		message.setBookName(cursor.getString(cursor.getColumnIndex(DownloadMessage.BOOK_NAME)));
		message.setBookAuthor(cursor.getString(cursor.getColumnIndex(DownloadMessage.BOOK_AUTHOR)));
		message.setDownloadNum(cursor.getInt(cursor.getColumnIndex(DownloadMessage.DOWNLOAD_NUM)));
		message.setPagesCount(cursor.getInt(cursor.getColumnIndex(DownloadMessage.PAGES_COUNT)));
		message.setModifyDate(cursor.getLong(cursor.getColumnIndex(DownloadMessage.MODIFY_DATE)));
		message.setChapterIndex(cursor.getInt(cursor.getColumnIndex(DownloadMessage.CHAPTER_INDEX)));
		return message;
	}
	public int getChapterIndex() {
		return chapterIndex;
	}
	public void setChapterIndex(int chapterIndex) {
		this.chapterIndex = chapterIndex;
	}
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getBookId() {
		return bookId;
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	public String getChapterId() {
		return chapterId;
	}

	public void setChapterId(String chapterId) {
		this.chapterId = chapterId;
	}

	public Integer getDownloadNum() {
		return downloadNum;
	}

	public void setDownloadNum(Integer downloadNum) {
		this.downloadNum = downloadNum;
	}

	public Integer getPagesCount() {
		return pagesCount;
	}

	public void setPagesCount(Integer pagesCount) {
		this.pagesCount = pagesCount;
	}

	public String getChapterName() {
		return chapterName;
	}

	public void setChapterName(String chapterName) {
		this.chapterName = chapterName;
	}

	public String getBookName() {
		return bookName;
	}

	public void setBookName(String bookName) {
		this.bookName = bookName;
	}

	public String getBookAuthor() {
		return bookAuthor;
	}

	public void setBookAuthor(String bookAuthor) {
		this.bookAuthor = bookAuthor;
	}

	public long getModifyDate() {
		return modifyDate;
	}

	public void setModifyDate(long modifyDate) {
		this.modifyDate = modifyDate;
	}
}
