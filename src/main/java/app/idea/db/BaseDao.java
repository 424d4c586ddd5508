/*
 * Generic base for table DAOs. A subclass supplies the database, the table name, the column list
 * and the mapping between a bean and a row. This class builds and runs the create-table SQL and
 * wraps batch insert and update in one transaction. Single-row insert is an upsert: it tries the
 * subclass update first and inserts only when no row changed. Failures are printed and swallowed,
 * so callers get default return values rather than exceptions.
 */
package app.idea.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.DbHelper;
import com.torbedor.iReader.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseDao<T> {
	public static final int TRUE = 0;
	public static final int FALSE = 1;
	public static final String KEY_ID = "_id";
	public static final String KEY_PRIMARY = "integer primary key autoincrement";

	public BaseDao() {
	}

	/**
	 * Runs the create statement, then the optional index statement; if the create throws, the
	 * index is not attempted.
	 */
	public void createTable() {
		try {
			DbHelper db = getDatabase();
			db.execSQL(getTableSql());
			String indexSql = getIndexSql();
			if(!StringUtil.isEmpty(indexSql)) db.execSQL(indexSql);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	protected abstract DbHelper getDatabase();
	public abstract String getTableName();
	public abstract ArrayList<DBAdapter.ColumnDef> getTableColumn();


	protected abstract T getBean(Cursor cursor);
	protected abstract ContentValues getContentValue(T t);

	/**
	 * Subclasses return an index statement to have createTable run it; null or empty skips it.
	 */
	public String getIndexSql(){
		return null;
	}


	/**
	 * Runs insert(T) for each bean in one transaction. insert(T) catches its own exceptions, so a
	 * failing bean does not stop the batch or roll it back.
	 */
	public long insert(ArrayList<T> tlist) {
        DbHelper db = getDatabase();
		long result = -1;
		if (tlist == null || tlist.size() == 0 || db == null)
			return result;
        try {
            db.beginTransaction();
            for (int i = 0; i < tlist.size(); i++) {
                insert(tlist.get(i));
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        return result;
	}

	public long update(List<T> list) {
        DbHelper db = getDatabase();
        long result = -1;
        if (list == null || list.size() == 0 || db == null)
            return result;
        try {
            db.beginTransaction();
            for (int i = 0; i < list.size(); i++) {
                update(list.get(i));
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        return result;
	}

    /**
     * The subclass update decides the match key. If update returns 1, row stays -1 and nothing is
     * inserted; if it returns 0, row becomes the rowid from the insert.
     */
    public long insert(T t) {
		long row = -1;
        try {
			if (update(t) == 0) {
				row = getDatabase().insert(getTableName(), null, getContentValue(t));
			}
        } catch (Exception e) {
            e.printStackTrace();
        }
        return row;
    }

	/**
	 * With columns _id and name it builds "create table if not exists t (_id integer primary key
	 * autoincrement,name text);", and it returns null when there is no column list.
	 */
	public String getTableSql() {
		ArrayList<DBAdapter.ColumnDef> fields = getTableColumn();
		if (fields == null)
			return null;
		StringBuilder sql = new StringBuilder("");
		sql.append("create table if not exists ");
		sql.append(getTableName()).append(" (");
		int size = fields.size();
		for (int i = 0; i < size; i++) {
			DBAdapter.ColumnDef curField = fields.get(i);
			if (curField != null) {
				sql.append(curField.FieldName);
				sql.append(" ").append(curField.FieldType);
				if (i != size - 1) {
					sql.append(",");
				}
			}
		}
		sql.append(");");
		return sql.toString();
	}

	/**
	 * Returns the affected row count, or 0 when there is no database or the delete throws.
	 */
	public long delete(String whereClause, String[] whereArgs) {
        DbHelper db = getDatabase();
        long row = 0;
        if (db == null)
            return row;
        try {
            row = db.delete(getTableName(), whereClause, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return row;
    }

	public abstract long update(T t);
	public abstract long delete(T t);
}
