/*
 * Wraps the reader's main SQLite database as a lazily created singleton, turning BookItem,
 * BookMark, BookHighLight, SignData and CartoonOpenOptions objects into rows and back. All reads
 * and writes go through the DbHelper base methods (query, rawQuery, insert, update, delete,
 * execSQL). The write overrides here tell ShelfSyncManager whenever booklist or shelfitem changes.
 * Books and their shelfitem rows are kept in step: insertBook, updateBook and addOtherMagazine add
 * shelf rows, and deleteBook removes both; a new item gets one less than the current smallest
 * order so it sorts first. The cursor-reading helpers return a default (null, -1, an empty list or
 * a given value) instead of throwing, so an error looks the same as an empty result.
 */
package com.torbedor.iReader.DB;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.bookshelf.item.BookHolder;
import com.torbedor.iReader.bookshelf.manager.ShelfSyncManager;
import com.torbedor.iReader.bookshelf.item.DownloadState;
import com.torbedor.iReader.bookshelf.ui.BookItemCursorWrapper;
import com.torbedor.iReader.cartoon.CartoonOpenOptions;
import com.torbedor.iReader.idea.bean.ParagraphIdeaBean;
import com.torbedor.iReader.plugin.search.BookExtraInfo;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.read.chap.BookUpdateItem;
import com.torbedor.iReader.sign.SignData;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * 阅读器主数据库 iReader.db（由 ReaderDbHelper 打开）：书架书籍 booklist、书架排列 shelfitem、书签 marklist、
 * 划线笔记 highlight、签到 sign、漫画打开方式 openmode、书籍扩展信息 extra 等。
 * <p>
 * 书架上每本书在 shelfitem 里有一行（shelfItemId 为 booklist.id）：类型 1 在书架上，按 shelfItemOrder 排序；
 * 类型 3 在文件夹 shelfItemClass 里，按 shelfItemOrderInFolder 排序。文件夹自身是类型 2 的一行。
 * 书籍的 class 为 "书架" 时不在任何文件夹里。
 */
public class DBAdapter extends DbHelper {

	private static final String TAG = "DBAdapter";

	/**
	 * Table names are spliced into SQL text and compared in onShelfWritten; only booklist and
	 * shelfitem writes make the shelf reload.
	 */
	public static final String TABLENAME_BOOKLIST = "booklist";
	public static final String TABLENAME_MARKLIST = "marklist";
	public static final String TABLENAME_HIGHLIGHT = "highlight";
	public static final String TABLENAME_DOWNLOADLIST = "downloadlist";
	public static final String TABLENAME_HISTORYLIST = "historylist";
	public static final String TABLENAME_SHELFITEM = "shelfitem";
	public static final String TABLENAME_SIGN = "sign";
	public static final String TABLENAME_OPENMODE = "openmode";
	public static final String TABLENAME_EXTRA = "extra";
	public static final String TABLENAME_TXT_UPLOAD = "txtupload";

	/** 不在文件夹里的书籍的分类名 */
	public static final String CLASS_BOOKSHELF = "\u4e66\u67b6";

	/**
	 * Values of shelfItemType. A folder row and the book rows inside it share the same
	 * shelfItemClass, so lookups tell them apart by type: 2 for the folder, 1 or 3 for books.
	 */
	public static final int SHELF_TYPE_BOOK = 1;
	public static final int SHELF_TYPE_FOLDER = 2;
	public static final int SHELF_TYPE_BOOK_IN_FOLDER = 3;
	/** 没有书架项时排序的起点，与书架重排的起点一致 */
	private static final int ORDER_START = 1000000;

	/**
	 * Matches any book row, whether top-level or inside a folder. It is paired with shelfItemId
	 * lookups because folder rows store shelfItemId -1.
	 */
	private static final String SHELF_ITEM_BOOK = "shelfItemType <> " + SHELF_TYPE_FOLDER;
	/**
	 * Top-level items are loose books and folders, which share one shelfItemOrder sequence.
	 * In-folder books store shelfItemOrder -1; filtering on this condition keeps them from
	 * dragging min and max down to -1.
	 */
	private static final String SHELF_ITEM_TOP = "(shelfItemType == " + SHELF_TYPE_BOOK + " or shelfItemType == "
			+ SHELF_TYPE_FOLDER + ")";

	private static DBAdapter instance;

	private DBAdapter() {
	}

	/**
	 * 先保存实例再打开数据库：新建数据库时 ReaderDbHelper.onCreate 会再次调用 getInstance 取建表语句。
	 */
	public static DBAdapter getInstance() {
		// Checked again inside the lock so two threads that both pass the first null check still
		// create only one adapter.
		if (instance == null) {
			synchronized (DBAdapter.class) {
				if (instance == null) {
					DBAdapter adapter = new DBAdapter();
					instance = adapter;
					// If init fails it only logs, so the instance is returned with whatever
					// database handle it had, possibly none.
					adapter.init();
				}
			}
		}
		return instance;
	}

	/**
	 * 打开 iReader.db；shelfitem 不在 ReaderDbHelper 的建表语句里，在这里补建。
	 */
	@Override
	public synchronized void init() {
		try {
			// Reopens only when there is no handle or it was closed, so repeated calls reuse one
			// connection.
			if (mDB == null || !mDB.isOpen()) {
				mDB = ReaderDbHelper.getInstance().getWritableDatabase();
				// The statement uses create table if not exists, so it does nothing on every open
				// after the first.
				mDB.execSQL(getSQLCreateShelfItem());
			}
		} catch (Throwable e) {
			// Catches Throwable, including errors from opening the file, and leaves mDB as it was.
			LOG.E(TAG, "open iReader.db failed", e);
		}
	}

	// ---------------------------------------------------------------------------------- 建表语句

	@Override
	public long insert(String table, String nullColumnHack, ContentValues values) {
		// Each insert made through this adapter, including those from addShelfItem and the folder
		// helpers, notifies the shelf after the base insert returns.
		long id = super.insert(table, nullColumnHack, values);
		onShelfWritten(table);
		return id;
	}

