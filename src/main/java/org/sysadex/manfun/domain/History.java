/*
 * Describes one reading-history row: its column names, path segments with integer codes, content
 * URIs built on URI_PREFIX, and an in-memory record. Rows are read in by makeHistory, which copies
 * every listed column from the cursor's current row. Values to store are built by
 * makeInsertOrUpdateValues from a Book whose chapter and page collections both have a current
 * item. Every modified stamp comes from nextModifiedDate, which keeps one static counter shared by
 * all callers under the class lock. DEFAULT_SORT_ORDER puts the newest stamps first, and
 * isShowNewIcon compares two stored chapter strings.
 */
package org.sysadex.manfun.domain;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import java.security.InvalidParameterException;

import org.sysadex.manfun.tool.RemoteUtil;

public class History implements BaseColumns {

	public static final String AUTHORITY = "org.sysadex.manfun";

	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.manfun.history";
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.manfun.history";

	public static final String URI_PREFIX = "content://" + AUTHORITY + "/";

	/**
	 * Sorts by the modified column in descending order, so the most recently stamped history comes
	 * first.
	 */
	public static final String DEFAULT_SORT_ORDER = History.MODIFIED_DATE + " DESC";

	public static final String TABLE_NAME = "histories";

	public static final String CREATED_DATE = "created";
	public static final String MODIFIED_DATE = "modified";
	public static final String BOOK_ID = "bookId";
	public static final String BOOK_TITLE = "bookTitle";
	public static final String LAST_CHAPTER_ID = "lastChapterId";
	public static final String LAST_CHAPTER = "lastChapter";
	public static final String LAST_PAGE_INDEX = "lastPageIndex";
	public static final String LAST_PAGE_ID = "lastPageId";
	public static final String NEWEST_CHAPTER = "newestChapter";
	public static final String LAST_NEWEST_CHAPTER = "lastNewestChapter";
	public static final String BOOK_AUTHOR = "bookAuthor";


	/**
	 * Each segment is appended to URI_PREFIX; for example, LIST_URI is the prefix followed by
	 * listHistory.
	 */
	public static final String LIST_SEGMENT = "listHistory";
	public static final String MODIFY_SEGMENT = "modifyHistory";
	public static final String CREATE_SEGMENT = "createHistory";
	public static final String QUERY_SEGMENT = "queryHistory";
	public static final String DELETE_SEGMENT = "deleteHistory";
	public static final String DELETE_ALL_SEGMENT = "deleteAllHistory";

	/**
	 * Codes 1 to 6, one for each segment above; they must stay distinct so each operation can be
	 * told apart.
	 */
	public static final int LIST_CODE = 1;
	public static final int MODIFY_CODE = 2;
	public static final int CREATE_CODE = 3;
	public static final int DELETE_CODE = 4;
	public static final int QUERY_CODE = 5;
	public static final int DELETE_ALL_CODE = 6;


	/**
	 * Parsed once, when the class loads.
	 */
	public static final Uri LIST_URI = Uri.parse(URI_PREFIX + LIST_SEGMENT);
	public static final Uri MODIFY_URI = Uri.parse(URI_PREFIX + MODIFY_SEGMENT);
	public static final Uri CREATE_URI = Uri.parse(URI_PREFIX + CREATE_SEGMENT);
	public static final Uri QUERY_URI = Uri.parse(URI_PREFIX + QUERY_SEGMENT);
	public static final Uri DELETE_ALL = Uri.parse(URI_PREFIX + DELETE_ALL_SEGMENT);


	private long createdDate;
	private long modifiedDate;

	private String bookId;
	private String bookTitle;
	private String lastChapterId;
	private String lastChapter;
	private String lastPageId;
	private int lastPageIndex;
	private String newestChapter;
	private String bookAuthor;

	/**
	 * makeHistory never sets this field, so histories read from a cursor keep id 0 unless setId is
	 * called.
	 */
	private int id;
	private String lastNewestChapter;


	/**
	 * Used by makeHistory, which then fills the fields through the setters.
	 */
	public History() {}
	/**
	 * 加入历史记录的时候调用,这里没有对参数进行验证
	 * @param bookId
	 * @param bookTitle
	 * @param lastChapterId
	 * @param lastChapter
	 * @param lastPageId
	 * @param lastPageIndex
	 * @param author
	 */
	public History(String bookId, String bookTitle, String lastChapterId, String lastChapter, String lastPageId, int lastPageIndex, String author) {
		// Only the seven given values are set; both dates stay 0, and newestChapter and
		// lastNewestChapter stay null.
		super();
		this.bookId = bookId;
		this.bookTitle = bookTitle;
		this.lastChapterId = lastChapterId;
		this.lastChapter = lastChapter;
		this.lastPageId = lastPageId;
		this.lastPageIndex = lastPageIndex;
		this.bookAuthor = author;
	}




