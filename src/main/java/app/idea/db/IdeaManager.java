/*
 * Stores reader notes, each tied to a percent position inside a book chapter, in one SQLite table
 * and converts each PercentIdeaBean to a row and back. Updates build rows with getContentValue,
 * and every read turns a cursor row into a bean with getBean. Lookups go by row id, by the unique
 * key column, by book, or by chapter and percent range; the list queries share queryBeans for
 * cursor handling. queryMap walks one book's rows sorted by chapter and percent and counts notes
 * per position. Errors are printed and become null, false, 0, -1 or a partial result instead of
 * being thrown.
 */
package app.idea.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.DBAdapter.ColumnDef;
import com.torbedor.iReader.DB.DbHelper;
import com.torbedor.iReader.idea.bean.PercentGroup;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 书籍内容想法
 *
 */
public class IdeaManager extends BaseDao<PercentIdeaBean> {

    public static final String TABLE_NAME = "percentIdea";

    public static final String KEY_PERCENT_IDEA_BOOKID = "bookId";
    public static final String KEY_PERCENT_IDEA_CHAPTERID = "chapterId";
    public static final String KEY_PERCENT_IDEA_REMARK = "remark";
    public static final String KEY_PERCENT_IDEA_POSTIONS = "positionS";
    public static final String KEY_PERCENT_IDEA_POSTIONE = "positionE";
    public static final String KEY_PERCENT_IDEA_PERCENT = "percent";
    public static final String KEY_PERCENT_IDEA_CHAPTERNAME = "chapterName";
    public static final String KEY_PERCENT_IDEA_UNIQUE = "uniquecheck";
    public static final String KEY_PERCENT_IDEA_MARKTIME = "markTime";
    public static final String KEY_PERCENT_IDEA_SUMMARY = "summary";
    public static final String KEY_PERCENT_IDEA_NOTETYPE = "noteType";

    // 备用字段-1
    public static final String KEY_PERCENT_IDEA_EXT1 = "ext1";
    // 备用字段-2
    public static final String KEY_PERCENT_IDEA_EXT2 = "ext2";
    // 备用字段-3
    public static final String KEY_PERCENT_IDEA_EXT3 = "ext3";
    /**
     * Shared instance created eagerly; the constructor is public, so other instances can still be
     * made.
     */
    private static IdeaManager instance = new IdeaManager();

    public IdeaManager() {
    }

    public static IdeaManager getInstance() {
        return instance;
    }


    @Override
    protected DbHelper getDatabase() {
        // Every query and write in this class goes through the helper returned here.
        return DBAdapter.getInstance();
    }


    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public ArrayList<ColumnDef> getTableColumn() {
        // The uniquecheck column is declared UNIQUE, so no two rows share a key; update and
        // delete(bean) find their row by that key.
        ArrayList<ColumnDef> DEF = new ArrayList<ColumnDef>();
        DEF.add(new ColumnDef("_id", "integer primary key autoincrement"));
        DEF.add(new ColumnDef(KEY_PERCENT_IDEA_BOOKID, "integer"));
        DEF.add(new ColumnDef(KEY_PERCENT_IDEA_CHAPTERID, "integer"));
        DEF.add(new ColumnDef(KEY_PERCENT_IDEA_CHAPTERNAME, "text"));
        DEF.add(new ColumnDef(KEY_PERCENT_IDEA_REMARK, "text"));
        DEF.add(new ColumnDef(KEY_PERCENT_IDEA_POSTIONS, "text"));
        DEF.add(new ColumnDef(KEY_PERCENT_IDEA_POSTIONE, "text"));
        DEF.add(new ColumnDef(KEY_PERCENT_IDEA_SUMMARY, "text"));
        DEF.add(new ColumnDef(KEY_PERCENT_IDEA_UNIQUE, "text UNIQUE"));
        DEF.add(new ColumnDef(KEY_PERCENT_IDEA_MARKTIME, "text"));
        DEF.add(new ColumnDef(KEY_PERCENT_IDEA_PERCENT, "DOUBLE(0, 17)"));
        DEF.add(new ColumnDef(KEY_PERCENT_IDEA_NOTETYPE, "integer"));
        DEF.add(new ColumnDef(KEY_PERCENT_IDEA_EXT1, "text"));
        DEF.add(new ColumnDef(KEY_PERCENT_IDEA_EXT2, "text"));
        DEF.add(new ColumnDef(KEY_PERCENT_IDEA_EXT3, "text"));

        return DEF;
    }