	@Override
	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		// Notifies even when no row matched, since onShelfWritten looks only at the table name.
		int count = super.update(table, values, whereClause, whereArgs);
		onShelfWritten(table);
		return count;
	}

	@Override
	public int delete(String table, String whereClause, String[] whereArgs) {
		// As with update, the notification depends on the table, not on how many rows were
		// removed.
		int count = super.delete(table, whereClause, whereArgs);
		onShelfWritten(table);
		return count;
	}

	/** 这里带参数的 execSQL 只改 shelfitem 的排序 */
	@Override
	public void execSQL(String sql, Object[] bindArgs) {
		// Every bound execSQL here counts as a shelfitem write whatever its SQL says. The
		// one-argument execSQL used by createTB and createOpenModeTB is not overridden, so those
		// calls send no notification.
		super.execSQL(sql, bindArgs);
		onShelfWritten(TABLENAME_SHELFITEM);
	}

	/** 书籍或书架项写入后，书架在下次刷新时重新读取 */
	private static void onShelfWritten(String table) {
		// Writes to marklist, highlight, sign, openmode, extra and the other tables never reach
		// ShelfSyncManager.
		if (TABLENAME_BOOKLIST.equals(table) || TABLENAME_SHELFITEM.equals(table)) {
			ShelfSyncManager.getInstance().onDataChanged();
		}
	}

	/**
	 * Emits each column as "name type", separated by commas with no spaces. For example, table t
	 * with (id, integer) and (name, text) gives "create table if not exists t (id integer,name
	 * text);", which is safe to run on an existing table.
	 */
	private static String createSql(String table, List<ColumnDef> fields) {
		StringBuilder sb = new StringBuilder();
		sb.append("create table if not exists ").append(table).append(" (");
		int j = fields.size();
		for (int i = 0; i < j; i++) {
			ColumnDef curField = fields.get(i);
			sb.append(curField.FieldName).append(" ").append(curField.FieldType);
			if (i != j - 1) sb.append(",");
		}
		sb.append(");");
		return sb.toString();
	}

	/**
	 * Arguments are read as name/type pairs. A trailing name with no type is dropped, because the
	 * loop only runs while i + 1 is in range.
	 */
	private static String createSql(String table, String... nameTypePairs) {
		ArrayList<ColumnDef> fields = new ArrayList<ColumnDef>();
		for (int i = 0; i + 1 < nameTypePairs.length; i += 2) {
			fields.add(new ColumnDef(nameTypePairs[i], nameTypePairs[i + 1]));
		}
		return createSql(table, fields);
	}

	/**
	 * Column names here must match bookValues and readBook, which address them by name. The
	 * columns spelled pubisher and publishdate are used as written; publishdate carries
	 * BookItem.mDRMToken and ext_txt3 carries the full pinyin.
	 */
	public static String getSQLCreateBookList() {
		return createSql(TABLENAME_BOOKLIST,
				"id", "integer primary key autoincrement",
				"name", "text",
				"path", "text",
				"type", "integer",
				"coverpath", "text",
				"coverusedef", "integer default 0",
				"charset", "text",
				"pinyin", "text",
				"readposition", "text",
				"readpercent", "real default 0",
				"readlasttime", "integer default 0",
				"readtotaltime", "integer default 0",
				"readsummary", "text",
				"readzoom", "integer default 0",
				"readoffsetx", "real default 0",
				"readoffsety", "real default 0",
				"author", "text",
				"bookid", "integer default 0",
				"isbn", "text",
				"pubisher", "text",
				"publishdate", "text",
				"class", "text",
				"tags", "text",
				"downstatus", "integer default 0",
				"downtotalsize", "integer default 0",
				"downurl", "text",
				"shelfcandel", "integer default 1",
				"shelfweight", "integer default 0",
				"shelfhide", "integer default 0",
				"newchapcount", "integer default 0",
				"autoorder", "integer default 0",
				"bookstatus", "integer default 0",
				"booksrc", "integer default 0",
				"resource_id", "integer default 0",
				"resource_name", "text",
				"resource_type", "integer default 0",
				"resource_version", "integer default 0",
				"lastupdatedate", "integer default 0",
				"ext_txt3", "text");
	}

	/**
	 * marktime is what queryBookMarksA sorts on, newest first.
	 */
	public static String getSQLCreateMarkList() {
		return createSql(TABLENAME_MARKLIST,
				"id", "integer primary key autoincrement",
				"markbookid", "integer",
				"marksummary", "text",
				"markposition", "text",
				"markpercent", "real default 0",
				"markstyle", "integer default 0",
				"marktime", "integer default 0");
	}

	/**
	 * bookid here is joined to booklist.id in queryHighLightByUnique, and marktime receives
	 * BookHighLight.style.
	 */
	public static String getSQLCreateHighLightList() {
		return createSql(TABLENAME_HIGHLIGHT,
				"id", "integer primary key autoincrement",
				"bookid", "integer",
				"positionstart", "text",
				"positionend", "text",
				"positionstartl", "integer default 0",
				"positionendl", "integer default 0",
				"summary", "text",
				"remark", "text",
				"color", "integer default 0",
				"marktime", "integer default 0",
				"uniquecheck", "text",
				"chaptername", "text",
				"chapterid", "integer default 0",
				"paragraphid", "real default 0",
				"paragraphoffset", "integer default 0",
				"notetype", "integer default 0");
	}

	/**
	 * Columns of the download table, built the same way as the others.
	 */
	public static String getSQLCreateDownloadList() {
		return createSql(TABLENAME_DOWNLOADLIST,
				"id", "integer primary key autoincrement",
				"path", "text",
				"url", "text",
				"totalsize", "integer default 0",
				"status", "integer default 0");
	}

	public static String getSQLCreateHistoryList() {
		return createSql(TABLENAME_HISTORYLIST,
				"id", "integer primary key autoincrement",
				"path", "text",
				"name", "text",
				"time", "integer default 0");
	}

	/**
	 * One row per userid and signdate is kept by insertSignData's update-then-insert, not by a
	 * unique constraint.
	 */
	public static String getSQLCreateSign() {
		return createSql(TABLENAME_SIGN,
				"id", "integer primary key autoincrement",
				"userid", "text",
				"signdate", "text",
				"signed", "integer default 0",
				"isdefault", "integer default 0",
				"current_ts", "integer default 0",
				"cachetime", "integer default 0");
	}

	/**
	 * Private because init creates this table itself on each open. A default of -1 in an order
	 * column means the item has no position in that sequence.
	 */
	private static String getSQLCreateShelfItem() {
		return createSql(TABLENAME_SHELFITEM,
				"_id", "integer primary key autoincrement",
				"shelfItemId", "integer",
				"shelfItemType", "integer",
				"shelfItemClass", "text",
				"shelfItemOrder", "integer default -1",
				"shelfItemOrderInFolder", "integer default -1",
				"item_ext_txt1", "text");
	}

	/**
	 * bookid is unique, so a second extra row for the same store id is rejected. getBookExtraInfos
	 * joins it to booklist.bookid, which holds the store id, not booklist.id.
	 */
	public String getSQLCreateExtraTable() {
		return createSql(TABLENAME_EXTRA,
				"id", "integer primary key autoincrement",
				"bookid", "integer unique",
				"name", "text",
				"author", "text",
				"publisher", "text",
				"category", "text");
	}

	/**
	 * Columns of the txt upload table, built the same way as the others.
	 */
	public String getSQLCreateTxtUploadTable() {
		return createSql(TABLENAME_TXT_UPLOAD,
				"id", "integer primary key autoincrement",
				"path", "text",
				"status", "integer default 0",
				"time", "integer default 0");
	}

	public void createTB(String sql) {
		execSQL(sql);
	}

	public boolean tableIsExist(String tableName) {
		return isTBExist(tableName);
	}

	// ---------------------------------------------------------------------------------- 书籍

	private static ContentValues bookValues(BookItem item) {
		// Fills every booklist column except id, so the same values serve both insert and a
		// full-row update.
		ContentValues v = new ContentValues();
		v.put("name", item.mName);
		v.put("path", item.mFile);
		v.put("type", item.mType);
		v.put("coverpath", item.mCoverPath);
		v.put("coverusedef", item.mIsUserDefCover ? 1 : 0);
		v.put("charset", item.mCharset);
		v.put("pinyin", item.getPinYin());
		v.put("readposition", item.mReadPosition);
		v.put("readpercent", item.mReadPercent);
		v.put("readlasttime", item.mReadTime);
		v.put("readtotaltime", item.mReadTotalTime);
		v.put("readsummary", item.mReadSumary);
		v.put("readzoom", item.mReadZoom);
		v.put("readoffsetx", item.mReadOffsetX);
		v.put("readoffsety", item.mReadOffsetY);
		v.put("author", item.mAuthor);
		v.put("bookid", item.mBookID);
		v.put("isbn", item.mISBN);
		v.put("pubisher", item.mPublisher);
		v.put("publishdate", item.mDRMToken);
		// A null or empty class becomes CLASS_BOOKSHELF, which is the value
		// queryAllBookWithoutCategory filters on, so such books still show on the top level.
		v.put("class", TextUtils.isEmpty(item.mClass) ? CLASS_BOOKSHELF : item.mClass);
		v.put("tags", item.mTags);
		v.put("downstatus", item.mDownStatus);
		v.put("downtotalsize", item.mDownTotalSize);
		v.put("downurl", item.mDownUrl);
		v.put("shelfcandel", item.mIsDeleteable ? 1 : 0);
		v.put("shelfweight", item.mShelfOrderWeight);
		v.put("shelfhide", item.mShelfHide ? 1 : 0);
		v.put("newchapcount", item.mNewChapCount);
		v.put("autoorder", item.mAutoOrder);
		v.put("bookstatus", item.mBookOverStatus);
		v.put("booksrc", item.mBookSrc);
		v.put("resource_id", item.mResourceId);
		v.put("resource_name", item.mResourceName);
		v.put("resource_type", item.mResourceType);
		v.put("resource_version", item.mResourceVersion);
		v.put("lastupdatedate", item.mLastUpdateDate);
		v.put("ext_txt3", item.getPinYinALL());
		return v;
	}

	/**
	 * Reads each column by name, so the cursor must contain every booklist column, as select * or
	 * b.* does.
	 */
	private static BookItem readBook(Cursor c) {
		BookItem item = new BookItem();
		item.mID = c.getLong(c.getColumnIndex("id"));
		item.mName = c.getString(c.getColumnIndex("name"));
		item.mFile = c.getString(c.getColumnIndex("path"));
		item.mType = c.getInt(c.getColumnIndex("type"));
		item.mCoverPath = c.getString(c.getColumnIndex("coverpath"));
		// Only exactly 1 counts as true, matching the 1/0 that bookValues writes.
		item.mIsUserDefCover = c.getInt(c.getColumnIndex("coverusedef")) == 1;
		item.mCharset = c.getString(c.getColumnIndex("charset"));
		item.mPinYin = c.getString(c.getColumnIndex("pinyin"));
		item.mReadPosition = c.getString(c.getColumnIndex("readposition"));
		item.mReadPercent = c.getFloat(c.getColumnIndex("readpercent"));
		item.mReadTime = c.getLong(c.getColumnIndex("readlasttime"));
		item.mReadTotalTime = c.getInt(c.getColumnIndex("readtotaltime"));
		item.mReadSumary = c.getString(c.getColumnIndex("readsummary"));
		item.mReadZoom = c.getInt(c.getColumnIndex("readzoom"));
		item.mReadOffsetX = c.getFloat(c.getColumnIndex("readoffsetx"));
		item.mReadOffsetY = c.getFloat(c.getColumnIndex("readoffsety"));
		item.mAuthor = c.getString(c.getColumnIndex("author"));
		item.mBookID = c.getInt(c.getColumnIndex("bookid"));
		item.mISBN = c.getString(c.getColumnIndex("isbn"));
		item.mPublisher = c.getString(c.getColumnIndex("pubisher"));
		item.mDRMToken = c.getString(c.getColumnIndex("publishdate"));
		item.mClass = c.getString(c.getColumnIndex("class"));
		item.mTags = c.getString(c.getColumnIndex("tags"));
		item.mDownStatus = c.getInt(c.getColumnIndex("downstatus"));
		item.mDownTotalSize = c.getInt(c.getColumnIndex("downtotalsize"));
		item.mDownUrl = c.getString(c.getColumnIndex("downurl"));
		item.mIsDeleteable = c.getInt(c.getColumnIndex("shelfcandel")) == 1;
		item.mShelfOrderWeight = c.getInt(c.getColumnIndex("shelfweight"));
		item.mShelfHide = c.getInt(c.getColumnIndex("shelfhide")) == 1;
		item.mNewChapCount = c.getInt(c.getColumnIndex("newchapcount"));
		item.mAutoOrder = c.getInt(c.getColumnIndex("autoorder"));
		item.mBookOverStatus = c.getInt(c.getColumnIndex("bookstatus"));
		item.mBookSrc = c.getInt(c.getColumnIndex("booksrc"));
		item.mResourceId = c.getInt(c.getColumnIndex("resource_id"));
		item.mResourceName = c.getString(c.getColumnIndex("resource_name"));
		item.mResourceType = c.getInt(c.getColumnIndex("resource_type"));
		item.mResourceVersion = c.getInt(c.getColumnIndex("resource_version"));
		item.mLastUpdateDate = c.getLong(c.getColumnIndex("lastupdatedate"));
		item.mPinYinAll = c.getString(c.getColumnIndex("ext_txt3"));
		return item;
	}

	/** 第一本符合条件的书，没有时返回 null */
	private synchronized BookItem queryOneBook(String selection, String[] args) {
		Cursor c = null;
		try {
			c = query(TABLENAME_BOOKLIST, null, selection, args, null, null, "id", "1");
			return c.moveToFirst() ? readBook(c) : null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			Util.close(c);
		}
	}

	/**
	 * Returns an empty list, not null, for no rows or on error. Rows read before an exception stay
	 * in the list.
	 */
	private synchronized ArrayList<BookItem> queryBookList(String selection, String[] args) {
		ArrayList<BookItem> list = new ArrayList<BookItem>();
		Cursor c = null;
		try {
			c = query(TABLENAME_BOOKLIST, null, selection, args, null, null, "id");
			while (c.moveToNext()) {
				list.add(readBook(c));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Util.close(c);
		}
		return list;
	}

	/**
	 * 书籍入库并放到书架最前面（或所属文件夹的最前面）。同一路径已有记录时更新那条记录。
	 * 返回书籍的 id，失败返回 -1。
	 */
	public synchronized long insertBook(BookItem item) {
		if (item == null) return -1;
		try {
			// A book with no path skips the duplicate check and always gets a new row.
			BookItem old = TextUtils.isEmpty(item.mFile) ? null : queryBook(item.mFile);
			if (old != null) {
				// The caller's item takes the stored id, so updateBook matches by id and the
				// caller sees the real id afterwards.
				item.mID = old.mID;
				updateBook(item);
				return old.mID;
			}
			long id = insert(TABLENAME_BOOKLIST, null, bookValues(item));
			// insert returns -1 on failure, and only a stored row gets a shelf row; addShelfItem
			// also skips hidden books.
			if (id != -1) {
				item.mID = id;
				addShelfItem(item);
			}
			return id;
		} catch (Exception e) {
			LOG.E(TAG, "insertBook", e);
			return -1;
		}
	}

	/**
	 * 同步来的书籍：书城 id 为 bookId（非 0）的书或同一路径的书已存在时更新它，否则新增。返回书籍的 id。
	 */
	public synchronized long insertUpdateBook(BookItem item, int bookId) {
		if (item == null) return -1;
		// The store id is tried first, then the path. A bookId of 0 means the item is not a store
		// book.
		BookItem old = bookId != 0 ? queryBookID(bookId) : null;
		if (old == null && !TextUtils.isEmpty(item.mFile)) {
			old = queryBook(item.mFile);
		}
		if (old == null) {
			// insertBook repeats the path lookup, finds nothing here, and so creates both the row
			// and its shelf row.
			return insertBook(item);
		}
		item.mID = old.mID;
		updateBook(item);
		return old.mID;
	}

	/** 按 id 更新书籍记录，返回更新的行数 */
	public synchronized long updateBook(BookItem item) {
		if (item == null) return 0;
		try {
			int rows;
			// A positive id selects the row; otherwise the row is found by path.
			if (item.mID > 0) {
				rows = update(TABLENAME_BOOKLIST, bookValues(item), "id = ?", new String[] { String.valueOf(item.mID) });
			} else {
				rows = update(TABLENAME_BOOKLIST, bookValues(item), "path = ?", new String[] { item.mFile });
			}
			// 从隐藏改为显示的书回到书架上
			if (rows > 0 && !item.mShelfHide && item.mID > 0 && queryShelfItemClassById(item.mID) == null) {
				addShelfItem(item);
			}
			return rows;
		} catch (Exception e) {
			LOG.E(TAG, "updateBook", e);
			return 0;
		}
	}

	/**
	 * Writes only ext_txt3 for the row with item.mID and leaves the other columns alone.
	 */
	public void updateBookQuanPin(BookItem item) {
		if (item == null) return;
		ContentValues v = new ContentValues();
		v.put("ext_txt3", item.getPinYinALL());
		update(TABLENAME_BOOKLIST, v, "id = ?", new String[] { String.valueOf(item.mID) });
	}

	public BookItem queryBook(String path) {
		return queryOneBook("path = ?", new String[] { path });
	}

	public BookItem queryBook(long id) {
		return queryOneBook("id = ?", new String[] { String.valueOf(id) });
	}

	/** 路径相同的书；没有时找同一书城 id（非 0）存在别的路径下的书 */
	public BookItem queryBook(String path, String bookId) {
		BookItem book = queryBook(path);
		// bookId arrives as text. Empty or "0" means not a store book, so there is no fallback
		// lookup.
		if (book == null && !TextUtils.isEmpty(bookId) && !"0".equals(bookId)) {
			book = queryOneBook("bookid = ?", new String[] { bookId });
		}
		return book;
	}

	public BookItem queryBookID(int bookId) {
		return queryOneBook("bookid = ?", new String[] { String.valueOf(bookId) });
	}

	public BookItem queryBookID(int bookId, int type) {
		return queryOneBook("bookid = ? and type = ?", new String[] { String.valueOf(bookId), String.valueOf(type) });
	}

	/** 同一书城 id 存在其他路径下的书 */
	public BookItem queryBookIDWithoutPath(int bookId, String path) {
		// A null path is bound as an empty string. A row whose own path is null does not match,
		// because comparing null with <> is never true in SQL.
		return queryOneBook("bookid = ? and path <> ?", new String[] { String.valueOf(bookId), path == null ? "" : path });
	}

	public boolean queryBookIDIsExist(int bookId) {
		return queryBookID(bookId) != null;
	}

	public boolean queryBookIDIsExist(int bookId, int type) {
		return queryBookID(bookId, type) != null;
	}

	public BookItem queryBookByISBN(String isbn) {
		return queryOneBook("isbn = ?", new String[] { isbn });
	}

	/**
	 * Includes hidden books, ordered by id.
	 */
	public ArrayList<BookItem> queryALLBook() {
		return queryBookList(null, null);
	}

	/** 书架上的书（含 _id 列），调用者关闭 cursor */
	public Cursor queryBooks(String selection, String orderBy, String[] selectionArgs) {
		return query(TABLENAME_BOOKLIST, new String[] { "*", "id as _id" }, selection, selectionArgs, null, null, orderBy);
	}

	/** 不在任何文件夹里的书，按书架顺序 */
	public Cursor queryAllBookWithoutCategory() {
		// The join drops books with no book row in shelfitem. Ordering by shelfItemOrder puts the
		// most recently added or pushed items first, since those get the lowest numbers.
		return rawQuery("select b.*, b.id as _id from booklist b join shelfitem s on s.shelfItemId = b.id and s."
				+ SHELF_ITEM_BOOK + " where b.class = ? and b.shelfhide <> 1 order by s.shelfItemOrder",
				new String[] { CLASS_BOOKSHELF });
	}

	/** 书籍的期刊/资源信息 */
	public Cursor queryCatalogItemById(long id) {
		return query(TABLENAME_BOOKLIST, new String[] { "id", "resource_id", "resource_name", "resource_type", "resource_version" },
				"id = ?", new String[] { String.valueOf(id) }, null, null, null);
	}

	/** 书架上的期刊，最近读的在前，最多 maxNum 本 */
	public synchronized ArrayList<BookUpdateItem> queryMagazineUpdateBook(int maxNum) {
		ArrayList<BookUpdateItem> items = new ArrayList<BookUpdateItem>();
		Cursor c = null;
		try {
			// Selects rows with resource_type 1 and a non-zero resource_id. A maxNum of 0 or less
			// means no limit.
			c = query(TABLENAME_BOOKLIST, new String[] { "bookid", "resource_id", "resource_version" },
					"resource_type = 1 and resource_id <> 0", null, null, null, "readlasttime desc",
					maxNum > 0 ? String.valueOf(maxNum) : null);
			while (c.moveToNext()) {
				BookUpdateItem item = new BookUpdateItem();
				// Columns are read by position in the projection: 0 is bookid, 1 is resource_id, 2
				// is resource_version.
				item.mBookId = c.getInt(0);
				item.mMaxId = c.getInt(2);
				item.mUpdateType = BookUpdateItem.UpdateType.MAGIC;
				item.add(BookUpdateItem.BOOK_UPDATE_KEY_MAGIC_ID, c.getInt(1));
				items.add(item);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Util.close(c);
		}
		return items;
	}

	/** 恢复数据后，把没有书架项的期刊放回书架 */
	public synchronized void addOtherMagazine() {
		// The subquery matches book rows of both types, so a periodical already on the top level
		// or in a folder is skipped and never gets a second shelf row.
		ArrayList<BookItem> books = queryBookList("resource_type = 1 and shelfhide <> 1 and id not in (select shelfItemId from shelfitem where "
				+ SHELF_ITEM_BOOK + ")", null);
		for (BookItem book : books) {
			// Each book is placed by its own class, creating its folder on the top level if the
			// folder is missing.
			addShelfItem(book);
		}
	}

	/** 书架上所有书城书籍的 id */
	public synchronized ArrayList<Integer> getAllBookid() {
		// Includes hidden books; distinct collapses rows that share a store id.
		return queryIds("select distinct bookid from booklist where bookid > 0", null);
	}

	public synchronized ArrayList<Integer> getAllExtraBookid() {
		return queryIds("select bookid from extra where bookid > 0", null);
	}

	/**
	 * Returns an empty list on error or no rows.
	 */
	private ArrayList<Integer> queryIds(String sql, String[] args) {
		ArrayList<Integer> ids = new ArrayList<Integer>();
		Cursor c = null;
		try {
			c = rawQuery(sql, args);
			while (c.moveToNext()) {
				ids.add(c.getInt(0));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Util.close(c);
		}
		return ids;
	}

	/** 书架上书城书籍的 id，以逗号分隔 */
	public String getBookShelfIds() {
		ArrayList<Integer> ids = queryIds("select distinct bookid from booklist where bookid > 0 and shelfhide <> 1", null);
		// For example, ids 12 and 34 give "12,34"; no ids give an empty string.
		return TextUtils.join(",", ids);
	}

	/** 书架上有扩展信息的书；各条件为空时不参与筛选，fuzzyStr 匹配书名或作者 */
	public synchronized ArrayList<BookExtraInfo> getBookExtraInfos(String fuzzyStr, String publisherStr, String categoryNameStr) {
		ArrayList<BookExtraInfo> list = new ArrayList<BookExtraInfo>();
		// The join key is the store id, so one extra row pairs with every booklist row of that
		// store id. distinct removes only rows that are identical in all six columns.
		StringBuilder where = new StringBuilder("e.bookid = b.bookid");
		ArrayList<String> args = new ArrayList<String>();
		// Conditions and their arguments are appended in the same order so the placeholders line
		// up. fuzzyStr is bound twice, once for name and once for author.
		if (!TextUtils.isEmpty(fuzzyStr)) {
			where.append(" and (e.name like ? or e.author like ?)");
			// Only the value is bound, so any % or _ inside fuzzyStr still act as LIKE wildcards.
			args.add("%" + fuzzyStr + "%");
			args.add("%" + fuzzyStr + "%");
		}
		if (!TextUtils.isEmpty(publisherStr)) {
			where.append(" and e.publisher = ?");
			args.add(publisherStr);
		}
		if (!TextUtils.isEmpty(categoryNameStr)) {
			where.append(" and e.category = ?");
			args.add(categoryNameStr);
		}
		Cursor c = null;
		try {
			c = rawQuery("select distinct e.bookid, e.name, e.author, e.publisher, e.category, b.path from extra e, booklist b where "
					+ where, args.toArray(new String[args.size()]));
			while (c.moveToNext()) {
				BookExtraInfo info = new BookExtraInfo();
				info.mBookId = c.getInt(0);
				info.mBookName = c.getString(1);
				info.mAuthor = c.getString(2);
				info.mPublisher = c.getString(3);
				info.mCategoryName = c.getString(4);
				info.mFilePath = c.getString(5);
				list.add(info);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Util.close(c);
		}
		return list;
	}

	/**
	 * 书名或作者含 key 的书架书籍的出版社和分类，供筛选：{"publisher":[...],"category":[...]}
	 */
	public String getBookExtraSortInfosByFuzzyKey(String key) {
		ArrayList<BookExtraInfo> infos = getBookExtraInfos(key, null, null);
		// LinkedHashSet drops repeats and keeps first-seen order; for example, publishers A, B, A
		// become [A, B]. With no matches the result is {"publisher":[],"category":[]}.
		LinkedHashSet<String> publishers = new LinkedHashSet<String>();
		LinkedHashSet<String> categories = new LinkedHashSet<String>();
		for (BookExtraInfo info : infos) {
			if (!TextUtils.isEmpty(info.mPublisher)) publishers.add(info.mPublisher);
			if (!TextUtils.isEmpty(info.mCategoryName)) categories.add(info.mCategoryName);
		}
		JSONObject json = new JSONObject();
		try {
			json.put("publisher", new JSONArray(publishers));
			json.put("category", new JSONArray(categories));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	/** 删除书籍记录与书架项；书签和划线由 DbTriggers 的触发器删除 */
	public synchronized void deleteBook(long id) {
		// The shelf row is deleted before the book row, and both deletes notify the shelf. Only
		// book rows are removed, so a folder left empty stays until deleteFolderIfIsEmpty runs.
		delete(TABLENAME_SHELFITEM, "shelfItemId = ? and " + SHELF_ITEM_BOOK, new String[] { String.valueOf(id) });
		delete(TABLENAME_BOOKLIST, "id = ?", new String[] { String.valueOf(id) });
	}

	/** 删除这一路径的书；没有这本书时返回 false */
	public synchronized boolean deleteBook(String path) {
		BookItem book = queryBook(path);
		if (book != null) {
			deleteBook(book.mID);
		}
		return book != null;
	}

	/**
	 * Removes every row with this store id, each together with its shelf row.
	 */
	public synchronized void deleteBookByBookId(int bookId) {
		for (BookItem book : queryBookList("bookid = ?", new String[] { String.valueOf(bookId) })) {
			deleteBook(book.mID);
		}
	}

	/** 书架格子里的一本书 */
	public BookHolder creatHolder(Cursor cursor) {
		if (cursor == null) return null;
		// Reads one item at the cursor's current position. Returns null when the cursor is null or
		// the wrapper reads nothing.
		List<BookHolder> holders = new BookItemCursorWrapper(cursor).readItemsData(cursor.getPosition(), 1);
		return holders.isEmpty() ? null : holders.get(0);
	}

	public DownloadState initState(String bookPath) {
		// Uses a wrapper with no cursor, so only the path drives the result.
		return new BookItemCursorWrapper(null).initState(bookPath);
	}

	// ---------------------------------------------------------------------------------- 书架与文件夹

	/** class 是书架本身（书不在文件夹里）或书架的保留名 "全部分类"、"全部图书"，不能作文件夹名 */
	public static boolean isFolderTypeBookShelf(String className) {
		// Null or empty counts as the shelf itself, matching how bookValues stores an empty class.
		return TextUtils.isEmpty(className) || CLASS_BOOKSHELF.equals(className)
				|| "\u5168\u90e8\u5206\u7c7b".equals(className) || "\u5168\u90e8\u56fe\u4e66".equals(className);
	}

	/** 书籍加到书架或所属文件夹的最前面，文件夹不存在时建在书架最前面 */
	private void addShelfItem(BookItem item) {
		// Hidden books get no shelf row; updateBook adds one once the book is shown. The method is
		// not synchronized itself, and its callers insertBook, updateBook and addOtherMagazine
		// hold the adapter lock.
		if (item.mShelfHide) return;
		ContentValues v = new ContentValues();
		v.put("shelfItemId", item.mID);
		if (isFolderTypeBookShelf(item.mClass)) {
			v.put("shelfItemType", SHELF_TYPE_BOOK);
			v.put("shelfItemClass", CLASS_BOOKSHELF);
			// One below the current minimum puts the book first. For example, with orders from
			// 999998 up, the book gets 999997; on an empty shelf queryFirstOrder gives 1000000, so
			// the book gets 999999.
			v.put("shelfItemOrder", queryFirstOrder() - 1);
			v.put("shelfItemOrderInFolder", -1);
		} else {
			if (!queryIfExisClassNameFolder(item.mClass)) {
				// A missing folder is created at the front of the top level before the book's
				// place inside it is worked out.
				insertShelfItemFolder(item.mClass, queryFirstOrder() - 1);
			}
			v.put("shelfItemType", SHELF_TYPE_BOOK_IN_FOLDER);
			v.put("shelfItemClass", item.mClass);
			// An in-folder book has no top-level slot; its position lives in
			// shelfItemOrderInFolder.
			v.put("shelfItemOrder", -1);
			// For an empty folder queryFirstInFolderOrder gives 1000000, so the first book gets
			// 999999.
			v.put("shelfItemOrderInFolder", queryFirstInFolderOrder(item.mClass) - 1);
		}
		insert(TABLENAME_SHELFITEM, null, v);
	}

	public synchronized void insertShelfItemFolder(String className, int order) {
		ContentValues v = new ContentValues();
		// Folder rows use shelfItemId -1. It does not check for an existing folder of the same
		// name; addShelfItem checks before calling.
		v.put("shelfItemId", -1);
		v.put("shelfItemType", SHELF_TYPE_FOLDER);
		v.put("shelfItemClass", className);
		v.put("shelfItemOrder", order);
		v.put("shelfItemOrderInFolder", -1);
		insert(TABLENAME_SHELFITEM, null, v);
	}

	public boolean queryIfExisClassNameFolder(String className) {
		return queryInt("select count(*) from shelfitem where shelfItemType = " + SHELF_TYPE_FOLDER + " and shelfItemClass = ?",
				new String[] { className }, 0) > 0;
	}

	/**
	 * Returns defValue when there is no row, when the first column is null (as min and max give
	 * over no rows), or on error. Only the first row is read.
	 */
	private synchronized int queryInt(String sql, String[] args, int defValue) {
		Cursor c = null;
		try {
			c = rawQuery(sql, args);
			return c.moveToFirst() && !c.isNull(0) ? c.getInt(0) : defValue;
		} catch (Exception e) {
			e.printStackTrace();
			return defValue;
		} finally {
			Util.close(c);
		}
	}

	/**
	 * Returns null for no row or on error. A NULL value in the first column also comes back as
	 * null.
	 */
	private synchronized String queryString(String sql, String[] args) {
		Cursor c = null;
		try {
			c = rawQuery(sql, args);
			return c.moveToFirst() ? c.getString(0) : null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			Util.close(c);
		}
	}

	/** 书架第一层（书与文件夹）最小的序号，书架为空时为 1000000 */
	public int queryFirstOrder() {
		return queryInt("select min(shelfItemOrder) from shelfitem where " + SHELF_ITEM_TOP, null, ORDER_START);
	}

	/** 书架第一层最大的序号，书架为空时为 -1 */
	public int queryLastOrder() {
		// Any real top-level order is above -1, so callers can use -1 to spot an empty top level.
		return queryInt("select max(shelfItemOrder) from shelfitem where " + SHELF_ITEM_TOP, null, -1);
	}

	public int queryFirstInFolderOrder(String className) {
		// Smallest order among book rows of this folder. An empty or unknown folder gives 1000000.
		return queryInt("select min(shelfItemOrderInFolder) from shelfitem where shelfItemType = " + SHELF_TYPE_BOOK_IN_FOLDER
				+ " and shelfItemClass = ?", new String[] { className }, ORDER_START);
	}

	/** 书的书架序号，没有时为 -1 */
	public int queryShelfOrderById(long id) {
		return queryInt("select shelfItemOrder from shelfitem where shelfItemId = ? and " + SHELF_ITEM_BOOK,
				new String[] { String.valueOf(id) }, -1);
	}

	public int queryShelfOrderInFolderById(long id) {
		// Also -1 for a top-level book, whose shelfItemOrderInFolder is stored as -1.
		return queryInt("select shelfItemOrderInFolder from shelfitem where shelfItemId = ? and " + SHELF_ITEM_BOOK,
				new String[] { String.valueOf(id) }, -1);
	}

	/** 文件夹的书架序号，没有时为 -1 */
	public int queryShelfOrderByClass(String className) {
		return queryInt("select shelfItemOrder from shelfitem where shelfItemType = " + SHELF_TYPE_FOLDER + " and shelfItemClass = ?",
				new String[] { className }, -1);
	}

	public String queryShelfItemClassById(long id) {
		// Gives CLASS_BOOKSHELF for a top-level book, the folder name for a book in a folder, and
		// null when the book has no shelf row. updateBook and pushBookToFirstOrder rely on that
		// null.
		return queryString("select shelfItemClass from shelfitem where shelfItemId = ? and " + SHELF_ITEM_BOOK,
				new String[] { String.valueOf(id) });
	}

	public String queryBookListClassById(String path) {
		// Looks up by path and returns booklist.class. This can differ from shelfItemClass,
		// because updateBookClass and the shelf updates are separate calls.
		return queryString("select class from booklist where path = ?", new String[] { path });
	}

	/** 两本书中书架序号大的（排在后面的）那本的路径 */
	public String compareOrderByBookId(String path1, String path2) {
		// A path with no book row in shelfitem drops out of the join, so the other path is
		// returned, or null if neither has one. In-folder books have shelfItemOrder -1 and lose to
		// any top-level book.
		return queryString("select b.path from booklist b join shelfitem s on s.shelfItemId = b.id and s." + SHELF_ITEM_BOOK
				+ " where b.path in (?, ?) order by s.shelfItemOrder desc limit 1", new String[] { path1, path2 });
	}

	/** 所有文件夹名，按书架顺序 */
	public synchronized ArrayList<String> queryShelfItemAllClass() {
		// Reads folder rows only, so a class used by books that has no folder row is missing here,
		// unlike in queryAllClassfy.
		return queryStrings("select shelfItemClass from shelfitem where shelfItemType = " + SHELF_TYPE_FOLDER
				+ " order by shelfItemOrder", null);
	}

	/** 书籍所用的所有分类（文件夹）名 */
	public synchronized LinkedList<String> queryAllClassfy() {
		// Reads booklist.class, hidden books included, leaving out NULL and CLASS_BOOKSHELF.
		return new LinkedList<String>(queryStrings("select distinct class from booklist where class is not null and class <> ?",
				new String[] { CLASS_BOOKSHELF }));
	}

	/** 分类下书城书籍的 id */
	public synchronized String[] queryStoreBookIdsByClass(String className) {
		// Hidden books are included; ids come back as strings.
		ArrayList<String> ids = queryStrings("select bookid from booklist where class = ? and bookid > 0", new String[] { className });
		return ids.toArray(new String[ids.size()]);
	}

	/**
	 * Returns an empty list on error or no rows.
	 */
	private ArrayList<String> queryStrings(String sql, String[] args) {
		ArrayList<String> list = new ArrayList<String>();
		Cursor c = null;
		try {
			c = rawQuery(sql, args);
			while (c.moveToNext()) {
				list.add(c.getString(0));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Util.close(c);
		}
		return list;
	}

	/** 文件夹里的书（含 _id 列），按文件夹内顺序 */
	public Cursor queryShelfItemBooks(String className, String selection, String[] selectionArgs) {
		StringBuilder sql = new StringBuilder("select b.*, b.id as _id, s.shelfItemOrderInFolder from shelfitem s join booklist b on s.shelfItemId = b.id where s.shelfItemType = "
				+ SHELF_TYPE_BOOK_IN_FOLDER + " and s.shelfItemClass = ?");
		ArrayList<String> args = new ArrayList<String>();
		args.add(className);
		// The caller's selection is wrapped in parentheses so an "or" inside it cannot escape the
		// folder filter. Its arguments are added after className to follow placeholder order.
		if (!TextUtils.isEmpty(selection)) {
			sql.append(" and (").append(selection).append(")");
			// selectionArgs are ignored when selection is empty.
			if (selectionArgs != null) {
				for (String a : selectionArgs) args.add(a);
			}
		}
		sql.append(" order by s.shelfItemOrderInFolder");
		// The caller closes the returned cursor.
		return rawQuery(sql.toString(), args.toArray(new String[args.size()]));
	}

	public Cursor queryShelfInFolderItemsByClass(String className) {
		// Returns shelfitem columns only, with no book data, in folder order.
		return rawQuery("select * from shelfitem where shelfItemType = " + SHELF_TYPE_BOOK_IN_FOLDER
				+ " and shelfItemClass = ? order by shelfItemOrderInFolder", new String[] { className });
	}

	public Cursor queryShelfFolderBooks(String sql, String[] selectionArgs) {
		// Passes the SQL and arguments straight to rawQuery; the caller closes the cursor.
		return rawQuery(sql, selectionArgs);
	}

	public Cursor queryAllShelfFolder() {
		// All folder rows, in top-level order.
		return rawQuery("select * from shelfitem where shelfItemType = " + SHELF_TYPE_FOLDER + " order by shelfItemOrder", null);
	}

	public void updateShelfItemFolderQuanPin(String className, String quanPin) {
		ContentValues v = new ContentValues();
		// Stored on the folder row; updateShelfClassByClass clears it on rename.
		v.put("item_ext_txt1", quanPin);
		update(TABLENAME_SHELFITEM, v, "shelfItemType = " + SHELF_TYPE_FOLDER + " and shelfItemClass = ?", new String[] { className });
	}

	public void updateBookClass(long id, String className) {
		ContentValues v = new ContentValues();
		// Changes only booklist.class. The shelf row is moved with separate calls such as
		// updateShelfItemAll.
		v.put("class", className);
		update(TABLENAME_BOOKLIST, v, "id = ?", new String[] { String.valueOf(id) });
	}

	/** 书籍改名后的分类 */
	public void updateClass(String oldClass, String newClass) {
		ContentValues v = new ContentValues();
		v.put("class", newClass);
		// Renames the class on every matching book, hidden books included.
		update(TABLENAME_BOOKLIST, v, "class = ?", new String[] { oldClass });
	}

	/** 文件夹改名：文件夹项和其中的书 */
	public void updateShelfClassByClass(String oldClass, String newClass) {
		ContentValues v = new ContentValues();
		v.put("shelfItemClass", newClass);
		// The filter matches the folder row and its book rows alike, since all carry the name. The
		// stored pinyin is cleared because it was set for the old name.
		v.putNull("item_ext_txt1");
		update(TABLENAME_SHELFITEM, v, "shelfItemClass = ?", new String[] { oldClass });
	}

	/** 书的书架项：分类、文件夹内序号、书架序号和类型 */
	public void updateShelfItemAll(long id, String className, int orderInFolder, int order, int type) {
		ContentValues v = new ContentValues();
		v.put("shelfItemClass", className);
		v.put("shelfItemOrderInFolder", orderInFolder);
		v.put("shelfItemOrder", order);
		v.put("shelfItemType", type);
		String[] args = new String[] { String.valueOf(id) };
		// Update-or-insert: when the book has no book row yet, the same values plus shelfItemId
		// create one. Later lookups filter on SHELF_ITEM_BOOK, so type must be 1 or 3 for the row
		// to be found again.
		if (update(TABLENAME_SHELFITEM, v, "shelfItemId = ? and " + SHELF_ITEM_BOOK, args) == 0) {
			v.put("shelfItemId", id);
			insert(TABLENAME_SHELFITEM, null, v);
		}
	}

	public void updateShelftype(long id, int type) {
		ContentValues v = new ContentValues();
		v.put("shelfItemType", type);
		// Changes the type only; the class and both orders are left as they were.
		update(TABLENAME_SHELFITEM, v, "shelfItemId = ? and " + SHELF_ITEM_BOOK, new String[] { String.valueOf(id) });
	}

	public void updateShelfOrderById(long id, int order) {
		ContentValues v = new ContentValues();
		v.put("shelfItemOrder", order);
		// Sets only the top-level order of the book's row.
		update(TABLENAME_SHELFITEM, v, "shelfItemId = ? and " + SHELF_ITEM_BOOK, new String[] { String.valueOf(id) });
	}

	public void updateShelfOrderByClass(String className, int order) {
		ContentValues v = new ContentValues();
		v.put("shelfItemOrder", order);
		update(TABLENAME_SHELFITEM, v, "shelfItemType = " + SHELF_TYPE_FOLDER + " and shelfItemClass = ?", new String[] { className });
	}

	public void updateShelfOrderInFolderById(long id, int order) {
		ContentValues v = new ContentValues();
		v.put("shelfItemOrderInFolder", order);
		update(TABLENAME_SHELFITEM, v, "shelfItemId = ? and " + SHELF_ITEM_BOOK, new String[] { String.valueOf(id) });
	}

	public void updateShelfOrderInFolder(long id, int order) {
		// Same as updateShelfOrderInFolderById.
		updateShelfOrderInFolderById(id, order);
	}

	/** 拖到后面：书架第一层序号在 (from, to] 的项前移一位 */
	public void updateShelfOrderSubtract1FromTo(int from, int to) {
		// For example, moving an item from 5 to 8 shifts the items at 6, 7 and 8 down to 5, 6 and
		// 7. That frees 8 for the moved item, which this call does not touch because 5 is outside
		// (5, 8].
		execSQL("update shelfitem set shelfItemOrder = shelfItemOrder - 1 where " + SHELF_ITEM_TOP
				+ " and shelfItemOrder > ? and shelfItemOrder <= ?", new Object[] { from, to });
	}

	/** 拖到前面：书架第一层序号在 [from, to) 的项后移一位 */
	public void updateShelfOrderPlus1FromTo(int from, int to) {
		// For example, moving an item from 8 to 5 with from 5 and to 8 shifts the items at 5, 6
		// and 7 up to 6, 7 and 8. That frees 5, and the moved item at 8 is left alone.
		execSQL("update shelfitem set shelfItemOrder = shelfItemOrder + 1 where " + SHELF_ITEM_TOP
				+ " and shelfItemOrder >= ? and shelfItemOrder < ?", new Object[] { from, to });
	}

	/** 从文件夹拖出到 from 处：书架第一层序号在 [from, to] 的项后移一位 */
	public void updateShelfOrderByFolderPlus1FromTo(int from, int to) {
		// Both ends are included because the item leaving the folder still has shelfItemOrder -1,
		// so no top-level row needs to be kept out of the range.
		execSQL("update shelfitem set shelfItemOrder = shelfItemOrder + 1 where " + SHELF_ITEM_TOP
				+ " and shelfItemOrder >= ? and shelfItemOrder <= ?", new Object[] { from, to });
	}

	public void updateShelfOrderInFolderSubtract1FromTo(int from, int to, String className) {
		// The same shift as updateShelfOrderSubtract1FromTo, limited to book rows of one folder.
		// Arguments bind in the order className, from, to.
		execSQL("update shelfitem set shelfItemOrderInFolder = shelfItemOrderInFolder - 1 where shelfItemType = "
				+ SHELF_TYPE_BOOK_IN_FOLDER + " and shelfItemClass = ? and shelfItemOrderInFolder > ? and shelfItemOrderInFolder <= ?",
				new Object[] { className, from, to });
	}

	public void updateShelfOrderInFolderPlus1FromTo(int from, int to, String className) {
		// The in-folder counterpart of updateShelfOrderPlus1FromTo, with the half-open range
		// [from, to).
		execSQL("update shelfitem set shelfItemOrderInFolder = shelfItemOrderInFolder + 1 where shelfItemType = "
				+ SHELF_TYPE_BOOK_IN_FOLDER + " and shelfItemClass = ? and shelfItemOrderInFolder >= ? and shelfItemOrderInFolder < ?",
				new Object[] { className, from, to });
	}

	/** 书排到书架最前面；在文件夹里时文件夹排到最前面，书排到文件夹最前面 */
	public synchronized void pushBookToFirstOrder(long id) {
		String className = queryShelfItemClassById(id);
		// A book with no shelf row, such as a hidden one, is left alone.
		if (className == null) return;
		if (isFolderTypeBookShelf(className)) {
			// An item already first keeps its number. For example, with the book at 999998 and the
			// minimum at 999997, the book moves to 999996.
			if (queryShelfOrderById(id) != queryFirstOrder()) {
				updateShelfOrderById(id, queryFirstOrder() - 1);
			}
		} else {
			// The folder is brought to the front first, then the book within the folder.
			pushFolderToFirstOrder(className);
			if (queryShelfOrderInFolderById(id) != queryFirstInFolderOrder(className)) {
				updateShelfOrderInFolderById(id, queryFirstInFolderOrder(className) - 1);
			}
		}
	}

	public synchronized void pushFolderToFirstOrder(String className) {
		// For a folder with no row, queryShelfOrderByClass gives -1, and the update then matches
		// no row.
		if (queryShelfOrderByClass(className) != queryFirstOrder()) {
			updateShelfOrderByClass(className, queryFirstOrder() - 1);
		}
	}

	public void deleteShelfItemBookById(long id) {
		// Removes only the book's row; its folder row stays even if now empty.
		delete(TABLENAME_SHELFITEM, "shelfItemId = ? and " + SHELF_ITEM_BOOK, new String[] { String.valueOf(id) });
	}

	/** 文件夹里没有书时删掉文件夹 */
	public synchronized void deleteFolderIfIsEmpty(String className) {
		// The shelf itself and the reserved names are never folder rows, so there is nothing to
		// delete.
		if (isFolderTypeBookShelf(className)) return;
		// Counts booklist rows with this class, hidden books included, so a folder that holds only
		// hidden books is kept.
		if (queryInt("select count(*) from booklist where class = ?", new String[] { className }, 0) == 0) {
			delete(TABLENAME_SHELFITEM, "shelfItemType = " + SHELF_TYPE_FOLDER + " and shelfItemClass = ?", new String[] { className });
		}
	}

	public void deleteFolderIfIsEmpty(ArrayList<String> classNames) {
		// Skips a null list. Each name is checked on its own call, so each check takes and
		// releases the adapter lock.
		if (classNames == null) return;
		for (String className : classNames) {
			deleteFolderIfIsEmpty(className);
		}
	}

	/** 删掉已没有书的文件夹 */
	public void clearInvalidClass(LinkedList<String> classNames) {
		// Same as the list form of deleteFolderIfIsEmpty.
		if (classNames == null) return;
		for (String className : classNames) {
			deleteFolderIfIsEmpty(className);
		}
	}

	// ---------------------------------------------------------------------------------- 书签

	private static BookMark readMark(Cursor c) {
		// Reads columns by name, so the cursor must include every marklist column.
		BookMark mark = new BookMark();
		mark.mID = c.getLong(c.getColumnIndex("id"));
		mark.mBookID = c.getLong(c.getColumnIndex("markbookid"));
		mark.mSummary = c.getString(c.getColumnIndex("marksummary"));
		mark.mPositon = c.getString(c.getColumnIndex("markposition"));
		mark.mPercent = c.getFloat(c.getColumnIndex("markpercent"));
		mark.mStyle = c.getInt(c.getColumnIndex("markstyle"));
		mark.mDate = c.getLong(c.getColumnIndex("marktime"));
		return mark;
	}

	/** 返回书签 id，失败为 -1 */
	public synchronized long insertBookMark(BookMark mark) {
		if (mark == null) return -1;
		ContentValues v = new ContentValues();
		v.put("markbookid", mark.mBookID);
		v.put("marksummary", mark.mSummary);
		v.put("markposition", mark.mPositon);
		v.put("markpercent", mark.mPercent);
		v.put("markstyle", mark.mStyle);
		v.put("marktime", mark.mDate);
		try {
			long id = insert(TABLENAME_MARKLIST, null, v);
			// The id is written back even when the insert returned -1.
			mark.mID = id;
			return id;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	/** 一本书的书签，最新的在前 */
	public synchronized ArrayList<BookMark> queryBookMarksA(long bookId) {
		// Returns an empty list on error or when the book has no marks.
		ArrayList<BookMark> list = new ArrayList<BookMark>();
		Cursor c = null;
		try {
			c = query(TABLENAME_MARKLIST, null, "markbookid = ?", new String[] { String.valueOf(bookId) }, null, null, "marktime desc");
			while (c.moveToNext()) {
				list.add(readMark(c));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Util.close(c);
		}
		return list;
	}

	/**
	 * Looks up one mark by primary key; returns null when absent or on error.
	 */
	public synchronized BookMark queryBookMarksByKeyId(long id) {
		Cursor c = null;
		try {
			c = query(TABLENAME_MARKLIST, null, "id = ?", new String[] { String.valueOf(id) }, null, null, null);
			return c.moveToFirst() ? readMark(c) : null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			Util.close(c);
		}
	}

	public boolean queryByUniQuecheckBookMarkExsit(long bookId, String position) {
		// A null position is bound as an empty string. It then matches only marks stored with an
		// empty position, not ones stored as NULL.
		return queryInt("select count(*) from marklist where markbookid = ? and markposition = ?",
				new String[] { String.valueOf(bookId), position == null ? "" : position }, 0) > 0;
	}

	public synchronized boolean deleteBookMark(long id) {
		// True only when a row was actually removed.
		return delete(TABLENAME_MARKLIST, "id = ?", new String[] { String.valueOf(id) }) > 0;
	}

	public synchronized boolean deleteBookMark(long bookId, String position) {
		// A null position is bound as an empty string, as in queryByUniQuecheckBookMarkExsit.
		return delete(TABLENAME_MARKLIST, "markbookid = ? and markposition = ?",
				new String[] { String.valueOf(bookId), position == null ? "" : position }) > 0;
	}

	public synchronized boolean deleteBookMarks(ArrayList<BookMark> marks) {
		if (marks == null) return false;
		boolean deleted = false;
		// One transaction wraps the loop. deleteBookMark re-enters the synchronized lock on the
		// same thread. The result is true if at least one mark was removed.
		beginTransaction();
		try {
			for (BookMark mark : marks) {
				deleted |= deleteBookMark(mark.mID);
			}
			// Without this call, endTransaction rolls back every delete; an exception in the loop
			// skips it and so undoes them all.
			setTransactionSuccessful();
		} finally {
			endTransaction();
		}
		return deleted;
	}

	public synchronized boolean deleteBookMarkByBookId(long bookId) {
		// True if any mark for the book was removed.
		return delete(TABLENAME_MARKLIST, "markbookid = ?", new String[] { String.valueOf(bookId) }) > 0;
	}

	// ---------------------------------------------------------------------------------- 划线与笔记

	private static ContentValues highLightValues(BookHighLight h) {
		// Leaves out id and marktime, which callers add themselves. Without an idea, the four idea
		// columns are left out, so an insert gets their default of 0 and an update keeps their
		// stored values.
		ContentValues v = new ContentValues();
		v.put("bookid", h.bookId);
		v.put("positionstart", h.positionS);
		v.put("positionend", h.positionE);
		v.put("positionstartl", h.positionSL);
		v.put("positionendl", h.positionEL);
		v.put("summary", h.summary);
		v.put("remark", h.remark);
		v.put("color", h.color);
		v.put("uniquecheck", h.unique);
		v.put("chaptername", h.chapterName);
		if (h.mIdea != null) {
			v.put("chapterid", h.mIdea.chapterId);
			v.put("paragraphid", h.mIdea.paragraphId);
			v.put("paragraphoffset", h.mIdea.paragraphOffset);
			v.put("notetype", h.mIdea.noteType);
		}
		return v;
	}

	private static BookHighLight readHighLight(Cursor c) {
		BookHighLight h = new BookHighLight();
		// marktime is read into style. An idea object is always built, even for rows whose idea
		// columns still hold the defaults.
		h.id = c.getLong(c.getColumnIndex("id"));
		h.bookId = c.getLong(c.getColumnIndex("bookid"));
		h.positionS = c.getString(c.getColumnIndex("positionstart"));
		h.positionE = c.getString(c.getColumnIndex("positionend"));
		h.positionSL = c.getLong(c.getColumnIndex("positionstartl"));
		h.positionEL = c.getLong(c.getColumnIndex("positionendl"));
		h.summary = c.getString(c.getColumnIndex("summary"));
		h.remark = c.getString(c.getColumnIndex("remark"));
		h.color = c.getInt(c.getColumnIndex("color"));
		h.style = c.getLong(c.getColumnIndex("marktime"));
		h.unique = c.getString(c.getColumnIndex("uniquecheck"));
		h.chapterName = c.getString(c.getColumnIndex("chaptername"));
		h.mIdea = new ParagraphIdeaBean();
		// The idea carries the highlight's row id as notesId.
		h.mIdea.notesId = h.id;
		h.mIdea.chapterId = c.getInt(c.getColumnIndex("chapterid"));
		h.mIdea.chapterName = h.chapterName;
		h.mIdea.paragraphId = c.getDouble(c.getColumnIndex("paragraphid"));
		h.mIdea.paragraphOffset = c.getInt(c.getColumnIndex("paragraphoffset"));
		h.mIdea.noteType = c.getInt(c.getColumnIndex("notetype"));
		return h;
	}

	/** 返回划线 id，失败为 -1。没有时间的用当前时间 */
	public synchronized long insertHighLight(BookHighLight h) {
		if (h == null) return -1;
		// A style of 0 counts as unset. The current time is stored back on h, so the caller sees
		// the value that was written.
		if (h.style == 0) {
			h.style = System.currentTimeMillis();
		}
		ContentValues v = highLightValues(h);
		v.put("marktime", h.style);
		try {
			return insert(TABLENAME_HIGHLIGHT, null, v);
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	public synchronized int updateHighLight(BookHighLight h) {
		if (h == null) return 0;
		ContentValues v = highLightValues(h);
		v.put("marktime", h.style);
		// Writes marktime from style as it stands, even when it is 0.
		return update(TABLENAME_HIGHLIGHT, v, "id = ?", new String[] { String.valueOf(h.id) });
	}

	/** 按书和起止位置更新，updateTime 为 true 时也写入时间；返回更新的行数 */
	public synchronized int updateHighLightByPostion(BookHighLight h, boolean updateTime) {
		if (h == null) return 0;
		ContentValues v = highLightValues(h);
		if (updateTime) {
			v.put("marktime", h.style);
		}
		return update(TABLENAME_HIGHLIGHT, v, "bookid = ? and positionstart = ? and positionend = ?",
				new String[] { String.valueOf(h.bookId), h.positionS == null ? "" : h.positionS, h.positionE == null ? "" : h.positionE });
	}

	/** 一本书的划线，调用者关闭 cursor */
	public Cursor queryHighLights(long bookId) {
		// Newest first; the caller closes the cursor.
		return query(TABLENAME_HIGHLIGHT, null, "bookid = ?", new String[] { String.valueOf(bookId) }, null, null, "marktime desc");
	}

	public synchronized ArrayList<BookHighLight> queryHighLightsList(long bookId) {
		// Returns an empty list on error or when there are no highlights.
		ArrayList<BookHighLight> list = new ArrayList<BookHighLight>();
		Cursor c = null;
		try {
			c = queryHighLights(bookId);
			while (c.moveToNext()) {
				list.add(readHighLight(c));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Util.close(c);
		}
		return list;
	}

	private synchronized BookHighLight queryOneHighLight(String sql, String[] args) {
		Cursor c = null;
		try {
			c = rawQuery(sql, args);
			// Only the first row is read; returns null for no row or on error.
			return c.moveToFirst() ? readHighLight(c) : null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			Util.close(c);
		}
	}

	public BookHighLight queryHighLightByKeyID(long id) {
		// Returns the highlight with this primary key, or null.
		return queryOneHighLight("select * from highlight where id = ?", new String[] { String.valueOf(id) });
	}

	/** unique 为 书城id + "_" + 起始位置 + 结束位置 */
	public BookHighLight queryHighLightByUnique(int bookId, String unique) {
		// The key is rebuilt in SQL from the booklist store id, joined through highlight.bookid =
		// booklist.id. For example, store id 12 with positions 'a' and 'b' gives '12_ab'. A NULL
		// position makes the whole concatenation NULL, so that row never matches.
		return queryOneHighLight("select h.* from highlight h join booklist b on h.bookid = b.id where b.bookid = ? and "
				+ "(b.bookid || '_' || h.positionstart || h.positionend) = ?", new String[] { String.valueOf(bookId), unique });
	}

	/** 起止位置相同的划线的 id，没有时为 -1 */
	public long queryNoteIdByUnique(String positionS, String positionE) {
		return queryInt("select id from highlight where positionstart = ? and positionend = ?",
				new String[] { positionS == null ? "" : positionS, positionE == null ? "" : positionE }, -1);
	}

	/** 一组划线，调用者关闭 cursor */
	public Cursor queryHighLightByKeyIds(long[] ids) {
		// Adds one placeholder per id; for example, ids {4, 9} give "id in (?,?)" with args
		// ["4","9"]. A null or empty array gives "id in ()", which SQLite accepts and which
		// matches nothing.
		int n = ids == null ? 0 : ids.length;
		StringBuilder in = new StringBuilder();
		String[] args = new String[n];
		for (int i = 0; i < n; i++) {
			in.append(i == 0 ? "?" : ",?");
			args[i] = String.valueOf(ids[i]);
		}
		return rawQuery("select * from highlight where id in (" + in + ")", args);
	}

	public synchronized boolean deleteHighLight(long id) {
		// True only when a row was removed.
		return delete(TABLENAME_HIGHLIGHT, "id = ?", new String[] { String.valueOf(id) }) > 0;
	}

	public synchronized boolean deleteHighLightByBookId(long bookId) {
		// Removes every highlight of the book; true if any was removed.
		return delete(TABLENAME_HIGHLIGHT, "bookid = ?", new String[] { String.valueOf(bookId) }) > 0;
	}

	// ---------------------------------------------------------------------------------- 签到

	/** 保存用户当天的签到状态（同一用户同一天只留一条） */
	public synchronized void insertSignData(SignData data) {
		if (data == null) return;
		ContentValues v = new ContentValues();
		v.put("userid", data.userId);
		v.put("signdate", data.formatDate);
		v.put("signed", data.is_signed ? 1 : 0);
		v.put("isdefault", data.isDefault ? 1 : 0);
		v.put("current_ts", data.current_ts);
		v.put("cachetime", data.cacheTime);
		try {
			String[] args = new String[] { data.userId == null ? "" : data.userId, data.formatDate == null ? "" : data.formatDate };
			// Updates first and inserts only when no row matched, which is what keeps a single row
			// per user and date.
			if (update(TABLENAME_SIGN, v, "userid = ? and signdate = ?", args) == 0) {
				insert(TABLENAME_SIGN, null, v);
			}
		} catch (Exception e) {
			// Errors are printed and dropped; the caller gets no signal.
			e.printStackTrace();
		}
	}

	public synchronized SignData querySignData(String userId, String date) {
		Cursor c = null;
		try {
			c = query(TABLENAME_SIGN, null, "userid = ? and signdate = ?",
					new String[] { userId == null ? "" : userId, date == null ? "" : date }, null, null, "id desc");
			if (!c.moveToFirst()) return null;
			SignData data = new SignData();
			data.userId = c.getString(c.getColumnIndex("userid"));
			data.formatDate = c.getString(c.getColumnIndex("signdate"));
			data.is_signed = c.getInt(c.getColumnIndex("signed")) == 1;
			data.isDefault = c.getInt(c.getColumnIndex("isdefault")) == 1;
			data.current_ts = c.getLong(c.getColumnIndex("current_ts"));
			data.cacheTime = c.getInt(c.getColumnIndex("cachetime"));
			return data;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			Util.close(c);
		}
	}

	// ---------------------------------------------------------------------------------- 漫画打开方式

	public void createOpenModeTB() {
		// The openmode table is created by this call, not by init, and its bookid is text. The
		// unbound execSQL is used, so no shelf notification follows.
		execSQL(createSql(TABLENAME_OPENMODE,
				"id", "integer primary key autoincrement",
				"bookid", "text",
				"screenmode", "integer",
				"customopentype", "integer",
				"initialopentype", "integer",
				"readtype", "integer"));
	}

	/** 一本书在一种屏幕方向（1 竖屏，2 横屏）下的打开方式，只留一条 */
	public synchronized void insertOpenModeAC(CartoonOpenOptions type) {
		if (type == null) return;
		ContentValues v = new ContentValues();
		v.put("bookid", type.mBookId);
		v.put("screenmode", type.mScreenMode);
		v.put("customopentype", type.mCustomOpenType);
		v.put("initialopentype", type.mInitialOpenType);
		v.put("readtype", type.mReadType);
		String[] args = new String[] { type.mBookId == null ? "" : type.mBookId, String.valueOf(type.mScreenMode) };
		// Update-or-insert keyed on bookid and screenmode.
		if (update(TABLENAME_OPENMODE, v, "bookid = ? and screenmode = ?", args) == 0) {
			insert(TABLENAME_OPENMODE, null, v);
		}
	}

	public synchronized CartoonOpenOptions queryCartoonOpenType(String bookId, boolean isPortrait) {
		Cursor c = null;
		try {
			c = query(TABLENAME_OPENMODE, null, "bookid = ? and screenmode = ?",
					new String[] { bookId == null ? "" : bookId, isPortrait ? "1" : "2" }, null, null, null);
			if (!c.moveToFirst()) return null;
			CartoonOpenOptions o = new CartoonOpenOptions();
			o.mBookId = c.getString(c.getColumnIndex("bookid"));
			o.mScreenMode = c.getInt(c.getColumnIndex("screenmode"));
			o.mCustomOpenType = c.getInt(c.getColumnIndex("customopentype"));
			o.mInitialOpenType = c.getInt(c.getColumnIndex("initialopentype"));
			o.mReadType = c.getInt(c.getColumnIndex("readtype"));
			return o;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			Util.close(c);
		}
	}

	public void deleteOpenType(String bookId) {
		// Removes the book's rows for both screen modes.
		delete(TABLENAME_OPENMODE, "bookid = ?", new String[] { bookId == null ? "" : bookId });
	}

	public void clearOpenModeAC() {
		// A null where clause removes every row in the table.
		delete(TABLENAME_OPENMODE, null, null);
	}

	/** 建表的列：列名与列类型，原样拼入建表语句 */
	public static class ColumnDef {
		/**
		 * Both fields are public and unchecked; createSql copies them into the SQL as given.
		 */
		public String FieldName;
		public String FieldType;

		public ColumnDef(String name, String type) {
			FieldName = name;
			FieldType = type;
		}
	}
}
