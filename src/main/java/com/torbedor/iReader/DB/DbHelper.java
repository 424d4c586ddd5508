/*
 * Lazily opens a SQLite database through the subclass's init() and forwards queries, inserts,
 * updates, deletes, compiled statements and transaction calls to it. Each forwarding method goes
 * through ensureDB. ensureDB reads the volatile mDB once and, if it is null or closed, calls the
 * synchronized open() before using mDB. The class also checks whether a table exists by counting
 * sqlite_master rows, and builds create-table SQL from column and key names.
 */
package com.torbedor.iReader.DB;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

/**
 * 数据库操作的基类：子类在 init() 中打开 mDB，这里把常用操作转给它。
 */
public abstract class DbHelper {

	/**
	 * Written under the object lock but read without it; volatile lets unlocked readers see the
	 * newest handle.
	 */
	protected volatile SQLiteDatabase mDB;

	/** 打开数据库，给 mDB 赋值 */
	public abstract void init();

	public boolean isOpen() {
		// A local copy keeps a concurrent close() from nulling the field between the two checks.
		SQLiteDatabase db = mDB;
		return db != null && db.isOpen();
	}

	public synchronized void open() {
		// Re-checked under the lock so threads racing through ensureDB run init() only once.
		if (!isOpen()) {
			init();
		}
	}

	public synchronized void close() {
		if (mDB != null) {
			mDB.close();
		}
		// Cleared so isOpen() reports false and the next ensureDB call reopens.
		mDB = null;
	}

	/** 已打开时不取锁：事务中的线程不必等待持有本对象锁、又在等数据库连接的线程 */
	private SQLiteDatabase ensureDB() {
		SQLiteDatabase db = mDB;
		if (db != null && db.isOpen()) {
			return db;
		}
		open();
		// Read again because open() may have just assigned a new handle.
		return mDB;
	}

	/** 执行一条语句，失败时返回 false */
	public boolean execSQL(String sql) {
		try {
			// Only SQLException becomes false; other runtime errors still propagate.
			ensureDB().execSQL(sql);
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Unlike the one-argument overload, errors reach the caller.
	 */
	public void execSQL(String sql, Object[] bindArgs) {
		ensureDB().execSQL(sql, bindArgs);
	}

	public Cursor rawQuery(String sql, String[] selectionArgs) {
		return ensureDB().rawQuery(sql, selectionArgs);
	}

	/** 执行查询，出错时返回 null */
	public Cursor execRawQuery(String sql) {
		try {
			// Any Exception, including a failure to open, becomes null, so callers must check.
			return rawQuery(sql, null);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** 表是否存在 */
	public boolean isTBExist(String tableName) {
		Cursor c = null;
		try {
			c = rawQuery("select count(*) from sqlite_master where type = 'table' and name = ?",
					new String[] { tableName });
			// count(*) yields one row, so the answer rests on the count, e.g. 1 for an existing
			// table.
			return c.moveToFirst() && c.getInt(0) > 0;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (c != null) c.close();
		}
	}

	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy) {
		return ensureDB().query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
	}

	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy, String limit) {
		return ensureDB().query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
	}

	public long insert(String table, String nullColumnHack, ContentValues values) {
		return ensureDB().insert(table, nullColumnHack, values);
	}

	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		return ensureDB().update(table, values, whereClause, whereArgs);
	}

	public int delete(String table, String whereClause, String[] whereArgs) {
		return ensureDB().delete(table, whereClause, whereArgs);
	}

	public SQLiteStatement compileStatement(String sql) {
		return ensureDB().compileStatement(sql);
	}

	/**
	 * setTransactionSuccessful must come before endTransaction to commit; otherwise endTransaction
	 * rolls back.
	 */
	public void beginTransaction() {
		ensureDB().beginTransaction();
	}

	public void setTransactionSuccessful() {
		ensureDB().setTransactionSuccessful();
	}

	public void endTransaction() {
		ensureDB().endTransaction();
	}

	/**
	 * 例如 t 表 (a integer, b text) 与主键 a 得到 "create table if not exists t (a integer,b text,primary key (a));"。
	 */
	public String generateCreateTableSql(String tableName, List<ColumnInfo> fields, String... primaryKeys) {
		StringBuilder sb = new StringBuilder();
		sb.append("create table if not exists ").append(tableName).append(" (");
		int j = fields.size();
		for (int i = 0; i < j; i++) {
			ColumnInfo curField = fields.get(i);
			if (curField != null) {
				sb.append(curField.FieldName).append(" ").append(curField.FieldType);
				// Commas go between fields by index, so "a x", "b y" give "a x,b y".
				if (i != j - 1) sb.append(",");
			}
		}
		// With no keys the text closes right after the columns: "create table if not exists t (a
		// integer);".
		if (primaryKeys.length > 0) {
			sb.append(",primary key (");
			for (int i = 0; i < primaryKeys.length; i++) {
				// Keys "a" and "b" give "primary key (a,b)".
				sb.append(i == 0 ? "" : ",").append(primaryKeys[i]);
			}
			sb.append(")");
		}
		sb.append(");");
		return sb.toString();
	}

	/** 列名与列类型，原样拼入建表语句 */
	public static class ColumnInfo {
		public String FieldName;
		public String FieldType;

		public ColumnInfo(String name, String type) {
			FieldName = name;
			FieldType = type;
		}
	}
}