    @Override
    public ContentValues getContentValue(PercentIdeaBean cs) {
        ContentValues cv = new ContentValues();
        cv.put(KEY_PERCENT_IDEA_BOOKID, cs.bookId);
        cv.put(KEY_PERCENT_IDEA_CHAPTERID, cs.chapterId);
        cv.put(KEY_PERCENT_IDEA_CHAPTERNAME, cs.chapterName);
        cv.put(KEY_PERCENT_IDEA_REMARK, cs.remark);
        cv.put(KEY_PERCENT_IDEA_POSTIONS, cs.positionS);
        cv.put(KEY_PERCENT_IDEA_POSTIONE, cs.positionE);
        cv.put(KEY_PERCENT_IDEA_SUMMARY, cs.summary);
        cv.put(KEY_PERCENT_IDEA_UNIQUE, cs.unique);
        // markTime takes the bean's style value, but a style of 0 is replaced by the current time
        // in milliseconds. A new note is therefore stamped when written, and a note read back
        // keeps its stamp, because getBean fills style from markTime.
        cv.put(KEY_PERCENT_IDEA_MARKTIME, cs.style == 0 ? System.currentTimeMillis() : cs.style);
        cv.put(KEY_PERCENT_IDEA_PERCENT, cs.percent);
        cv.put(KEY_PERCENT_IDEA_NOTETYPE, cs.noteType);
        // floor is kept in the ext1 column and read back from it by getBean; ext2 and ext3 are
        // never written here.
        cv.put(KEY_PERCENT_IDEA_EXT1, cs.floor);
        return cv;
    }

    @Override
    public PercentIdeaBean getBean(Cursor c) {
        PercentIdeaBean bean = new PercentIdeaBean();
        // Columns are looked up by name, so the column order in getTableColumn can change without
        // breaking reads.
        bean.id = c.getInt(c.getColumnIndex("_id"));
        bean.bookId = c.getInt(c.getColumnIndex(KEY_PERCENT_IDEA_BOOKID));
        bean.chapterId = c.getInt(c.getColumnIndex(KEY_PERCENT_IDEA_CHAPTERID));
        bean.chapterName = c.getString(c.getColumnIndex(KEY_PERCENT_IDEA_CHAPTERNAME));
        bean.remark = c.getString(c.getColumnIndex(KEY_PERCENT_IDEA_REMARK));
        bean.positionS = c.getString(c.getColumnIndex(KEY_PERCENT_IDEA_POSTIONS));
        bean.positionE = c.getString(c.getColumnIndex(KEY_PERCENT_IDEA_POSTIONE));
        bean.summary = c.getString(c.getColumnIndex(KEY_PERCENT_IDEA_SUMMARY));
        bean.unique = c.getString(c.getColumnIndex(KEY_PERCENT_IDEA_UNIQUE));
        bean.style = c.getLong(c.getColumnIndex(KEY_PERCENT_IDEA_MARKTIME));
        bean.percent = c.getDouble(c.getColumnIndex(KEY_PERCENT_IDEA_PERCENT));
        bean.noteType = c.getInt(c.getColumnIndex(KEY_PERCENT_IDEA_NOTETYPE));
        bean.chapterName = c.getString(c.getColumnIndex(KEY_PERCENT_IDEA_CHAPTERNAME));
        bean.floor = c.getInt(c.getColumnIndex(KEY_PERCENT_IDEA_EXT1));
        // Logs floor for every row read, including each row of a list query.
        LOG.I("PercentIdeaBean","PercentIdeaBean idea.floor:" + bean.floor);
        return bean;
    }

