/*
 * Caches book relations in the SQLite table "relation" through the shared DBAdapter helper.
 * Relation beans become rows in toContentValues and are read back in toRelation. The untyped
 * BaseDao overrides cast their argument and forward to the Relation-typed methods. Lookup and
 * replacement key on the relation type and book id rather than on the row id. Each
 * insert(Relation) also prunes rows older than RelationManager.RELATION_CACHE_TIME.
 */
package app.relation.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.DbHelper;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.voice.entity.Relation;

import app.idea.db.BaseDao;
import floatview.RelationManager;

import java.util.ArrayList;

public class RelationDao extends BaseDao {
    /**
     * COLUMN_EXT1 stores the relationListener string, and COLUMN_TIME holds the millisecond stamp
     * that the prune in insert compares against.
     */
    private static final String COLUMN_BOOK_ID = "bookid";
    private static final String COLUMN_RELATION_BOOK_ID = "relationBookId";
    private static final String COLUMN_RELATION_FINE_BOOK_ID = "relationFineBookId";
    private static final String COLUMN_RELATION_BOOK_TYPE = "relationBookType";
    private static final String COLUMN_RELATION_TYPE = "relationtType";
    private static final String COLUMN_TIME = "time";
    private static final String COLUMN_EXT1 = "ext1";
    private static final String COLUMN_EXT2 = "ext2";
    private static final String COLUMN_EXT3 = "ext3";

    /**
     * The static initializer at the end of the class sets this, so it is already assigned by the
     * time getInstance first runs.
     */
    private static RelationDao INSTANCE;

    // Untyped base callbacks forwarded to the Relation-typed implementations
    @Override
    public long delete(Object o) {
        return delete((Relation) o);
    }

    @Override
    protected Object getBean(Cursor cursor) {
        return toRelation(cursor);
    }

    @Override
    protected ContentValues getContentValue(Object o) {
        return toContentValues((Relation) o);
    }

    @Override
    public long insert(Object o) {
        return insert((Relation) o);
    }

    @Override
    public long update(Object o) {
        return update((Relation) o);
    }

    @Override
    protected DbHelper getDatabase() {
        return DBAdapter.getInstance();
    }

    @Override
    public String getTableName() {
        return "relation";
    }

    @Override
    public ArrayList<DBAdapter.ColumnDef> getTableColumn() {
        // Table schema: an autoincrementing _ID primary key, then five integer columns and four
        // text columns, in the order they are added.
        ArrayList<DBAdapter.ColumnDef> columns = new ArrayList<DBAdapter.ColumnDef>();
        columns.add(new DBAdapter.ColumnDef(
                BaseColumns._ID, "integer primary key autoincrement"));

        columns.add(new DBAdapter.ColumnDef(COLUMN_BOOK_ID, "integer"));
        columns.add(new DBAdapter.ColumnDef(COLUMN_RELATION_BOOK_ID, "integer"));
        columns.add(new DBAdapter.ColumnDef(COLUMN_RELATION_FINE_BOOK_ID, "integer"));
        columns.add(new DBAdapter.ColumnDef(COLUMN_RELATION_BOOK_TYPE, "integer"));
        columns.add(new DBAdapter.ColumnDef(COLUMN_RELATION_TYPE, "integer"));
        columns.add(new DBAdapter.ColumnDef(COLUMN_TIME, "text"));
        columns.add(new DBAdapter.ColumnDef(COLUMN_EXT1, "text"));
        columns.add(new DBAdapter.ColumnDef(COLUMN_EXT2, "text"));
        columns.add(new DBAdapter.ColumnDef(COLUMN_EXT3, "text"));
        return columns;
    }

    public static RelationDao getInstance() {
        return INSTANCE;
    }

