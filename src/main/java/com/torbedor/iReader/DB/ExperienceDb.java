/*
 * Keeps a per-book record of reading time in its own SQLite file and can total it across all
 * books. One shared instance is created lazily, takes its helper and a writable database in init,
 * and every public method is synchronized on that instance. Each report is keyed by book path: the
 * first report for a path inserts a row, and later reports add to that row's stored time. The
 * total comes from a SQL sum over every row, and rows can be cleared all at once.
 */
package com.torbedor.iReader.DB;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torbedor.iReader.task.ReadTask;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;

/** @Description 体验版本所需阅读时长的数据库 */
public class ExperienceDb extends DbHelper{
	
	// DB 参数
	public static final String DATABASE_NAME    = "experience.db";
	/**
	 * The version is passed to the open helper, so its onUpgrade or onDowngrade runs when this
	 * number differs from the one stored in the file.
	 */
	public static final int    DATABASE_VER         = 1; //数据库版本

	//记录每本书籍id，书名，书籍路径以及哦阅读时长 
	public static final String TABLENAME_BOOK_READ = "experience_book_read";
	
	public static final String KEY_ID              = "id";
	public static final String KEY_ID_AS           = "_id";
	
	public static final String KEY_BOOK_ID         = "bookid"; 
	public static final String KEY_BOOK_NAME       = "bookname"; 
	public static final String KEY_BOOK_PATH       = "bookpath"; 
	public static final String KEY_READ_TIME       = "readtime";
	
	public static final String KEY_EXT_PARAMS1     = "params1";//备用参数
	public static final String KEY_EXT_PARAMS2     = "params2";
	public static final String KEY_EXT_PARAMS3     = "params3";//备用参数
	public static final String KEY_EXT_PARAMS4     = "params4";
	
	/**
	 * Alias given to the sum in the total query, so the result column can be found by name.
	 */
	public static final String KEY_ACCUMULATE_TIME = "_accumulatetime";
	
	/**
	 * The helper and the open database are held for the life of the instance; close drops the
	 * shared instance so the next getInstance builds a new one.
	 */
	private ExperienceDbHelper dbHelper;
	private SQLiteDatabase database;
	private static ExperienceDb instance;
	
	/**
	 * Private so that instances come only from getInstance; init runs here, so the database is
	 * opened as the object is built.
	 */
	private ExperienceDb()
	{
		init();
	}
	
	/**
	 * Produces the create statement for the reading table, which the helper runs when the database
	 * file is first created. The read time is declared as text with a default of 0, and SQLite
	 * still adds to it and sums it as a number.
	 */
	public synchronized String getSQLCreateReadTable()
	{
		ArrayList<DbHelper.ColumnInfo> fields = new ArrayList<DbHelper.ColumnInfo>();
		
		fields.add(new DbHelper.ColumnInfo(KEY_ID,                      "integer primary key autoincrement"   ));
		fields.add(new DbHelper.ColumnInfo(KEY_BOOK_ID,                 "integer"                             ));
		fields.add(new DbHelper.ColumnInfo(KEY_BOOK_NAME,               "text"                                ));
		fields.add(new DbHelper.ColumnInfo(KEY_BOOK_PATH,               "text"                                ));
		fields.add(new DbHelper.ColumnInfo(KEY_READ_TIME,               "text default 0"                      ));
		fields.add(new DbHelper.ColumnInfo(KEY_EXT_PARAMS1,             "text"                                ));
		fields.add(new DbHelper.ColumnInfo(KEY_EXT_PARAMS2,             "text"                                ));
		fields.add(new DbHelper.ColumnInfo(KEY_EXT_PARAMS3,             "text"                                ));
		fields.add(new DbHelper.ColumnInfo(KEY_EXT_PARAMS4,             "text"                                ));
		 
		StringBuilder sb = new StringBuilder();
		sb.append("create table if not exists ").append(TABLENAME_BOOK_READ).append(" (");

		int j = fields.size();
		for (int i = 0; i < j; i++)
		{
			DbHelper.ColumnInfo curField = fields.get(i);
			if (curField != null)
			{
				sb.append(curField.FieldName).append(" ").append(curField.FieldType);
				if (i != j - 1) sb.append(",");
			}
		}

		sb.append(");");

		return sb.toString();
	}
	
	/**
	 * Double-checked creation: the outer test skips locking once an instance exists, and the inner
	 * test stops two threads that both saw null from building two instances.
	 */
	public static ExperienceDb getInstance()
	{
		if (instance == null)
		{		
			synchronized (ExperienceDb.class) {			
				if (instance == null)
					instance = new ExperienceDb();
				
			}		
			
		}	
		
		return instance;
	}
	