    public PercentIdeaBean query(long id) {
        Cursor c = null;
        try {
            // The id is a long, so concatenating it can only add a number to the SQL. The first
            // matching row is returned; null means no match or an error.
            String sql = "select * from " + getTableName() + " where _id=" + id;
            c = getDatabase().rawQuery(sql, null);
            if (c.moveToFirst()) {
                return getBean(c);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed on every path, including the early return inside the try.
            Util.close(c);
        }
        return null;
    }

    public PercentIdeaBean query(String unique) {
        Cursor c = null;
        try {
            String sql = "select * from " + getTableName() + " where "
                    + KEY_PERCENT_IDEA_UNIQUE + "=?";
            // The key is bound as an argument instead of concatenated. Because the column is
            // UNIQUE, at most one row can match.
            c = getDatabase().rawQuery(sql, new String[]{unique});
            if (c.moveToFirst()) {
                return getBean(c);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Util.close(c);
        }
        return null;
    }

    /**
     * 按唯一标识查询想法是否存在
     *
     * @param unique
     * @return
     */
    public boolean queryExist(String unique) {
        Cursor c = null;
        try {
            String sql = "select * from " + getTableName() + " where "
                    + KEY_PERCENT_IDEA_UNIQUE + "=?";
            c = getDatabase().rawQuery(sql, new String[]{unique});
            // getCount gives the number of matching rows. An error also returns false, so a failed
            // query looks the same as a missing note.
            return c.getCount() > 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            Util.close(c);
        }
    }

    /**
     * 全文想法
     * @param bookId
     * @return
     */
    public ArrayList<PercentIdeaBean> queryList(long bookId) {
        // Sorted by markTime descending, so the newest stamps come first.
        String sql = "select * from " + getTableName() + " where " + KEY_PERCENT_IDEA_BOOKID
                + "=" + bookId + " order by " + KEY_PERCENT_IDEA_MARKTIME + " desc";
        return queryBeans(sql);
    }

    /**
     * 按键值范围搜索想法
     *
     * @param bookId
     * @param chapterId
     * @param startPercent
     * @param endPercent
     * @return
     */
    public ArrayList<PercentIdeaBean> queryList(long bookId, int chapterId, double startPercent, double endPercent) {
        // Matches one chapter with percent between start and end, both inclusive. The tiny
        // constant is appended as SQL text, so SQLite adds it to the upper bound to tolerate
        // rounding. Example: start 0.25 and end 0.5 give percent>=0.25 and percent<=
        // 0.5+0.0000000000000001.
        String sql = "select * from " + getTableName() + " where " + KEY_PERCENT_IDEA_BOOKID + "=" + bookId
                + " and " + KEY_PERCENT_IDEA_CHAPTERID + "=" + chapterId + " and " + KEY_PERCENT_IDEA_PERCENT + ">="
                + String.valueOf(startPercent) + " and " + KEY_PERCENT_IDEA_PERCENT + "<= " + endPercent + "+0.0000000000000001";
        return queryBeans(sql);

    }

    /**
     * 公用的查询数据
     *
     * @param sql
     * @return ArrayList<PercentIdeaBean>
     */
    private ArrayList<PercentIdeaBean> queryBeans(String sql) {
        Cursor c = null;
        ArrayList<PercentIdeaBean> books = null;
        try {

            c = getDatabase().rawQuery(sql, null);
            // The list is created only after rawQuery succeeds. A failing rawQuery returns null, a
            // failure while iterating returns the rows read so far, and no matches gives an empty
            // list.
            books = new ArrayList<PercentIdeaBean>();
            while (c.moveToNext()) {
                books.add(getBean(c));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Util.close(c);
        }
        return books;
    }

    @Override
    public long update(PercentIdeaBean bean) {
        long id = 0;
        try {
            ContentValues cv = getContentValue(bean);
            // Finds the row by its unique key, not by _id. The helper's result is passed through,
            // and 0 is returned if an exception is thrown.
            id = getDatabase().update(getTableName(), cv, KEY_PERCENT_IDEA_UNIQUE + "=?" ,
                    new String[]{bean.unique});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    public void delete(long id) {
        try {
            // Deletes by row id; errors are only printed, so the caller cannot tell whether
            // anything was removed.
            getDatabase().delete(getTableName(), "_id=?", new String[]{String.valueOf(id)});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public long delete(PercentIdeaBean bean) {
        // -1 is returned only when the delete throws; otherwise the helper's result is returned.
        long id = -1;
        try {
            id = getDatabase().delete(getTableName(), KEY_PERCENT_IDEA_UNIQUE + "=?", new String[]{bean.getUnique()});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    public void deleteByBookid(long bookId) {
        try {
            // Removes every note of the given book.
            getDatabase().delete(getTableName(), KEY_PERCENT_IDEA_BOOKID + "=?", new String[]{String.valueOf(bookId)});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 全文查询相同百分比下的想法数量
     */
    public HashMap<Integer, HashMap<Double, PercentGroup.IdeasLoadListener>> queryMap(long bookId) {
        // The result maps chapter id to an inner map, and each inner map goes from percent to a
        // counter.
        HashMap<Integer, HashMap<Double, PercentGroup.IdeasLoadListener>> mAllIdeaMap = new HashMap<>();

        // Ordering by chapter and then percent is required, because grouping below compares each
        // row only with the previous one. Without it, equal positions would not be adjacent and
        // their counters would overwrite each other.
        String sql = "select * from " + getTableName() + " where " + KEY_PERCENT_IDEA_BOOKID + "= " + bookId + " order by " + KEY_PERCENT_IDEA_CHAPTERID + "," + KEY_PERCENT_IDEA_PERCENT;
        Cursor cursor = null;
        // -1 makes the first row open a chapter map.
        int lastCid = -1;
        double lastPercent = 0;

        HashMap<Double, PercentGroup.IdeasLoadListener> mTempIdeaMap = null;
        PercentGroup.IdeasLoadListener ideasLoadListener = null;
        //获取想法内容
        try {
            cursor = getDatabase().rawQuery(sql, null);
            while (cursor.moveToNext()) {
                int cid = cursor.getInt(cursor.getColumnIndex(KEY_PERCENT_IDEA_CHAPTERID));
                double percent = cursor.getDouble(cursor.getColumnIndex(KEY_PERCENT_IDEA_PERCENT));
                final int noteType = cursor.getInt(cursor.getColumnIndex(KEY_PERCENT_IDEA_NOTETYPE));

                // A new chapter gets a fresh percent map. Resetting the counter forces a new group
                // even when this percent equals the last percent of the previous chapter.
                if (cid != lastCid) {
                    //如果章id不变，就复用Map
                    lastCid = cid;

                    mTempIdeaMap = new HashMap<>();
                    mAllIdeaMap.put(cid, mTempIdeaMap);
                    ideasLoadListener = null;
                }

                // A new counter starts whenever the percent differs exactly from the previous
                // row's. Example: rows (3, 0.25), (3, 0.25), (3, 0.4) give {3: {0.25: num 2, 0.4:
                // num 1}}.
                if (ideasLoadListener == null || percent != lastPercent) {
                    lastPercent = percent;

                    ideasLoadListener = new PercentGroup.IdeasLoadListener();
                    mTempIdeaMap.put(percent, ideasLoadListener);
                }
                //公共计数递增
                ideasLoadListener.num++;

                //私密想法递增
                if (noteType != 2) {
                    // privateNum counts only notes whose noteType is not 2.
                    ideasLoadListener.privateNum++;
                }
            }
        } catch (Throwable e) {
            // Throwable is caught, so the map built up to the failing row is still returned.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return mAllIdeaMap;
    }

}