	public void setId(int _id) {
		this.id = _id;
	}
	public int getId() {
		return id;
	}
	public String getBookId() {
		return bookId;
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	public String getBookTitle() {
		return bookTitle;
	}

	public void setBookTitle(String bookTitle) {
		this.bookTitle = bookTitle;
	}

	public void setBookAuthor(String bookAuthor) {
		this.bookAuthor = bookAuthor;
	}
	public String getBookAuthor() {
		return bookAuthor;
	}
	public String getLastChapterId() {
		return lastChapterId;
	}

	public void setLastChapterId(String lastChapterId) {
		this.lastChapterId = lastChapterId;
	}

	public String getLastPageId() {
		return lastPageId;
	}

	public void setLastPageId(String lastPageId) {
		this.lastPageId = lastPageId;
	}

	public long getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(long createdDate) {
		this.createdDate = createdDate;
	}

	public long getModifiedDate() {
		return modifiedDate;
	}

	public void setModifiedDate(long modifiedDate) {
		this.modifiedDate = modifiedDate;
	}

	public String getLastChapter() {
		return lastChapter;
	}

	public void setLastChapter(String lastChapter) {
		this.lastChapter = lastChapter;
	}

	public void setLastPageIndex(int index) {
		this.lastPageIndex = index;
	}
	public int getLastPageIndex() {
		return lastPageIndex;
	}


	/**
	 * Builds a minimal Book from the stored id, author and title; the cover URL is derived from
	 * bookId by RemoteUtil.urlCover, and no chapters or pages are restored.
	 */
	public Book makeBook() {
		Book book = new Book();
		book.setId(bookId);
		book.setAuthor(bookAuthor);
		book.setCoverUrl(RemoteUtil.urlCover(bookId));
		book.setTitle(bookTitle);
		return book;
	}


	/**
	 * 从cursor中生成history
	 * @param cursor
	 * @return
	 */
	public static History makeHistory(Cursor cursor) {
		History history = new History();
		// The cursor must already be positioned on a row and must include every column read below.
		history.setBookId(cursor.getString(cursor.getColumnIndex(BOOK_ID)));
		history.setBookTitle(cursor.getString(cursor.getColumnIndex(BOOK_TITLE)));
		history.setBookAuthor(cursor.getString(cursor.getColumnIndex(BOOK_AUTHOR)));
		history.setLastChapterId(cursor.getString(cursor.getColumnIndex(LAST_CHAPTER_ID)));
		history.setLastChapter(cursor.getString(cursor.getColumnIndex(LAST_CHAPTER)));
		history.setLastPageId(cursor.getString(cursor.getColumnIndex(LAST_PAGE_ID)));
		history.setLastPageIndex(cursor.getInt(cursor.getColumnIndex(LAST_PAGE_INDEX)));
		history.setCreatedDate(cursor.getLong(cursor.getColumnIndex(CREATED_DATE)));
		history.setModifiedDate(cursor.getLong(cursor.getColumnIndex(MODIFIED_DATE)));
		history.setNewestChapter(cursor.getString(cursor.getColumnIndex(NEWEST_CHAPTER)));
		history.setLastNewestChapter(cursor.getString(cursor.getColumnIndex(LAST_NEWEST_CHAPTER)));
		return history;
	}




	/**
	 * The last stamp handed out; only nextModifiedDate touches it, and that method holds the class
	 * lock.
	 */
	private static long lastModifiedDate;

	/**
	 * A "modified" stamp later than every one given before, so records stamped within one clock
	 * tick keep the order they were stamped in.
	 */
	public static synchronized long nextModifiedDate() {
		// Example: if the clock reads 1000 on two calls, the first returns 1000 and the second
		// returns 1001; if the clock then drops to 900, the next call still returns 1002.
		lastModifiedDate = Math.max(System.currentTimeMillis(), lastModifiedDate + 1);
		return lastModifiedDate;
	}

	/**
	 * 根据 Book 生成ContentValues
	 * @param book
	 * @return
	 * @throws InvalidParameterException
	 */
	public static ContentValues makeInsertOrUpdateValues(Book book) throws InvalidParameterException {
		// Checks run in this order: book, then the current chapter, then the current page; the
		// first null found throws with its own message.
		if(book == null) {
			throw new InvalidParameterException("book is null");
		}

		Chapter chapter = book.getChapters().current();
		if(chapter == null) {
			throw new InvalidParameterException("chapter is null");
		}

		Page page = chapter.getPages().current();
		if(page == null) {
			throw new InvalidParameterException("page is null");
		}

		// CREATED_DATE is not put here, so the same values serve both insert and update without
		// touching it.
		ContentValues values = new ContentValues();
		values.put(BOOK_ID, book.getId());
		values.put(BOOK_TITLE, book.getTitle());
		values.put(BOOK_AUTHOR, book.getAuthor());

		values.put(LAST_CHAPTER_ID, chapter.getChapterId());
		values.put(LAST_CHAPTER, chapter.getTitle());

		values.put(LAST_PAGE_INDEX, page.getPageIndex());
		values.put(LAST_PAGE_ID, page.getPageId());
		// Each call uses a fresh stamp, so two calls never produce the same modified value.
		values.put(MODIFIED_DATE, nextModifiedDate());

		// When the book has no last-update string, the key is left out, so an SQL update leaves
		// the stored value unchanged.
		if(book.getLastUpdate() != null) {
			values.put(LAST_NEWEST_CHAPTER, book.getLastUpdate());
		}
		return values;
	}


	public String getNewestChapter() {
		return newestChapter;
	}

	public void setNewestChapter(String newestChapter) {
		this.newestChapter = newestChapter;
	}


	/**
	 * True only when both strings are non-null and differ; for example, "Ch 10" against "Ch 11"
	 * gives true, and a null on either side gives false.
	 */
	public boolean isShowNewIcon() {
		if(lastNewestChapter != null && newestChapter != null && !lastNewestChapter.equals(newestChapter)) {
			return true;
		}
		return false;
	}

	public String getLastNewestChapter() {
		return lastNewestChapter;
	}
	public void setLastNewestChapter(String lastNewestChapter) {
		this.lastNewestChapter = lastNewestChapter;
	}
}