	@Override
	public synchronized void init()
	{
		// The helper and the database are fetched only when still null, so repeat calls reuse
		// them. Any failure while opening is swallowed, which leaves database null.
		if (dbHelper == null)
			dbHelper = ExperienceDbHelper.getInstance();
		try
		{
			if (database == null)
				database = dbHelper.getWritableDatabase();
			open();
		}
		catch (Throwable e)
		{
		}



	}
	
	@Override
	public synchronized boolean isOpen() 
	{
		// A held database that has been closed counts as not open.
		return (database != null && database.isOpen());
	}
	
	@Override
	public synchronized void open()
	{
		if (!isOpen())
		{
			init();	
			dbHelper.getWritableDatabase();

		}
	}
	
	@Override
	public synchronized void close()
	{
		// Closing also sets the shared instance to null, so the next getInstance call builds and
		// opens a fresh object.
		if (database != null)
		{	
			database.close();
			instance = null;			
		}
	}
	
	//清除所有记录
	public synchronized void clearExperienceReadData() 
	{
		// Deleting with a null where clause removes every row, and the table itself stays.
		if (database != null)
			database.delete(TABLENAME_BOOK_READ, null, null);
	}
	
	/**
	 * A null task is ignored. The where clause matches on book path, so the path, not the book id,
	 * decides whether a row already exists.
	 */
	public synchronized void insertReadRecord(ReadTask task) 
	{
		if (task == null) {
			return;
		}
		String path = task.getBookPath();
		String where = KEY_BOOK_PATH + "=?";
		StringBuilder builder = new StringBuilder();
		builder.append("update ").append(TABLENAME_BOOK_READ).append(" set ");
		// The statement adds to the stored time rather than replacing it: with 120 stored and 30
		// reported, the row becomes 150.
		builder.append(KEY_READ_TIME).append("=(").append(KEY_READ_TIME).append("+");
		builder.append(" ?) where ").append(where);
		
		Cursor cursor = null;
		try {
			String[] columns = new String[] { KEY_ID };
			// Only the id column is fetched, because the query serves solely to test whether a row
			// with this path exists.
			cursor = database.query(TABLENAME_BOOK_READ, columns, where, new String[] { path }, null, null, null, null);
			// When more than one row has the same path, the update adds the time to each of them.
			if(cursor != null && cursor.getCount() > 0){
				database.execSQL(builder.toString(), new Object[] { task.getReadTime(), path });
			}
			else {
				// The first report for a path inserts book id, name, path and time; the extra
				// parameter columns stay null.
				ContentValues values = new ContentValues();
				values.put(KEY_BOOK_ID, task.getBookId());
				values.put(KEY_BOOK_NAME, task.getBookName());
				values.put(KEY_BOOK_PATH, task.getBookPath());
				values.put(KEY_READ_TIME, task.getReadTime());
				database.insert(TABLENAME_BOOK_READ, null, values);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Util.close(cursor);
		}
	}
	
	/**
	 * Returns every row and column, or null when there is no database; the caller must close the
	 * cursor.
	 */
	public synchronized Cursor queryAllData() 
	{
		return database != null ? database.query(TABLENAME_BOOK_READ, null, null, null, null, null, null) : null;
	}
	
	public synchronized int queryReadAccumulateTime() 
	{
		Cursor cursor = null;
		int timeCount = 0;
		StringBuilder builder = new StringBuilder();
		// Builds "select sum(readtime) as _accumulatetime from experience_book_read", which yields
		// one row whose value is null when the table is empty.
		builder.append("select sum(").append(KEY_READ_TIME).append(") as ").append(KEY_ACCUMULATE_TIME);
		builder.append( " from ").append(TABLENAME_BOOK_READ);
		try {
			cursor = database.rawQuery(builder.toString(), null);
			if(cursor != null && cursor.moveToFirst()){		
				int columIndex = cursor.getColumnIndex(KEY_ACCUMULATE_TIME);
				if(columIndex >= 0){
					// With an empty table the sum is null and getInt reads it as 0, so the result
					// stays 0.
					timeCount += cursor.getInt(columIndex);
				} else {
					LOG.E("LOG", "字段错误");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				Util.close(cursor);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		// Returns 0 when the query fails, since the exception is caught and only printed.
		return timeCount;
	}

}
