/*
 * Answers queries on the local cloud-bookshelf database and keeps that database usable. checkDB
 * handles a cloud.db that lacks the cloud table by backing it up and replacing it. When the file
 * is missing, it restores from a per-user backup. It then prunes books through deleteUnuseBooks
 * and switches the search SQL to newest-first order. The list queries written here turn a cursor
 * into CloudBook objects, close the cursor, and return null rather than an empty list when nothing
 * matches.
 */
package app.cloud.sync;

import android.database.Cursor;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cloud3.vo.CloudBook;
import com.torbedor.iReader.tools.Util;

import app.cloud.CloudBookDatabase;
import app.book.FileDeleter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CloudBookManager {

	private static CloudBookManager instance;
	/**
	 * Five %s slots: author, name, pinyin and pinyinall get the full keyword and the last pinyin
	 * slot gets its first character; each %%%s%% formats to %keyword%, a LIKE substring match,
	 * with no ordering until checkDB replaces this string.
	 */
	private String searchSql = "select * from " + CloudBookDatabase.getCloudTableName() + " where status <> 1 and (author like '%%%s%%' or name like '%%%s%%' or pinyin like '%%%s%%' or (pinyinall like '%%%s%%' and pinyin like '%%%s%%'))";

	private CloudBookManager() {
	}

	public static CloudBookManager getInstance() {
		if (instance == null) {
			synchronized (CloudBookManager.class) {
				if (instance == null) {
					instance = new CloudBookManager();
				}
			}
		}

		return instance;
	}

	/**
	 * Closing also drops the singleton, so the next getInstance builds a manager with the
	 * unordered searchSql until checkDB runs again.
	 */
	public void close() {
		CloudBookDatabase.getInstance().close();
		instance = null;
	}
	
	public int getCloudBookTotalCount() {
		int count = 0;
		Cursor c = null;
		try {
			// Counts rows whose status is not 1, the same filter the searches use; an error or
			// empty cursor leaves the count at 0.
			String sql = "select count(*) from " + CloudBookDatabase.getCloudTableName() + " where status <> 1";
			c = CloudBookDatabase.getInstance().execRawQuery(sql);
			if (c != null && c.moveToFirst()) {
				count = c.getInt(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Util.close(c);
		}
		return count;
	}

	public void insertOrUpdateCloudBooks(List<CloudBook> books) {
		CloudBookDatabase.getInstance().insertOrUpdateCloudBooks(books);
	}

	public void checkDB() {
		File innerDBFile = new File(PATH.getDataBaseDir() + "cloud.db");
		if (innerDBFile.exists()) {
			// A cloud.db that exists but lacks the cloud table is copied aside, deleted, then
			// replaced from the current account's backup if one exists.
			boolean hasTable = CloudBookDatabase.getInstance().hasTable(CloudBookDatabase.getCloudTableName());
			if (!hasTable) {
				backupCloudDB(innerDBFile);
				restoreCloudDB(innerDBFile);
			}
		} else { //didnt found cloud.db
			restoreCloudDB(innerDBFile);
		}
		// Runs on every check, whether or not a restore happened.
		CloudBookDatabase.getInstance().deleteUnuseBooks();
		// From here on, searches come back newest update first.
		searchSql = "select * from " + CloudBookDatabase.getCloudTableName() + " where status <> 1 and (author like '%%%s%%' or name like '%%%s%%' or pinyin like '%%%s%%' or (pinyinall like '%%%s%%' and pinyin like '%%%s%%')) order by updatetime desc";
	}

	public List<CloudBook> qureyBookSortByUpdateTime(int startIndex, int count) {
		return CloudBookDatabase.getInstance().queryBookSortByUpdateTime(startIndex, count);
	}

	public Cursor qureyBookSortByUpdateTime() {
		return CloudBookDatabase.getInstance().queryBookSortByUpdateTime();
	}

	public List<CloudBook> qureyBookSortByTime() {
		// Reads the whole updatetime-sorted cursor into a list sized to its row count; a null or
		// empty cursor gives null.
		Cursor ce = CloudBookDatabase.getInstance().queryBookSortByUpdateTime();
		List<CloudBook> cloudBooks = null;
		if (ce != null && ce.getCount() > 0) {
			SimpleDateFormat sf = new SimpleDateFormat("yyyy/MM");
			Date date = new Date();
			cloudBooks = new ArrayList<CloudBook>(ce.getCount());
			while (ce.moveToNext()) {
				CloudBook book = CloudBookDatabase.cursorToCloudBook(ce);
				date.setTime(book.mUpdateTime);
				cloudBooks.add(book);
			}
		}
		Util.close(ce);
		return cloudBooks;
	}

	public List<CloudBook> queryAllBookSortByName() {
		return CloudBookDatabase.getInstance().queryAllBookSortByName();
	}

	public List<CloudBook> queryBookSortBought(boolean isBought) {
		// Rows are read by position 0 to count-1, and a null or empty cursor gives null.
		Cursor ce = CloudBookDatabase.getInstance().rawQueryAllBookSortBought(isBought);
		List<CloudBook> cloudBooks = null;
		int count = 0;
		if (ce != null) {
			count = ce.getCount();
		}
		if (count > 0) {
			cloudBooks = new ArrayList<CloudBook>(ce.getCount());
			for (int i = 0; i < count; i++) {
				ce.moveToPosition(i);
				CloudBook book = CloudBookDatabase.cursorToCloudBook(ce);
				cloudBooks.add(book);
			}
		}
		Util.close(ce);
		return cloudBooks;
	}

	/**
	 * 执行查询功能
	 */
	public List<CloudBook> queryBookBySearch(String search) {
		List<CloudBook> result = null;
		// A null or empty keyword returns null without touching the database.
		if (search == null || "".equals(search))
			return result;

		Cursor ce = null;
		try {
			// 转义单引号，避免关键字破坏SQL语句
			String safe = search.replace("'", "''");
			// Single quotes are doubled in every argument. Because the fifth argument is only the
			// first character, keyword zs matches pinyinall like '%zs%' together with pinyin like
			// '%z%'.
			String sql = String.format(searchSql, safe, safe, safe, safe, String.valueOf(search.charAt(0)).replace("'", "''"));
			ce = CloudBookDatabase.getInstance().execRawQuery(sql);
			result = CloudBookDatabase.cursorToCloudBooks(ce);
			// An empty result is returned as null, and the finally block still closes the cursor.
			if (result == null || result.size() <= 0)
				return null;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Util.close(ce);
		}
		return result;
	}


	/**
	 * 查询书籍，除去书架里的书
	 */
	public List<CloudBook> queryBooksExcludeBookshelf() {

		List<CloudBook> result = null;
		Cursor ce = null;
		try {
			// Starts from all cloud books, newest first, then drops those whose id appears in the
			// local booklist table.
			result = CloudBookManager.getInstance().qureyBookSortByTime();
			String sql = "select bookid from booklist";
			ce = DBAdapter.getInstance().execRawQuery(sql);
			if (ce != null && ce.getCount() > 0) {
				List<CloudBook> bookshelfBooks = new ArrayList<CloudBook>();
				while (ce.moveToNext()) {
					CloudBook bookshelfBook = new CloudBook();
					int bookID = ce.getInt(ce.getColumnIndex("bookid"));
					bookshelfBook.mBookId = bookID;
					bookshelfBooks.add(bookshelfBook);
				}

				if (result != null && bookshelfBooks != null) {
					// removeAll compares with CloudBook.equals against placeholders that carry
					// only mBookId; when booklist has no rows, the full list is returned
					// unchanged.
					result.removeAll(bookshelfBooks);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Util.close(ce);
		}
		return result;
	}

	public boolean deleteCloudBook(String bookIds) {

		return CloudBookDatabase.getInstance().hideCloudBook(bookIds);
	}

	private void backupCloudDB(File src) {
		// The backup name comes from the user name recorded in the database; the connection is
		// closed before the file is copied and the database deleted.
		File outDBFile = new File(PATH.getBackupDir() + CloudBookDatabase.getBackUpDBName(CloudBookDatabase.getInstance().getUserNameOfDB()));
		CloudBookDatabase.getInstance().close();
		FileDeleter fileUtils = new FileDeleter();
		fileUtils.copy(src, outDBFile);
		APP.getAppContext().deleteDatabase("cloud.db");
	}

	private void restoreCloudDB(File dst) {
		// Looks for the backup of the currently signed-in account, and does nothing when it is
		// absent.
		File outDBFile = new File(PATH.getBackupDir() + CloudBookDatabase.getBackUpDBName(Account.getInstance().getUserName()));
		if (outDBFile.exists()) {
			FileDeleter fileUtils = new FileDeleter();
			boolean restoreSucc = fileUtils.copy(outDBFile, dst);
			if (restoreSucc) {
				// If the restored copy still has no cloud table, both the database and the backup
				// file are deleted, so later checks find no backup to restore.
				boolean hasTable = CloudBookDatabase.getInstance().hasTable(CloudBookDatabase.getCloudTableName());
				if (!hasTable) {
					CloudBookDatabase.getInstance().close();
					APP.getAppContext().deleteDatabase("cloud.db");
					outDBFile.delete();
				}
			}
		}
	}
}
