/*
 * Stores each account's cloud bookshelf in one SQLite table named from the prefix plus the current
 * account's user name, so every query follows whoever is logged in. A single shared instance opens
 * the database through CloudDbHelper into the inherited mDB. Writers batch-insert or replace rows
 * keyed on the unique book id, swap an old id for a new one, and hide or purge rows through status
 * 1. Readers list visible rows by update time or pinyin, and cursorToCloudBook maps each row back
 * to a CloudBook and resolves its file path. Calling close clears the instance, so the next
 * getInstance builds and opens a new one.
 */
package app.cloud;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.torbedor.iReader.DB.DbHelper;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cloud3.vo.CloudBook;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.List;

public class CloudBookDatabase extends DbHelper {

	/**
	 * The database file is shared by all accounts; only the table name is per user.
	 */
	public static final String DB_NAME = "cloud.db";
	public static final int DB_VERSION = 10;
	public static final String KEY_AUTHOR = "author";
	public static final String KEY_BOOK_ID = "bookid";
	public static final String KEY_BOOK_NAME = "name";
	public static final String KEY_ID = "_id";
	public static final String KEY_LASTEST_CID = "lastestcid";
	public static final String KEY_PATH = "path";
	public static final String KEY_PINYIN = "pinyin";
	public static final String KEY_PINYINALL = "pinyinall";
	public static final String KEY_STATUS = "status";
	public static final String KEY_TYPE = "type";
	public static final String KEY_UPDATE_TIME = "updatetime";
	public static final String TABLE_NAME_PREFIX = "cloudbook_";

	/**
	 * The spare text columns: ext_txt1 holds the book's mEpubSerial flag and ext_txt2 its mIsAsset
	 * flag, as written on insert and read in cursorToCloudBook.
	 */
	public static final String KEY_EXT_TXT1 = "ext_txt1";
	public static final String KEY_EXT_TXT2 = "ext_txt2";
	public static final String KEY_EXT_TXT3 = "ext_txt3";
	public static final String KEY_EXT_TXT4 = "ext_txt4";
	public static final String KEY_EXT_TXT5 = "ext_txt5";

	private static CloudBookDatabase instance;

	/*
	 * 默认构造函数
	 */
	private CloudBookDatabase() {
		super();
		init();
	}

	/**
	 * Double-checked creation, so concurrent first callers get one instance, which opens the
	 * database in its constructor.
	 */
	public static CloudBookDatabase getInstance() {
		if (null == instance) {
			synchronized (CloudBookDatabase.class) {
				if (null == instance) {
					instance = new CloudBookDatabase();
				}
			}
		}
		return instance;
	}

	@Override
	public void init() {
		SQLiteOpenHelper dbHelper = new CloudDbHelper();
		try {
			mDB = dbHelper.getWritableDatabase();
		} catch (Throwable e) {
		}
	}

	@Override
	synchronized public void open() {
		if (!isOpen()) {
			init();
		}
	}

	@Override
	synchronized public void close() {
		// Clearing the singleton first makes the next getInstance() build a new helper instead of
		// handing out this closed one.
		instance = null;
		if (null != mDB) {
			mDB.close();
		}
		mDB = null;
	}

	public static String getCloudTableName() {
		return TABLE_NAME_PREFIX + Account.getInstance().getUserName();
	}

	public static String getBackUpDBName(String userName) {
		// Example: user "abc" gives "abccloud.db".
		return userName + "" + DB_NAME;
	}

