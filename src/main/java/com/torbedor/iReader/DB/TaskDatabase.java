/*
 * Stores per-book reading durations and per-day feature-usage flags in a SQLite database held by a
 * lazily created singleton, using the DbHelper base's query, insert, delete and execSQL wrappers.
 * In the duration tables the bookpath column holds each duration as a string encoded by
 * ReadTaskUtil; readers decode it with getDecodeDuration, and saveReadTimeRecord decodes, adds and
 * re-encodes it. Saves look up a row by account, date, book id and resource type, then either
 * rewrite it through updateReadTime or add it through insertReadTask. Feature usage is one row per
 * date whose four feature columns are merged by bitwise OR. upgradeReadTime copies rows from the
 * deprecated tables into their successors before dropping the old tables.
 */
package com.torbedor.iReader.DB;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import com.torbedor.iReader.task.FeatureTask;
import com.torbedor.iReader.task.ReadTask;
import com.torbedor.iReader.task.ReadTaskUtil;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 任务数据库
 * 
 * 新建表会执行sql{@link TaskDatabase#getSQLCreateFeatureTask} 
 */
public class TaskDatabase extends DbHelper
{
	
	/**
	 * Tag used for every log line written by this class.
	 */
	private static final String TAG = "TaskMgr";
	public static final String DATABASE_NAME = "task.db";

	/**
	 * Created on first getInstance call and cleared by close, so the next getInstance builds a new
	 * instance whose constructor runs init again.
	 */
	private static TaskDatabase instance;
	private TaskDbHelper dbHelper;

	private TaskDatabase()
	{
		// Opens the helper and the writable database once, at construction.
		init();
	}

	public static TaskDatabase getInstance()
	{
		// Double-checked locking: the outer test skips the lock once the instance exists, and the
		// inner test under the class lock stops two racing threads from each constructing one.
		if (instance == null)
		{
			synchronized (TaskDatabase.class)
			{
				if (instance == null)
				{
					instance = new TaskDatabase();
				}
			}
		}
		return instance;
	}

	@Override
	public synchronized void init()
	{
		// Only missing pieces are filled in, so calling init again after an open failure retries
		// the open without replacing a working helper or database.
		if (dbHelper == null)
		{
			dbHelper = TaskDbHelper.getInstance();
		}
		try
		{
			if (mDB == null)
			{
				mDB = dbHelper.getWritableDatabase();
			}
		}
		catch (Throwable e)
		{
			// An open failure is only logged, and mDB stays null until a later init succeeds.
			LOG.E(TAG, e.getMessage(), e);
		}
	}

	@Override
	public synchronized void close()
	{
		super.close();
		// Dropping the singleton here means a later getInstance reopens the database instead of
		// handing back a closed object.
		instance = null;
	}

	///////////////////////////////////////////////////////////////
	public void createTable() {
		// The feature table is created first, then three duration tables that share one column
		// layout: todayDuration, the history table and todayAccumalateDuration.
		execSQL(getSQLCreateFeatureTask());
		execSQL(getSqlCreateTodayReadTask());
		execSQL(getSqlCreateHistroyReadTime());
		execSQL(getSqlCreateTodayReadTime());
	}

	/*
	 * 阅读任务
	 */

	@Deprecated
	public static final String TABLENAME_READ_TASK = "todayReadTask";
	private static final String COLUMN_ACCOUNT = "account";
	private static final String COLUMN_BID = "bid";
	private static final String COLUMN_TIME = "time";
	private static final String COLUMN_FORMAT = "format";
	/**
	 * In the duration tables this column holds the encoded duration, not a path; toContentValues,
	 * updateReadTime and every reader use it that way.
	 */
	private static final String COLUMN_BOOK_PATH = "bookpath";
	private static final String COLUMN_DATE = "date";
	private static final String COLUMN_BOOK_NAME = "bookname";
	private static final String COLUMN_RES_TYPE = "resType";
	private static final String COLUMN_ACCUMULATE_TIME = "accumulatetime";

	@Deprecated
	public static final String TABLENAME_BOOK_READ = "readtask";
	public static final String TABLENAME_FEATURE_USE = "featuretask";
	public static final String TABLENAME_TODAY_ACCULATE_DURATION = "todayAccumalateDuration";
	public static final String TABLENAME_DURATION = "todayDuration";
	@Deprecated
	public static final String TABLENAME_HISTROY = "histroyDuration";
	@Deprecated
	public static final String TABLENAME_TODAY_ACCULATE_TIME = "todayAccumalateReadTime";
	@Deprecated
	public static final String TABLENAME_HISTROY_READ_TIME = "histroyReadTime";

	public static final int DATABASE_VER = 4;

	private static final String COLUMN_ID = "id";
	private static final String COLUMN_FEATURE1 = "feature1";
	private static final String COLUMN_FEATURE2 = "feature2";
	private static final String COLUMN_FEATURE3 = "feature3";
	private static final String COLUMN_FEATURE4 = "feature4";

	private static final String COLUMN_PARAMS1 = "params1";
	private static final String COLUMN_PARAMS2 = "params2";
	private static final String COLUMN_PARAMS3 = "params3";
	private static final String COLUMN_PARAMS4 = "params4";

	/**
	 * Index i of a FeatureTask maps to column i here; the array length of 4 caps how many features
	 * are stored and sets the length of the array queryFeatureAccumulate returns.
	 */
	public static final String[] KEY_FEATURES = {COLUMN_FEATURE1,COLUMN_FEATURE2,COLUMN_FEATURE3,COLUMN_FEATURE4 };
	

	public String getSqlCreateTodayReadTask() {
		// Each duration table gets a fresh column list, so all three tables share an identical
		// schema.
		List<ColumnInfo> fields = createDurationColumns();
		return generateCreateTableSql(TABLENAME_DURATION, fields);
	}

	public String getSqlCreateTodayReadTime() {
		List<ColumnInfo> fields = createDurationColumns();
		return generateCreateTableSql(TABLENAME_TODAY_ACCULATE_DURATION, fields);
	}

	public String getSqlCreateHistroyReadTime() {
		List<ColumnInfo> fields = createDurationColumns();
		return generateCreateTableSql(TABLENAME_HISTROY, fields);
	}

	/**
	 * 创建功能使用阅读表
	 *
	 * @return
	 */
	public synchronized String getSQLCreateFeatureTask() {
		List<ColumnInfo> fields = createFeatureTaskColumns();
		return generateCreateTableSql(TABLENAME_FEATURE_USE, fields);
	}

	/**
	 * 功能属性 表 列 信息
	 * 
	 * @return
	 */
	private List<ColumnInfo> createFeatureTaskColumns() {
		ArrayList<ColumnInfo> fields = new ArrayList<ColumnInfo>();
		// Rows carry no account; the date column is the only key insertFeatureTask uses to find
		// the row it merges into.
		fields.add(new ColumnInfo(COLUMN_ID, "integer primary key autoincrement"));
		fields.add(new ColumnInfo(COLUMN_DATE, "text"));
		
		fields.add(new ColumnInfo(COLUMN_FEATURE1, "text"));
		fields.add(new ColumnInfo(COLUMN_FEATURE2, "text"));
		fields.add(new ColumnInfo(COLUMN_FEATURE3, "text"));
		fields.add(new ColumnInfo(COLUMN_FEATURE4, "text"));
		
		// 扩展
		fields.add(new ColumnInfo(COLUMN_PARAMS1, "text"));
		fields.add(new ColumnInfo(COLUMN_PARAMS2, "text"));
		fields.add(new ColumnInfo(COLUMN_PARAMS3, "text"));
		fields.add(new ColumnInfo(COLUMN_PARAMS4, "text"));
		return fields;
	}

	/**
	 * 阅读时长表相关的列信息
	 * 
	 * @return
	 */
	private List<ColumnInfo> createDurationColumns() {
		List<ColumnInfo> fields = new ArrayList<ColumnInfo>();
		fields.add(new ColumnInfo(COLUMN_ID, "integer primary key autoincrement"));
		fields.add(new ColumnInfo(COLUMN_ACCOUNT, "text"));
		fields.add(new ColumnInfo(COLUMN_DATE, "text"));
		fields.add(new ColumnInfo(COLUMN_BID, "text"));
		fields.add(new ColumnInfo(COLUMN_FORMAT, "text"));
		// Writers in this class always store 0 here; upgradeReadTime still reads it from the old
		// tables.
		fields.add(new ColumnInfo(COLUMN_TIME, "text default 0"));

		fields.add(new ColumnInfo(COLUMN_RES_TYPE, "text"));
		fields.add(new ColumnInfo(COLUMN_BOOK_PATH, "text"));
		fields.add(new ColumnInfo(COLUMN_BOOK_NAME, "text"));

		// 扩展
		fields.add(new ColumnInfo(COLUMN_PARAMS1, "text"));
		fields.add(new ColumnInfo(COLUMN_PARAMS2, "text"));
		fields.add(new ColumnInfo(COLUMN_PARAMS3, "text"));
		fields.add(new ColumnInfo(COLUMN_PARAMS4, "text"));
		return fields;
	}


	/**
	 * ContentValues
	 * 
	 * @param task
	 * @return
	 */
	private ContentValues toContentValues(ReadTask task) {
		// Book name and the params columns are not set, so inserted rows leave them null.
		ContentValues values = new ContentValues();
		values.put(COLUMN_ACCOUNT, task.getUserName());
		values.put(COLUMN_DATE, task.getTaskDate());
		values.put(COLUMN_BID, task.getBookId());
		values.put(COLUMN_FORMAT, task.getFormat());
		values.put(COLUMN_TIME, 0);// 默认置为0
		values.put(COLUMN_RES_TYPE, task.getResType());
		// The encoded duration is stored in the bookpath column; the plain time column is written
		// as 0 on the line above.
		values.put(COLUMN_BOOK_PATH, task.getEncryDuration());
		return values;
	}

	/**
	 * 插入/更新 功能属性任务
	 * 
	 * @param task{@link FeatureTask}
	 * @throws IndexOutOfBoundsException
	 */
	public synchronized void insertFeatureTask(FeatureTask task) throws IndexOutOfBoundsException{
		if(task==null){
			return ;
		}
		// Features beyond the four columns are dropped: a task with 6 features stores only the
		// first 4, and one with 2 fills feature1 and feature2 and leaves the other columns alone.
		int len  = Math.min(task.getFeatureCount(),KEY_FEATURES.length) ;

		
		String selection = COLUMN_DATE + "=?";
		String[] columns = {COLUMN_ID};
		String[] selectionArgs = { task.getTaskDate()};
		Cursor cursor = null;
		try {
			// Checks whether a row already exists for the task's date; only the id column is
			// fetched because only existence matters.
			cursor = query(TABLENAME_FEATURE_USE, columns,selection,selectionArgs,null,null,null);
			if (cursor != null && cursor.getCount() > 0) {
				// 更新
				Object[] update = new Object[len+1];
				StringBuilder sqlSB = new StringBuilder();
				sqlSB.append("update ").append(TABLENAME_FEATURE_USE).append(" set ");
				for(int i = 0 ;i<len;i++){
					// Each column becomes "featureN=(featureN|?)", so new bits are OR-ed into the
					// stored value: a stored 5 (101) merged with 2 (010) becomes 7 (111). With len
					// 2 the statement reads "update featuretask set feature1=(feature1|?) ,
					// feature2=(feature2|?) where date=? ".
					sqlSB.append(KEY_FEATURES[i]).append("=(").append(KEY_FEATURES[i]).append("|?)");
					if(i!=len -1){
						sqlSB.append(" , ");
					}
				}
				sqlSB.append(" where ").append(COLUMN_DATE).append("=? ");
				String sql = sqlSB.toString();
				LOG.I("LOG","UPDATE FEATURE SQL:"+sql);
				for(int i = 0  ;i<len;i++){
					update[i] = task.getFeature(i);
				}
				// The last slot binds the date in the where clause, so only that day's row is
				// changed.
				update[len] = task.getTaskDate();
				execSQL(sql, update);
			} else {
				ContentValues values = new ContentValues();
				values.put(COLUMN_DATE, task.getTaskDate());
				for(int i = 0;i<len;i++){
					values.put(KEY_FEATURES[i], task.getFeature(i));
				}
				// First use on this date: a new row holds the date and the raw feature values, and
				// the unset columns stay null.
				insert(TABLENAME_FEATURE_USE, null, values);
			}
		} catch (Throwable e) {
			// Errors are logged and swallowed; callers get no signal that the write failed.
			LOG.E(TAG, e.getMessage(), e);
		} finally {
			Util.close(cursor);
		}
	}
	
	/**
	 * 获取功能属性集合
	 * 
	 * @return long数组 其元素解析是使用位或
	 */
	public synchronized long[] queryFeatureAccumulate() {
		// Starts as all zeros, which is what the caller gets back when the table is empty, a
		// feature column is missing or the query fails.
		long[] l = new long[KEY_FEATURES.length];
		Cursor cursor = null;
		boolean isOk = false;
		int[] index = new int[l.length];

		try {
			cursor = query(TABLENAME_FEATURE_USE, null, null, null, null, null,
					null);
			if (cursor != null && cursor.getCount() > 0) {
				isOk = true;
				for(int i =0;i<l.length;i++){
					index[i] = cursor.getColumnIndex(KEY_FEATURES[i]) ;
					// Reading goes ahead only if all four feature columns were found.
					isOk &= index[i]!=-1;
				}
				
			}
			while (isOk && cursor.moveToNext()) {
				for(int i =0;i<l.length;i++){
					// Rows from every date are OR-ed together, so a bit set on any day shows in
					// the result.
					l[i] |= cursor.getLong(index[i]);
				}
			}
		} catch (Throwable e) {
			LOG.E(TAG, e.getMessage(), e);
		} finally {
			Util.close(cursor);
		}
		return l;
	}


	/**
	 * 获取历史阅读时长
	 * @param account
	 * @return
	 * @throws JSONException
	 */
	@Deprecated
	public JSONArray getHistroyReadTimeJson(String account)
			throws JSONException {
		// Filters on account only, so every stored history row for that account is returned.
		String selection = COLUMN_ACCOUNT + " =? ";
		String[] selectionArgs = { account };
		JSONArray json = queryReadTimeJson(TABLENAME_HISTROY, selection,selectionArgs) ;
		return json;
	}

	/**
	 * 查询历史
	 * @param account
	 * @return
	 */
	@Deprecated
	public int queryHistroyReadTime(String account) {
		StringBuilder sbWhere = new StringBuilder() ;
		// Excludes club and listen rows; under SQL comparison rules a row with a null resType also
		// fails these != tests and is left out of the sum.
		sbWhere.append(COLUMN_ACCOUNT).append(" =? and ")
				.append(COLUMN_RES_TYPE)
				.append(" != 'club' and ")
				.append(COLUMN_RES_TYPE)
				.append(" != 'listen'");
		String[] selectionArgs = { account };
		return sumDurations(TABLENAME_HISTROY,sbWhere.toString(),selectionArgs);
	}

	@Deprecated
	public synchronized void saveHistroyReadTime(ReadTask task) {
		if(task == null){
			return ;
		}
		// History rows are matched by account, book id and resType only, with no date in the
		// selection.
		task.setDateString("0");

		String selection = COLUMN_ACCOUNT + " =? and " + COLUMN_BID + " =? and " + COLUMN_RES_TYPE +" =? ";
		String[] selectionArgs = {task.getUserName(),task.getBookId(),task.getResType()};
		// The first slot is a placeholder for the encoded duration that saveReadTimeRecord
		// replaces with the accumulated total; the other three mirror selectionArgs for the where
		// clause.
		String[] updateArgs = {task.getEncryDuration(),task.getUserName(),task.getBookId(),task.getResType()};
		
		saveReadTimeRecord(TABLENAME_HISTROY, task, selection, selectionArgs, updateArgs);
	}
	
	/**
	 *
	 * @param bookidList
	 */
	private synchronized void deleteHistroyBooks(String account, List<String> bookidList) {
		try {
			StringBuilder sqlSB = new StringBuilder();
			// Account and book ids are escaped with sqlEscapeString; String.valueOf turns a null
			// value into the text "null".
			sqlSB.append("delete from ").append(TABLENAME_HISTROY).append(" where "+COLUMN_ACCOUNT+" = ").append(DatabaseUtils.sqlEscapeString(String.valueOf(account))).append(" and bid in (");
			// Builds a comma-separated list such as "bid in ('12','34')"; the only caller skips
			// this method for an empty list.
			for (int i = 0; i < bookidList.size(); i++) {
				String bid =bookidList.get(i);
				if(i != 0){
					sqlSB.append(",");
				}
				sqlSB.append(DatabaseUtils.sqlEscapeString(String.valueOf(bid)));
			}
			sqlSB.append(")");
			String sql = sqlSB.toString();
			execSQL(sql);
			LOG.I(TAG, TABLENAME_HISTROY +" delete \n"+sql);
		} catch (Throwable e){
			LOG.E(TAG, TABLENAME_HISTROY+" delete error",e);
		}
	}
	/**
	 *  今日阅读时长
	 * @param account
	 * @param date
	 * @return
	 * @throws JSONException
	 */
	public JSONArray getTodayReadTimeJson(String account, String date)
			throws JSONException {
		// Selects one account's rows for a single date from todayDuration.
		String selection = COLUMN_ACCOUNT + " =? and " + COLUMN_DATE + " =? ";
		String[] selectionArgs = { account, date };
		JSONArray j = queryReadTimeJson(TABLENAME_DURATION, selection,selectionArgs) ;
		
		return j;
	}
	/**
	 * 累积阅读时长
	 *
	 * @param account
	 * @return
	 */
	public int queryAccumulateReadTimeTask(String account) {
		// Sums every date for the account in todayDuration, leaving out club and listen rows.
		StringBuilder sbWhere = new StringBuilder() ;
		sbWhere.append(COLUMN_ACCOUNT).append(" =? and ")
				.append(COLUMN_RES_TYPE)
				.append(" != 'club' and ")
				.append(COLUMN_RES_TYPE)
				.append(" != 'listen'");
		String[] selectionArgs = { account };
		return sumDurations(TABLENAME_DURATION,sbWhere.toString(),selectionArgs);
	}

	/**
	 *
	 * @param task
	 */
	public void saveTodayReadTask(ReadTask task) {
		if (task == null)
			return;
		// Account, date, book id and resType together identify one book's record for one day.
		String selection = COLUMN_ACCOUNT + " =? and " + COLUMN_DATE + " =? and "
				+ COLUMN_BID + " =? and " + COLUMN_RES_TYPE +" =? ";
		String[] selectionArgs = { task.getUserName(), task.getTaskDate(),
				task.getBookId(), task.getResType() };
		Cursor cursor = null;
		try {
			cursor = query(TABLENAME_DURATION, 
					null, 
					selection, 
					selectionArgs, 
					null, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()){
					// Order matters: the encoded duration binds the "bookpath =?" in
					// updateReadTime, and the remaining four values bind the selection in its own
					// order.
					Object[] update = { task.getEncryDuration(),task.getUserName(),task.getTaskDate(),
							task.getBookId(),task.getResType()};
					// Writes the task's encoded duration as given, replacing the stored value
					// rather than adding to it as saveReadTimeRecord does.
					updateReadTime(TABLENAME_DURATION, selection, update);
				}
			} else {
				// No record yet for this book on this day, so a new row is inserted with the
				// task's encoded duration.
				insertReadTask(TABLENAME_DURATION, task);
			}
		} catch (Throwable e) {
			LOG.E(TAG, TABLENAME_DURATION+" updateReadTime error\n" + task.toString(), e);
		} finally {
			Util.close(cursor);
		}
	}

	public int queryTodayReadTaskByBook(ReadTask task) {
		int time = 0;
		String selection = COLUMN_ACCOUNT + " =? and " + COLUMN_DATE + " =? and "
				+ COLUMN_BID + " =? and " + COLUMN_RES_TYPE +" =? ";
		String[] selectionArgs = { task.getUserName(), task.getTaskDate(),
				task.getBookId(), task.getResType() };
		Cursor cursor = null;
		try {
			cursor = query(TABLENAME_DURATION, null, selection, selectionArgs, null, null, null);
			// Only the first matching row is decoded; a decode or parse failure leaves the result
			// at 0.
			if (cursor != null && cursor.getCount() > 0
					&& cursor.moveToFirst()) {
				String encryDuration = cursor.getString(cursor.getColumnIndex(COLUMN_BOOK_PATH));
				try {
					String strDecode = ReadTaskUtil.getDecodeDuration(encryDuration);
					if (!TextUtils.isEmpty(strDecode)) {
						time = Integer.parseInt(strDecode);
					}
				} catch (Throwable e) {
					LOG.e(TAG, e);
				}
			}
		} catch (Throwable e) {
			LOG.E(TAG, e.getMessage(), e);
		} finally {
			Util.close(cursor);
		}
		return time;
	}
	
	public int queryTodayAcculateReadTime(String account,String date) {
		StringBuilder sbWhere = new StringBuilder() ;
		sbWhere.append(COLUMN_ACCOUNT).append(" =? and ")
		.append(COLUMN_DATE).append(" =? and ")
		.append(COLUMN_RES_TYPE)
		.append(" != 'club' and ")
		.append(COLUMN_RES_TYPE)
		.append(" != 'listen'");
		String[] selectionArgs = { account,date };
		// Sums one day's rows in todayAccumalateDuration, again leaving out club and listen.
		return sumDurations(TABLENAME_TODAY_ACCULATE_DURATION, sbWhere.toString(), selectionArgs);
	}

	/**
	 * 保存当天累积阅读时长 
	 * @param task
	 */
	public void saveTodayAcculateReadTime(ReadTask task) {
		
		String selection = COLUMN_ACCOUNT + " =? and " + COLUMN_DATE + " =? and "
		+ COLUMN_BID + " =? and " + COLUMN_RES_TYPE +" =? ";
		// Matches on getDateString rather than getTaskDate, which the todayDuration methods use.
		String[] selectionArgs = {task.getUserName(),task.getDateString(),task.getBookId(),task.getResType()};
		String[] updateArgs = {task.getEncryDuration(),task.getUserName(),task.getDateString(),task.getBookId(),task.getResType()};

		saveReadTimeRecord(TABLENAME_TODAY_ACCULATE_DURATION, task, selection, selectionArgs, updateArgs);
	}

	private void deleteAccumulateNotDate(String date) {
		String where = COLUMN_DATE+" !=?";
		String[] args = {date};
		// Keeps only the given date's rows; under SQL rules a row with a null date fails the !=
		// test and is also kept.
		delete(TABLENAME_TODAY_ACCULATE_DURATION, where, args);
		
	}
	/**
	 * 清空功能任务  删除非指定日期的累积时长
	 */
	public synchronized void clearReadAndFeatureTask (String date)
	{
		// Passing a null where clause removes every feature row, whatever its date.
		delete(TABLENAME_FEATURE_USE, null, null);
		deleteAccumulateNotDate(date);
	}
	
	public synchronized void clearTodayHistroyReadtime (String response,String account)
	{
		// The finally block marks the transaction successful on every exit, including the early
		// returns and caught errors, so any deletes already run are kept.
		beginTransaction();
		try {
			// The parsed object is keyed by date strings, each holding a "d1" array of objects
			// with a "bid"; an optional "history" key has the same "d1" shape.
			JSONObject json = ReadTaskUtil.getDataJson(response);
			if (json==null) {
				return;
			}
			JSONObject histroyArray = null;
			Iterator<String> iterator = json.keys();
			while (iterator.hasNext()) {
				String date = iterator.next();
				// The history entry is only saved here and handled after the loop, once all dated
				// entries are done.
				if ("history".equals(date)) {
					histroyArray = json.optJSONObject("history");
					continue;
				} else {
					JSONObject todayJson = json.optJSONObject(date);
					JSONArray todayArray = todayJson.optJSONArray("d1");
					if(todayArray==null||todayArray.length()==0){
						continue;
					}
					for(int i =0;i<todayArray.length();i++){
						JSONObject booksJson = todayArray.getJSONObject(i);
						String bid = booksJson.optString("bid");
						//删除 当天对应的时长
						StringBuilder sqlSB = new StringBuilder();
						// Deletes one book's todayDuration row for one account and date, with
						// every value escaped.
						sqlSB.append("delete from ").append(TABLENAME_DURATION).append(" where " + COLUMN_ACCOUNT + " = ").append(DatabaseUtils.sqlEscapeString(String.valueOf(account))).append(" and " + COLUMN_BID + " = ").append(DatabaseUtils.sqlEscapeString(bid)).append(" and " + COLUMN_DATE + " = ").append(DatabaseUtils.sqlEscapeString(date));
						String sql = sqlSB.toString();
						boolean success = execSQL(sql);
						LOG.I(TAG, TABLENAME_DURATION + " delete \n" + sql+success);
					}

				}
			}
			// History book ids are removed from the history table for this account in one batched
			// delete.
			if (histroyArray!=null) {
				JSONArray todayArray = histroyArray.optJSONArray("d1");
				if(todayArray==null||todayArray.length()==0){
					return;
				}

				List<String> bidList = parseBookIds(todayArray);
				if (bidList.size()>0) {
					deleteHistroyBooks(account,bidList);
				}
			}
		} catch (Throwable e1) {
			e1.printStackTrace();
		} finally {
			setTransactionSuccessful();
			endTransaction();
		}
	}

	/**
	 * Collects the "bid" of each entry; optString yields "" when the key is missing, so such
	 * entries add an empty id.
	 */
	private List<String> parseBookIds (JSONArray todayArray) {
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < todayArray.length(); i++) {
			JSONObject booksJson = todayArray.optJSONObject(i);
			String bid = booksJson.optString("bid");
			list.add(bid);
		}
		return list;
	}
	/**
	 * Removes every row of the given table for the account; failures are only logged.
	 */
	private synchronized void deleteTableByAccount (String table ,String account)
	{
		try {
			delete(table,COLUMN_ACCOUNT+" = ? ", new String[]{account});
			LOG.I(TAG, table +" delete ");
		} catch (Throwable e){
			LOG.E(TAG, table+" delete error",e);
		}
	}
	/**
	 * 插入新数据，未查到用户账号数据，进行插入
	 * 
	 * @param task
	 */
	private synchronized void insertReadTask(String table,ReadTask task) {
		// Builds the row with toContentValues, so its time column is 0 and its bookpath holds the
		// task's encoded duration.
		ContentValues values = toContentValues(task);
		long insertId = insert(table, null, values);
		// A returned id of -1 is logged as an error, and the info log below is written either way.
		if (insertId == -1) {
			LOG.E(TAG, "insertReadTime error");
		}
		LOG.I(TAG, table +" insert \n"+task.toString());
	}

	public synchronized Map<String, List<ReadTask>> getReadTimeMap(
			String account) {
		String selection = COLUMN_ACCOUNT + " =? ";
		String[] selectionArgs = { account };
		Cursor cursor = null;
		// LinkedHashMap keeps dates in the order first met; since rows come newest id first,
		// recently inserted dates lead and each list is newest first.
		Map<String, List<ReadTask>> map = new LinkedHashMap<String, List<ReadTask>>();
		try {
			cursor = query(TABLENAME_DURATION, null, selection,
					selectionArgs, null, null, COLUMN_ID + " DESC");
			if (cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					try {
						String date = cursor.getString(cursor.getColumnIndex(COLUMN_DATE));
						List<ReadTask> list;
						// Groups rows by date, reusing the date's list when it already exists.
						if (map.containsKey(date)) {
							list = map.get(date);
						} else {
							list = new ArrayList<ReadTask>();
						}
						ReadTask task = new ReadTask();
						String encryDuration = cursor.getString(cursor.getColumnIndex(COLUMN_BOOK_PATH));
						task.mDateString = date ;
						task.mAccount = account;
						task.mEncryDuration = encryDuration;
						// Decoded through decodeDuration, so a bad or empty value gives a read
						// time of 0.
						task.mReadTime = decodeDuration(encryDuration);
						task.mBookId = cursor.getString(cursor.getColumnIndex(COLUMN_BID));
						task.mFormat = cursor.getString(cursor.getColumnIndex(COLUMN_FORMAT));
						task.mResType= cursor.getString(cursor.getColumnIndex(COLUMN_RES_TYPE));
						
						list.add(task);
						map.put(date, list);
					} catch (Throwable e) {
						LOG.E(TAG, TABLENAME_DURATION+" query error json", e);
					}
				}
			}
		} catch (Throwable e) {
			LOG.E(TAG, TABLENAME_DURATION+" getReadTimeJson error", e);
		} finally {
			Util.close(cursor);
		}
		
		return map;
	}


	/**
	 * Returns 0 when the decoded string is empty, decoding throws or the text is not an integer.
	 */
	private int decodeDuration(String encryDuration) {
		int decodeDuration = 0 ;
		try {
			String strDecode = ReadTaskUtil.getDecodeDuration(encryDuration);
			if (!TextUtils.isEmpty(strDecode)) {
				decodeDuration = Integer.parseInt(strDecode);
			}
		} catch (Throwable e) {
			LOG.e(TAG, e); 
		}
		return decodeDuration;
	}
	/**
	 * 查询获取 阅读时长json 
	 * @param table
	 * @param selection
	 * @param selectionArgs
	 * @return
	 */
	private synchronized JSONArray queryReadTimeJson(String table,String selection,String[] selectionArgs) {
		Cursor cursor = null ;
		JSONArray json = new JSONArray();
		try {
			cursor = query(table, null, selection, selectionArgs, null, null,null);
			if (cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					try {
						JSONObject j = new JSONObject();
						// Each row becomes an object with bid, format, time and resType keys; bid
						// is read as an int.
						j.put("bid",cursor.getInt(cursor.getColumnIndex(COLUMN_BID)));
						j.put("format",cursor.getString(cursor.getColumnIndex(COLUMN_FORMAT)));
						String encryDuration = cursor.getString(cursor.getColumnIndex(COLUMN_BOOK_PATH));
						int decodeDuration = 0 ;
						try {
							String strDecode = ReadTaskUtil.getDecodeDuration(encryDuration);
							if (!TextUtils.isEmpty(strDecode)) {
								decodeDuration = Integer.parseInt(strDecode);
							}
						} catch (Throwable e) {
							LOG.e(TAG, e); 
						}
						// The decoded duration, or 0 if decoding or parsing failed.
						j.put("time",decodeDuration);
						String resType = cursor.getString(cursor.getColumnIndex(COLUMN_RES_TYPE)) ;
						// A null or empty resType is written as "" so the key is always present.
						if (TextUtils.isEmpty(resType)) {
							resType = "";
						}
						j.put("resType",resType);
						json.put(j);
					} catch (Throwable e) {
						LOG.E(TAG, table+" query error json", e);
					}
				}
				
			}
		} catch (Throwable e) {
			LOG.E(TAG, table+" getReadTimeJson error", e);
		} finally {
			Util.close(cursor);
		}
		
		return json;
	}
	
	/**
     * 接口需要 各种时长的记录，或者插入或者更新
     * @param table
     * @param task
     * @param selection
     * @param selectionArgs
     * @param updateArgs
     */
	private synchronized void saveReadTimeRecord(String table,ReadTask task,String selection,String[] selectionArgs ,String[] updateArgs){
		if(task==null){
			return;
		}
        Cursor cursor = null;
		try {
			cursor = query(table, null, selection, selectionArgs, null, null,null);
			if (cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					String encryDuration = cursor.getString(cursor.getColumnIndex(COLUMN_BOOK_PATH));
					int decodeDuration = 0 ;
					try {
						String strDecode = ReadTaskUtil.getDecodeDuration(encryDuration);
						if (!TextUtils.isEmpty(strDecode)) {
							decodeDuration = Integer.parseInt(strDecode);
						}
					} catch (Throwable e) {
						LOG.e(TAG, e); 
					}

                    // Accumulates: a stored value decoding to 120 plus a task read time of 30 is
                    // saved as the encoding of 150. The task's encoded duration is replaced as a
                    // side effect.
                    int time = decodeDuration + task.getReadTime();
					task.setEncryDuration(ReadTaskUtil.getEncryDudation(time));

					// Overwrites the caller's placeholder slot, so the update binds the new total
					// rather than the value the array was built with.
					updateArgs[0] = task.getEncryDuration();
					updateReadTime(table, selection, updateArgs);
				}
			} else {
				// With no match, the task's own encoded duration is inserted unchanged, without
				// adding anything.
				insertReadTask(table,task);
			}
		} catch (Throwable e) {
			LOG.E(TAG, table+" updateReadTime error\n" + task.toString(), e);
		} finally {
			Util.close(cursor);
		}
	
	}
	private synchronized void updateReadTime(String table,String selection,Object[] updateArgs){
		
        StringBuilder updateSqlSb = new StringBuilder();
        // Produces "update <table> set time = 0, bookpath =?  where <selection>", so updateArgs
        // must hold the new bookpath value first and then the selection arguments in order.
        updateSqlSb.append("update ").append(table).append(" set ").append(COLUMN_TIME)
                .append(" = 0, ").append(COLUMN_BOOK_PATH).append(" =? ").append(" where ").append(selection);
        execSQL(updateSqlSb.toString(), updateArgs);
        LOG.I(TAG, table +" update \n"+selection+updateArgs.toString());
	}
	/**
	 * 时长合计
	 *
	 * @param table
	 * @param selection
	 * @param selectionArgs
     * @return 时长累加
     */
	private synchronized int sumDurations(String table,String selection,String[] selectionArgs){
		Cursor cursor = null;
		// Rows that fail to decode add 0: rows decoding to 60, "" and 90 sum to 150.
		int duration = 0;
		try {
			cursor = query(table, null, selection, selectionArgs, null, null,null);
			if (cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					String encryDuration = cursor.getString(cursor.getColumnIndex(COLUMN_BOOK_PATH));
					int decodeDuration = 0 ;
					try {
						String strDecode = ReadTaskUtil.getDecodeDuration(encryDuration);
						if (!TextUtils.isEmpty(strDecode)) {
							decodeDuration = Integer.parseInt(strDecode);
						}
					} catch (Throwable e) {
						LOG.e(TAG, e);
					}
                    duration += decodeDuration;
				}
			}
		} catch (Throwable e) {
			LOG.e(TAG, e);
		} finally {
			Util.close(cursor);
		}
		return duration;
	}
	
	/**
	 * 合并旧数据
	 * 
	 * @param invalidTable
	 * @param currentTable
	 */
	public void upgradeReadTime(String invalidTable,String currentTable) {

		List<ReadTask> list = new ArrayList<ReadTask>();
		// Reads every row of the old table; if it is missing, the query error is logged and
		// nothing is copied.
		String sql = "select * from " + invalidTable;
		Cursor cursor = null;
		try {
			cursor = execRawQuery(sql);
			if (cursor != null && cursor.getCount() != 0) {
				while (cursor.moveToNext()) {
					String encryReadTime = cursor.getString(cursor
							.getColumnIndex(COLUMN_BOOK_PATH));
					// The old plain time column and the encoded duration are both passed into the
					// new ReadTask.
					int time = cursor.getInt(cursor.getColumnIndex(COLUMN_TIME));
					String bid = cursor.getString(cursor
							.getColumnIndex(COLUMN_BID));
					String format = cursor.getString(cursor
							.getColumnIndex(COLUMN_FORMAT));
					String account = cursor.getString(cursor
							.getColumnIndex(COLUMN_ACCOUNT));
					String date = cursor.getString(cursor
							.getColumnIndex(COLUMN_DATE));
					
					// The task is built with the current fixed timestamp, and setDateString then
					// applies the date stored in the old row.
					ReadTask task = new ReadTask(new Date(DATE.getFixedTimeStamp()), 
							account, bid, "", 
							format, time, encryReadTime);
					task.setDateString(date) ;
					list.add(task);
				}
			}
		} catch (Throwable e) {
			LOG.e(TAG, e);
		}finally{
			Util.close(cursor);
		}
		
	
		// Nothing to copy, so no transaction is opened.
		if (list.size() == 0) {
			return;
		}
		
		// All inserts for one table go through a single transaction.
		beginTransaction();
		for(ReadTask task:list){
			// insertReadTask writes through toContentValues, so the copied rows take the task's
			// date and have their time column reset to 0.
			insertReadTask(currentTable, task);
		}
		setTransactionSuccessful() ;
		endTransaction();
		

	}

	/**
	 * 合并旧任务
	 */
	public void upgradeReadTime() {
		// Runs only when the helper reports an upgrade. Each deprecated table is copied into its
		// successor before any drop; dropping first would lose the rows, and "if exists" lets the
		// drops pass when an old table was never created.
		if (TaskDbHelper.getInstance().isUpgraded) {
			LOG.E(TAG, "upgradeReadTime \n");
			upgradeReadTime(TABLENAME_READ_TASK, TABLENAME_DURATION);
			upgradeReadTime(TABLENAME_HISTROY_READ_TIME, TABLENAME_HISTROY);
			upgradeReadTime(TABLENAME_TODAY_ACCULATE_TIME, TABLENAME_TODAY_ACCULATE_DURATION);
			execSQL("drop table if exists "+ TABLENAME_READ_TASK);
			execSQL("drop table if exists "+ TABLENAME_HISTROY_READ_TIME);
			execSQL("drop table if exists "+ TABLENAME_TODAY_ACCULATE_TIME);
		}
		
	}

}
