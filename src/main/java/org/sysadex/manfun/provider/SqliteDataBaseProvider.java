package org.sysadex.manfun.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import java.util.ArrayList;
import java.util.List;

import org.sysadex.manfun.ENV;

/**
 * Static holder of one SQLite database; every operation is a no-op when it is not open.
 */
public class SqliteDataBaseProvider {

	private static SQLiteDatabase db;

	private static final String TABLE_CREATE_HISTORY = "CREATE TABLE IF NOT EXISTS histories (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "bookId TEXT, bookTitle TEXT, bookAuthor TEXT, " + "lastChapterId TEXT, lastChapter TEXT, lastPageId TEXT, lastPageIndex INTEGER, "
			+ "created NUMERIC, modified NUMERIC);";
	
	private static final String TABLE_CREATE_PREFERENCES = "CREATE TABLE IF NOT EXISTS preferences (_id INTEGER PRIMARY KEY AUTOINCREMENT, dataVersion NUMERIC);";
	
	//下载记录表
	private static final String TABLE_DOWNLOAD_PROGRESS = "CREATE TABLE IF NOT EXISTS DOWNLOAD_MESSAGE " + 
		"(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
		"BOOK_ID TEXT," +
		"CHAPTER_ID  TEXT," +
		"DOWNLOAD_NUM INTEGER," +
		"PAGES_COUNT INTEGER," +
		"CHAPTER_NAME TEXT," +
		"BOOK_NAME TEXT," +
		"BOOK_AUTHOR TEXT," +
		"MODIFY_DATE NUMERIC)";
	
	//系统设置
	private static final String TABLE_SETTING = "CREATE TABLE IF NOT EXISTS SETTING " + 
		"(_id INTEGER PRIMARY KEY AUTOINCREMENT, M_B_D INTEGER,S_R  INTEGER)";

	/**
	 * Upgrade statements indexed by schema version: database version N means the first N have run.
	 * Append only; never reorder or remove.
	 */
	private static List<String> upgrade;
	
	static {
		upgrade = new ArrayList<String>();
		upgrade.add("ALTER TABLE DOWNLOAD_MESSAGE ADD COLUMN CHAPTER_INDEX INTEGER DEFAULT 0;");
		upgrade.add("insert into SETTING (M_B_D,S_R) values(0,0);");
		upgrade.add("ALTER TABLE histories ADD COLUMN newestChapter TEXT;");
		upgrade.add("ALTER TABLE histories ADD COLUMN lastNewestChapter TEXT;");
		upgrade.add("ALTER TABLE SETTING ADD COLUMN E_P TEXT;");
	}
	
	/**
	 * Opens and creates tables if needed, then applies any pending upgrades; all errors are
	 * silently dropped.
	 */
	public static void init() {
		try {
			if (!isOpen()) {
				db = SQLiteDatabase.openOrCreateDatabase(ENV.DATA_FILE, null);
				onCreate(db);
			}
			// A fresh database has version 0, so all upgrades run on top of the base tables.
			if(db.getVersion() < upgrade.size())
				onUpgrade();
		} catch (Exception e) {

		}
	}
	
	public static void reInit() {
		destroy();
		init();
	}
	
	/**
	 * IF NOT EXISTS makes this safe to repeat on every open.
	 */
	public static void onCreate(SQLiteDatabase db) {
		
		db.execSQL(TABLE_CREATE_HISTORY);
		db.execSQL(TABLE_CREATE_PREFERENCES);
		db.execSQL(TABLE_DOWNLOAD_PROGRESS);
		db.execSQL(TABLE_SETTING);
	}
	
	public static void onUpgrade() {
		if (!isOpen()) return ;
		int oldVersion = db.getVersion();
		// Runs from the stored version to the end, e.g. version 3 with 5 entries runs indices 3
		// and 4, then sets version 5. The version follows each statement, so one that fails is
		// the next one tried and those before it do not run twice.
		for(int i = oldVersion; i < upgrade.size(); i ++) {
			db.execSQL(upgrade.get(i));
			db.setVersion(i + 1);
		}
		db.setVersion(upgrade.size());
	}

	/**
	 * insert row
	 * 
	 * @param values
	 *            ContentValues
	 */
	public static void insert(String tableName, ContentValues values) {
		if (isOpen()) {
			db.insert(tableName, null, values);
		}
	}

	/**
	 * update row
	 * 
	 * @param tableName
	 *            String
	 * @param values
	 *            ContentValues
	 * @param whereClause
	 *            String
	 * @param whereArgs
	 *            String[]
	 */
	public static void update(String tableName, ContentValues values,
			String whereClause, String[] whereArgs) {
		try {
			if (isOpen()) {
				db.update(tableName, values, whereClause, whereArgs);
			}
		} catch (Exception e) {

		}
	}

	/**
	 * delete row
	 * 
	 * @param tableName
	 *            String
	 */
	public static void delete(String tableName) {
		try {
			if (isOpen()) {
				delete(tableName, null, null);
			}
		} catch (Exception e) {

		}
	}

	/**
	 * delete row
	 * 
	 * @param tableName
	 *            String
	 * @param whereClause
	 *            String
	 * @param whereArgs
	 *            String[]
	 */
	public static void delete(String tableName, String whereClause,
			String[] whereArgs) {
		try {
			if (isOpen()) {
				db.delete(tableName, whereClause, whereArgs);
			}
		} catch (Exception e) {

		}
	}

	/**
	 * query database
	 * 
	 * @param tableName
	 *            String
	 * @param projectionIn
	 *            String[]
	 * @param whereClause
	 *            String
	 * @param whereArgs
	 *            String[]
	 * @param groupBy
	 *            String
	 * @param having
	 *            String
	 * @param sortOrder
	 *            String
	 * @return Cursor
	 */
	public static Cursor query(String tableName, String[] projectionIn,
			String whereClause, String[] whereArgs, String groupBy,
			String having, String sortOrder) {

		// Returns null when the database is not open; callers must check.
		Cursor cursor = null;
		if (isOpen()) {
			SQLiteQueryBuilder sqlBuilder = new SQLiteQueryBuilder();
			sqlBuilder.setTables(tableName);

			cursor = sqlBuilder.query(db, projectionIn, whereClause, whereArgs,
					groupBy, having, sortOrder);
		}

		return cursor;
	}

	/**
	 * destroy
	 */
	public static void destroy() {
		// Nulling db lets init reopen the database afterwards.
		if (db != null) {
			db.close();
			db = null;
		}
	}
	
	/**
	 * 数据库是否已打开
	 */
	public static boolean isOpen() {
		return db != null && db.isOpen();
	}
}