	/*
	 * 判断该表名的表是否存在
	 */
	public boolean hasTable(String tableName) {
		Cursor c = null;
		try {
			String sql = "select * from sqlite_master where type=? and name=?";
			String[] params = { "table", tableName };

			c = rawQuery(sql, params);

			if (c == null) {
				return false;
			}

			if (!c.moveToFirst()) {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			Util.close(c);
		}
		return true;
	}

	/*
	 * 获取数据库的usename,根据表名
	 */
	public String getUserNameOfDB() {
		Cursor c = null;
		String userName = null;
		try {
			String sql = "select name from sqlite_master where name like ?";
			String[] params = { TABLE_NAME_PREFIX + "%" };

			c = rawQuery(sql, params);

			if (c != null && c.moveToFirst()) {
				userName = c.getString(c.getColumnIndex("name"));
				userName = userName.substring(TABLE_NAME_PREFIX.length());
			}
		} catch (Exception e) {
			e.printStackTrace();
			return userName;
		} finally {
			Util.close(c);
		}
		return userName;
	}


	/**
	 * Builds the create statement for the current account's table; each column except the last is
	 * followed by a comma, giving "create table if not exists cloudbook_abc (_id integer primary
	 * key autoincrement,bookid integer UNIQUE,...,ext_txt5 text);".
	 */
	public static String getSQLCreateBookList() {
		ArrayList<ColumnInfo> columns = new ArrayList<ColumnInfo>();
		columns.add(new ColumnInfo(KEY_ID, "integer primary key autoincrement"));
		columns.add(new ColumnInfo(KEY_BOOK_ID, "integer UNIQUE"));
		columns.add(new ColumnInfo(KEY_BOOK_NAME, "text"));
		columns.add(new ColumnInfo(KEY_PATH, "text"));
		columns.add(new ColumnInfo(KEY_AUTHOR, "text"));
		columns.add(new ColumnInfo(KEY_UPDATE_TIME, "text"));
		columns.add(new ColumnInfo(KEY_LASTEST_CID, "integer"));
		columns.add(new ColumnInfo(KEY_TYPE, "text"));
		columns.add(new ColumnInfo(KEY_STATUS, "text"));
		columns.add(new ColumnInfo(KEY_PINYIN, "text"));
		columns.add(new ColumnInfo(KEY_PINYINALL, "text"));
		columns.add(new ColumnInfo(KEY_EXT_TXT1, "text"));
		columns.add(new ColumnInfo(KEY_EXT_TXT2, "text"));
		columns.add(new ColumnInfo(KEY_EXT_TXT3, "text"));
		columns.add(new ColumnInfo(KEY_EXT_TXT4, "text"));
		columns.add(new ColumnInfo(KEY_EXT_TXT5, "text"));

		StringBuilder sql = new StringBuilder();
		sql.append("create table if not exists ");
		sql.append(getCloudTableName());
		sql.append(" (");

		int sz = columns.size();
		for (int i = 0; i < sz; ++i) {
			ColumnInfo c = columns.get(i);
			if (c != null) {
				sql.append(c.FieldName);
				sql.append(" ");
				sql.append(c.FieldType);
				if (i != sz - 1) {
					sql.append(",");
				}
			}
		}

		sql.append(");");
		return sql.toString();
	}

	/*
	 * 批量插入或更新书籍，并删除关联的书籍
	 */
	public void insertOrUpdateCloudBooks(List<CloudBook> books) {
		if (books == null || books.isEmpty()) {
			return;
		}

		String sql = "insert or replace into " + getCloudTableName() + " ("
				+ KEY_BOOK_ID + "," + KEY_BOOK_NAME + "," + KEY_PATH + ","
				+ KEY_AUTHOR + "," + KEY_UPDATE_TIME + "," + KEY_LASTEST_CID
				+ "," + KEY_TYPE + "," + KEY_STATUS + "," + KEY_PINYIN + ","
				+ KEY_PINYINALL + "," + KEY_EXT_TXT1 + ","
				+ KEY_EXT_TXT2 + ") values (?,?,?,?,?,?,?,?,?,?,?,?)";

		// All inserts and the final delete share one transaction; if anything throws,
		// setTransactionSuccessful is skipped before endTransaction runs.
		beginTransaction();
		try {

		SQLiteStatement stmt = compileStatement(sql);
		StringBuilder delEbkWhere = null;
		for (int i = 0, sz = books.size(); i < sz; ++i) {
			CloudBook book = books.get(i);
			// Null list entries are skipped without binding.
			if (null == book) {
				continue;
			}
			int j = 1;
			stmt.bindLong(j++, book.mBookId);
			stmt.bindString(j++, StringUtil.getNoneNullString(book.getBookName()));
			stmt.bindString(j++, StringUtil.getNoneNullString(book.getFilePath()));
			stmt.bindString(j++, StringUtil.getNoneNullString(book.mAuthor));
			stmt.bindLong(j++, book.mUpdateTime);
			stmt.bindLong(j++, book.mLastestCid);
			stmt.bindLong(j++, book.mResType);
			stmt.bindLong(j++, book.mStatus);
			String pinyin = StringUtil.getNoneNullString(book.getPinYin());
			stmt.bindString(j++, pinyin);
			String pinyinAll = StringUtil.getNoneNullString(book.getPinYinALL());
			stmt.bindString(j++, pinyinAll);
			stmt.bindLong(j++, book.mEpubSerial);
			stmt.bindLong(j++, book.mIsAsset);
			stmt.execute();


			// Collects related ebook ids into a comma list, e.g. 12 and 40 become "12,40", so the
			// rows they name are removed in one delete after every insert has run.
			if (book.mRelEbkId > 0) {
				if (null == delEbkWhere) {
					delEbkWhere = new StringBuilder();
					delEbkWhere.append(book.mRelEbkId);
				} else {
					delEbkWhere.append(",").append(book.mRelEbkId);
				}
			}
		}

		if (null != delEbkWhere) {
			delete(getCloudTableName(), KEY_BOOK_ID + " in (" + delEbkWhere.toString() + ")", null);
		}
		setTransactionSuccessful();
		} finally {
			endTransaction();
		}
	}

	/*
	 * 新旧书籍bookid更新
	 */
	public void delAndInsert(int delBookId, CloudBook book) {
		if (null == book) {
			return;
		}
		StringBuilder sql = new StringBuilder();
		sql.append("delete from ").append(getCloudTableName()).append(" where ")
				.append(KEY_BOOK_ID).append("=").append(delBookId);
		execSQL(sql.toString());
		sql.setLength(0);
		sql.append("insert or replace into ").append(getCloudTableName())
				.append(" (").append(KEY_BOOK_ID).append(",").append(KEY_BOOK_NAME)
				.append(",").append(KEY_PATH).append(",").append(KEY_AUTHOR).append(",")
				.append(KEY_UPDATE_TIME).append(",").append(KEY_LASTEST_CID).append(",")
				.append(KEY_TYPE).append(",").append(KEY_STATUS).append(",")
				.append(KEY_PINYIN).append(",").append(KEY_PINYINALL).append(",")
				.append(KEY_EXT_TXT1).append(",").append(KEY_EXT_TXT2).append(")")
				.append(" values (").append(book.mBookId).append(",")
				.append(DatabaseUtils.sqlEscapeString(StringUtil.getNoneNullString(book.getBookName()))).append(",")
				.append(DatabaseUtils.sqlEscapeString(StringUtil.getNoneNullString(book.getFilePath()))).append(",")
				.append(DatabaseUtils.sqlEscapeString(StringUtil.getNoneNullString(book.mAuthor))).append(",")
				.append(book.mUpdateTime).append(",").append(book.mLastestCid)
				.append(",").append(book.mResType).append(",")
				.append(book.mStatus).append(",")
				.append(DatabaseUtils.sqlEscapeString(StringUtil.getNoneNullString(book.getPinYin()))).append(",")
				.append(DatabaseUtils.sqlEscapeString(StringUtil.getNoneNullString(book.getPinYinALL()))).append(",")
				.append(book.mEpubSerial).append(",")
				.append(book.mIsAsset).append(")");

		execSQL(sql.toString());
	}

	/*
	 * 隐藏书籍
	 */
	public boolean hideCloudBook(String bookIds) {
		// 批量隐藏
		ContentValues cv = new ContentValues();
		cv.put(KEY_STATUS, 1); // 隐藏状态
		return (update(getCloudTableName(), cv, KEY_BOOK_ID + " in (" + bookIds + ")", null) > 0);
	}

	/*
	 * 清除历史数据
	 */
	public void deleteUnuseBooks() {
		Cursor c = null;
		try {
			String tableName = getCloudTableName();
			String sql = "select max(" + KEY_UPDATE_TIME + ") from "
					+ tableName + " where " + KEY_STATUS + " = 1";
			c = rawQuery(sql, null);
			if (null == c || !c.moveToFirst()) {
				return;
			}

			long lastestUpdateTime = c.getLong(0);
			sql = "delete from " + tableName + " where " + KEY_STATUS + " = 1"
					+ " and " + KEY_UPDATE_TIME + " <> "
					+ lastestUpdateTime;
			execSQL(sql);
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			Util.close(c);
		}
	}

	/*
	 * 查询最新的更新时间
	 */
	public long getLastestUpdateTime() {
		Cursor c = null;
		long lastestUpdateTime = 0L;
		try {
			String sql = "select max(" + KEY_UPDATE_TIME + ") from "
					+ getCloudTableName();
			c = rawQuery(sql, null);
			if (c != null && c.moveToFirst()) {
				lastestUpdateTime = c.getLong(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return lastestUpdateTime;
		} finally {
			Util.close(c);
		}
		return lastestUpdateTime;
	}

	/*
	 * 根据时间排序，分页查询
	 */
	public List<CloudBook> queryBookSortByUpdateTime(int offset, int maxrows) {
		Cursor c = null;
		List<CloudBook> books = null;
		try {
			String sql = "select * from " + getCloudTableName() + " where " + KEY_STATUS
					+ " <> 1 order by " + KEY_UPDATE_TIME
					+ " desc limit " + maxrows + " offset " + offset;
			c = rawQuery(sql, null);
			if (c != null && c.getCount() > 0) {
				books = new ArrayList<CloudBook>();

				while (c.moveToNext()) {
					CloudBook cloudBook = cursorToCloudBook(c);
					books.add(cloudBook);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return books;
		} finally {
			Util.close(c);
		}
		return books;
	}

	/**
	 * The caller owns and must close the returned cursor.
	 */
	public Cursor queryBookSortByUpdateTime() {
		String sql = "select * from " + getCloudTableName() + " where " + KEY_STATUS + " <> 1 order by " + KEY_UPDATE_TIME + " desc";
		return rawQuery(sql, null);
	}

	/**
	 * 所有书籍，按拼音排序
	 */
	public List<CloudBook> queryAllBookSortByName() {
		Cursor c = null;
		List<CloudBook> books = null;
		try {
			String sql = "select * from " + getCloudTableName() + " where " + KEY_STATUS
					+ " <> 1 order by " + KEY_PINYIN;
			c = rawQuery(sql, null);
			if (c != null && c.getCount() > 0) {
				books = new ArrayList<CloudBook>();

				while (c.moveToNext()) {
					CloudBook cloudBook = cursorToCloudBook(c);
					books.add(cloudBook);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return books;
		} finally {
			Util.close(c);
		}
		return books;
	}

	/**
	 * Filters visible rows on ext_txt2, the mIsAsset flag, matching 1 when bought is true and 0
	 * otherwise. The caller closes the cursor.
	 */
	public Cursor rawQueryAllBookSortBought(boolean bought) {
		String sql = "select * from " + getCloudTableName() + " where " + KEY_STATUS
				+ " <> 1 and " + KEY_EXT_TXT2 + " == " + (bought ? 1 : 0)
				+ " order by " + KEY_UPDATE_TIME + " desc";
		return rawQuery(sql, null);
	}

	@Override
	public Cursor execRawQuery(String sql) {
		Cursor c = null;
		try {
			 c = rawQuery(sql, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return c;
	}

    /**
     * Reads from the cursor's current position onward and leaves it open for the caller to close;
     * returns null for a null or empty cursor.
     */
    public static List<CloudBook> cursorToCloudBooks(Cursor cursor) {
		List<CloudBook> books = null;
        if (cursor != null && cursor.getCount() > 0) {
			books = new ArrayList<CloudBook>();
            while (cursor.moveToNext()) {
				CloudBook book = cursorToCloudBook(cursor);
                books.add(book);
            }
        }
		return books;
    }

	/**
	 * The pinyin column is not read back here; only the full pinyin is.
	 */
	public static CloudBook cursorToCloudBook(Cursor c) {
		CloudBook book = new CloudBook();
        book.mBookId = c.getInt(c.getColumnIndex(KEY_BOOK_ID));
        book.mAuthor = c.getString(c.getColumnIndex(KEY_AUTHOR));
        book.mLastestCid = c.getInt(c.getColumnIndex(KEY_LASTEST_CID));
        book.mResType = c.getInt(c.getColumnIndex(KEY_TYPE));
        book.mUpdateTime = c.getLong(c.getColumnIndex(KEY_UPDATE_TIME));
        book.setBookName(c.getString(c.getColumnIndex(KEY_BOOK_NAME)));
        book.setPinYinAll(c.getString(c.getColumnIndex(KEY_PINYINALL)));
		book.mEpubSerial = c.getInt(c.getColumnIndex(KEY_EXT_TXT1));
		book.mIsAsset = c.getInt(c.getColumnIndex(KEY_EXT_TXT2));

		String path = c.getString(c.getColumnIndex(KEY_PATH));
		// A type-1 book that is not flagged as a serial epub and whose stored file is missing is
		// treated as one: the flag is set and the path moves to the serial epub directory with a
		// ".zyepub" suffix.
		if (book.mResType == 1 && !book.isEpubSerial() && !FILE.isExist(path)) {
			book.mEpubSerial = 1;
			path = PATH.getSerialEpubBookDir(book.mBookId) + FILE.getNameNoPostfix(path) + ".zyepub";
		}

		
		// epub 转成功,使用已经存在的
		if (book.isEpubSerial()) {
			String tempPath = PATH.getBookDir() + FILE.getNameNoPostfix(path) + ".epub";
			if (FILE.isExist(tempPath)) {
				path = tempPath;
				book.mEpubSerial = 0;
			}
		}

		book.setFilePath(path);
		return book;
	}
}