    protected ContentValues toContentValues(Relation bean) {
        // The row id is not written, so an insert gets a fresh _ID, and update finds its row
        // through the where clause instead. Of the spare columns only ext1 is filled.
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_BOOK_ID, bean.bookId);
        cv.put(COLUMN_RELATION_BOOK_ID, bean.relationBookId);
        cv.put(COLUMN_RELATION_FINE_BOOK_ID, bean.relationFineBookId);
        cv.put(COLUMN_RELATION_BOOK_TYPE, bean.relationBookType);
        cv.put(COLUMN_RELATION_TYPE, bean.relationType);
        cv.put(COLUMN_TIME, bean.time);
        cv.put(COLUMN_EXT1, bean.relationListener);
        return cv;
    }

    protected Relation toRelation(Cursor cursor) {
        Relation bean = null;
        try {
            // The bean is created before any column is read. If a read throws, the exception is
            // printed and the partly filled bean is still returned instead of null.
            bean = new Relation();
            bean.id = cursor.getLong(cursor
                    .getColumnIndex(BaseColumns._ID));
            bean.bookId = cursor.getInt(cursor.getColumnIndex(COLUMN_BOOK_ID));
            bean.relationBookId = cursor.getInt(cursor.getColumnIndex(COLUMN_RELATION_BOOK_ID));
            bean.relationFineBookId = cursor.getInt(cursor.getColumnIndex(COLUMN_RELATION_FINE_BOOK_ID));
            bean.relationBookType = cursor.getInt(cursor.getColumnIndex(COLUMN_RELATION_BOOK_TYPE));
            bean.relationType = cursor.getInt(cursor.getColumnIndex(COLUMN_RELATION_TYPE));
            bean.time = cursor.getLong(cursor.getColumnIndex(COLUMN_TIME));
            bean.relationListener = cursor.getString(cursor.getColumnIndex(COLUMN_EXT1));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bean;
    }

    /**
     * Returns the first row matching both type and book id, or null when nothing matches or the
     * query throws. The cursor goes to Util.close in every case.
     */
    public Relation query(int bookid,int type){
        DbHelper db = getDatabase();
        Cursor cursor = null;
        try{
            // For bookid 42 and type 3 this builds: select * from relation where relationtType=3
            // and bookid=42.
            String sql = "select * from " + getTableName() +
                    " where "+COLUMN_RELATION_TYPE+"="+type+" and "+COLUMN_BOOK_ID+"="+bookid;

            cursor = db.rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                Relation bean = toRelation(cursor);
                return  bean;
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            Util.close(cursor);
        }
        return  null;
    }

    /**
     * Matches on _ID, so a bean built with id -1 in RelationManager updates no row. Returns what
     * db.update reports, or 0 if it throws.
     */
    public long update(Relation bean) {
        DbHelper db = getDatabase();
        long result = 0;

        try {
            ContentValues cv = toContentValues(bean);
            String whereClause = BaseColumns._ID + "=" + bean.id;

            result = db.update(getTableName(), cv, whereClause, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Deletes by type and book id rather than by _ID, so every cached row for that pair goes. A
     * null bean returns 0 without touching the database.
     */
    public long delete(Relation bean) {
        if (bean == null) {
            return 0;
        }

        DbHelper db = getDatabase();
        long result = 0;

        try {
            result = db.delete(
                    getTableName(),
                    COLUMN_RELATION_TYPE+"="+bean.relationType+" and "+COLUMN_BOOK_ID+"="+bean.bookId,
                    null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * After the base insert, any row whose time is older than the cache window is removed. For
     * example, with now at 10,000,000 ms and a window of 7,200,000 ms, rows below 2,800,000 are
     * deleted. A failing prune is printed and does not change the returned insert result.
     */
    public long insert(Relation bean){
        long resoult = super.insert(bean);
        DbHelper db = getDatabase();
        long syncTime = System.currentTimeMillis() - RelationManager.RELATION_CACHE_TIME;
        try{
            db.delete( getTableName(),
                    COLUMN_TIME + "<" + syncTime, null);
        }catch (Exception e){
            e.printStackTrace();
        }
        return  resoult;
    }

    /**
     * paras is a comma-separated list placed into an IN clause, so "12,34" runs: delete from
     * relation where bookid in (12,34). Null or empty input returns without running anything.
     */
    public void delete(String paras) {
        if (TextUtils.isEmpty(paras)) return;
        DbHelper db = getDatabase();
        try {
            String sql = "delete from " + getTableName()
                    + " where " + COLUMN_BOOK_ID + " in (" + paras + ")";
            db.execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static {
        INSTANCE = new app.relation.db.RelationDao();
    }

}
