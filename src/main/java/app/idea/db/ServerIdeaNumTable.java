/*
 * Stores per-chapter, per-group counts in one SQLite table of the idea database, each row keyed by
 * book, chapter, a double group id and a percent-or-paragraph flag. Rows go in one at a time
 * through insert, which builds its values with getContentValue. query reads the rows for one book
 * and flag back through getBean's positional reads and folds them into a chapter-to-group-to-count
 * map. Deletes clear rows by a book id list, by one book, by chapters under one flag, or by every
 * chapter of a book outside a kept set. The flag is stored inverted, true as 0 and false as 1, in
 * every statement that filters on it.
 */
package app.idea.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.DBAdapter.ColumnDef;
import com.torbedor.iReader.DB.DbHelper;
import com.torbedor.iReader.idea.bean.IdeaNum;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * "服务器次数表"
 * 段落式/百分比式的圈子个数
 */
public class ServerIdeaNumTable extends BaseDao<IdeaNum> {

    /**
     * One instance is created when the class loads and handed out by getInstance; the constructor
     * stays public, and any instance resolves its database through getDatabase on each call.
     */
    private static ServerIdeaNumTable instance = new ServerIdeaNumTable();

    public static final String TABLE_NAME = "serverIdeaNum";

    public ServerIdeaNumTable() {
    }

    public static ServerIdeaNumTable getInstance() {
        return instance;
    }

    @Override
    protected DbHelper getDatabase() {
        return IdeaDatabase.getInstance();
    }

    /**
     * Column names shared by the schema, the values map and the SQL text; getTableColumn lists
     * them in the order that getBean's index-based reads depend on.
     */
    public static final String KEY_SERVER_IDEANUM_BOOKID = "bookId",
            KEY_SERVER_IDEANUM_CHAPTERID = "chapterId",
            KEY_SERVER_IDEANUM_GROUPID = "groupid",
            KEY_SERVER_IDEANUM_ISPERCENT = "isPercent",
            KEY_SERVER_IDEANUM_NUM = "num",
            KEY_SERVER_IDEANUM_EXT1 = "ext1",
            KEY_SERVER_IDEANUM_EXT2 = "ext2";

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String getIndexSql() {
        // Produces CREATE INDEX IF NOT EXISTS serverIdeaNum_bookId_isPercent ON
        // serverIdeaNum(bookId,isPercent), covering the bookId and isPercent filters that query
        // and the flag-based delete begin with; IF NOT EXISTS lets it run again on an existing
        // table without error.
        String sql;
        StringBuffer sb = new StringBuffer();
        sb.append("CREATE INDEX IF NOT EXISTS ");
        sb.append(getTableName()).append("_").append(KEY_SERVER_IDEANUM_BOOKID).append("_");
        sb.append(KEY_SERVER_IDEANUM_ISPERCENT).append(" ON ");
        sb.append(getTableName()).append("(");
        sb.append(KEY_SERVER_IDEANUM_BOOKID).append(",").append(KEY_SERVER_IDEANUM_ISPERCENT).append(")");
        sql = sb.toString();
        return sql;
    }

    @Override
    public ArrayList<ColumnDef> getTableColumn() {
        // The order here fixes the positions getBean reads: _id 0, bookId 1, chapterId 2, groupid
        // 3, isPercent 4, num 5. Adding or moving a column ahead of num shifts those reads;
        // getContentValue writes nothing into ext1 or ext2.
        ArrayList<DBAdapter.ColumnDef> fields = new ArrayList<DBAdapter.ColumnDef>();
        fields.add(new ColumnDef("_id", "integer primary key autoincrement"));
        fields.add(new ColumnDef(KEY_SERVER_IDEANUM_BOOKID, "integer"));
        fields.add(new ColumnDef(KEY_SERVER_IDEANUM_CHAPTERID, "integer"));
        // The group key is kept as a double, written from mGroupId and read back with getDouble,
        // so query and delete compare it as a floating value.
        fields.add(new ColumnDef(KEY_SERVER_IDEANUM_GROUPID, "DOUBLE(0, 17)"));
        fields.add(new ColumnDef(KEY_SERVER_IDEANUM_ISPERCENT, "integer"));
        fields.add(new ColumnDef(KEY_SERVER_IDEANUM_NUM, "integer"));
        fields.add(new ColumnDef(KEY_SERVER_IDEANUM_EXT1, "text"));
        fields.add(new ColumnDef(KEY_SERVER_IDEANUM_EXT2, "text"));
        return fields;
    }

    @Override
    public ContentValues getContentValue(IdeaNum ideaNumBean) {
        ContentValues cv = new ContentValues();
        cv.put(KEY_SERVER_IDEANUM_BOOKID, ideaNumBean.mBookId);
        cv.put(KEY_SERVER_IDEANUM_CHAPTERID, ideaNumBean.mChapterId);
        cv.put(KEY_SERVER_IDEANUM_GROUPID, ideaNumBean.mGroupId);
        cv.put(KEY_SERVER_IDEANUM_NUM, ideaNumBean.mGroupNum);
        // true is written as 0 and false as 1; getBean and every SQL filter on this column decode
        // with the same mapping.
        cv.put(KEY_SERVER_IDEANUM_ISPERCENT, ideaNumBean.isPercent ? 0 : 1);
        return cv;
    }

    @Override
    public IdeaNum getBean(Cursor cursor) {
        IdeaNum ideanum = new IdeaNum();
        // Reads by column index, not by name, so it fits only cursors over select * on this table
        // whose columns follow getTableColumn; ext1 and ext2 are not read.
        ideanum.mBookId = cursor.getInt(1);
        ideanum.mChapterId = cursor.getInt(2);
        ideanum.mGroupId = cursor.getDouble(3);
        ideanum.isPercent = cursor.getInt(4) == 0;
        ideanum.mGroupNum = cursor.getInt(5);
        return ideanum;
    }

    @Override
    public long insert(IdeaNum ideaNumBean) {
        try {
            // Any exception thrown while building the values or inserting is swallowed and turned
            // into -1.
            return getDatabase().insert(TABLE_NAME, null, getContentValue(ideaNumBean));
        } catch (Exception e) {
        }
        return -1;
    }

    @Override
    public long update(IdeaNum ideaNumBean) {
        return 0;
    }

    @Override
    public long delete(IdeaNum ideaNumBean) {
        return 0;
    }

    /**
     * For one book and flag, maps each requested chapter id to a map of group id to count. Returns
     * null when no ids are given, and also when rawQuery throws; an exception while reading rows
     * is printed, and the map built up to that point is returned.
     */
    public ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> query(int bookId, boolean isPercent, Integer... ids) {
        ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> datas = null;
        if (ids == null || ids.length == 0) {
            return null;
        }
        StringBuffer params = new StringBuffer();
        // For ids 3, 5, 8 this builds (3,5,8): every id is followed by a comma and deleteCharAt
        // drops the last one.
        params.append("(");
        for (int i = 0; i < ids.length; i++) {
            params.append(ids[i]).append(",");
        }
        params.deleteCharAt(params.length() - 1);
        params.append(")");
        Cursor cursor = null;
        try {
            StringBuffer sb = new StringBuffer();
            sb.append("select * from ").append(TABLE_NAME);
            sb.append(" where ").append(KEY_SERVER_IDEANUM_BOOKID).append(" = ").append(bookId);
            sb.append(" and ").append(KEY_SERVER_IDEANUM_ISPERCENT).append("=").append(isPercent ? 0 : 1);
            sb.append(" and ").append(KEY_SERVER_IDEANUM_CHAPTERID).append(" in ").append(params.toString());
            // The ordering lets the loop below group rows in one pass: all rows of a chapter
            // arrive together, and inside it rows with the same group are adjacent.
            sb.append(" order by ").append(KEY_SERVER_IDEANUM_CHAPTERID).append(",").append(KEY_SERVER_IDEANUM_GROUPID);
            String sql = sb.toString();
            cursor = getDatabase().rawQuery(sql, null);
            ConcurrentHashMap<Double, Integer> chapterMap = null;
            datas = new ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>>();
            // -1 marks that no previous row has been seen, for both chapter and group.
            double lastGroup = -1;
            int lastChapter = -1;
            while (cursor.moveToNext()) {
                IdeaNum num = getBean(cursor);
                if (lastChapter != num.mChapterId) {
                    lastChapter = num.mChapterId;
                    chapterMap = new ConcurrentHashMap<Double, Integer>();
                    datas.put(num.mChapterId, chapterMap);
                    // a new chapter starts its own groups
                    lastGroup = -1;
                }
                // Only the first row of each group within a chapter is kept: rows (chapter 1,
                // group 0.5, num 4) then (1, 0.5, 9) leave {1: {0.5: 4}}, so a duplicate never
                // overwrites the first count.
                if (lastGroup != num.mGroupId) {
                    lastGroup = num.mGroupId;
                    chapterMap.put(num.mGroupId, num.mGroupNum);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Util.close(cursor);
        }

        return datas;
    }

    /**
     * bookids is placed as-is inside in (...), so it must already be a comma-separated id list
     * such as 12,15; a null or empty string deletes nothing.
     */
    public void delete(String bookids) {
        if (TextUtils.isEmpty(bookids)) {
            return;
        }

        try {
            StringBuilder builder = new StringBuilder();
            builder.append("delete from ").append(TABLE_NAME);
            builder.append(" where ").append(KEY_SERVER_IDEANUM_BOOKID).append(" in (").append(bookids).append(")");
            getDatabase().execSQL(builder.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 删除改书本对应的次数
     *
     * @param bookid
     */
    public void delete(int bookid) {
        // Removes every row of the book under both flags; a failure is printed, not thrown.
        try {
            StringBuilder builder = new StringBuilder();
            builder.append("delete from ").append(TABLE_NAME);
            builder.append(" where ").append(KEY_SERVER_IDEANUM_BOOKID).append("=").append(bookid);
            getDatabase().execSQL(builder.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 删除给定的章节ID
     *
     * @param bookid
     * @param chapterIds
     */
    public void delete(int bookid, boolean isPercent, Integer... chapterIds) {
        // Builds the list the same way as query: chapterIds 4 and 7 end the statement with
        // chapterId in (4,7), and only rows with the matching flag are removed. No ids means
        // nothing is deleted.
        if (chapterIds == null || chapterIds.length == 0) {
            return;
        }

        StringBuffer sb = new StringBuffer();
        sb.append("(");
        for (int i = 0; i < chapterIds.length; i++) {
            sb.append(chapterIds[i]).append(",");
        }
        sb.deleteCharAt(sb.length() - 1);
        sb.append(")");

        try {
            StringBuffer builder = new StringBuffer();
            builder.append("delete from ").append(TABLE_NAME);
            builder.append(" where ").append(KEY_SERVER_IDEANUM_BOOKID).append("=").append(bookid);
            builder.append(" and ").append(KEY_SERVER_IDEANUM_ISPERCENT).append("=").append(isPercent ? 0 : 1);
            builder.append(" and ").append(KEY_SERVER_IDEANUM_CHAPTERID).append(" in ").append(sb.toString());
            getDatabase().execSQL(builder.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 除去给定的章节ID集合类之外所对应的章节信息
     *
     * @param bookid
     * @param noChapterIds
     */
    public void deleteExcept(int bookid, ArrayList<Integer> noChapterIds) {

        // Deletes every row of the book, under either flag, whose chapter is not listed. Null
        // entries are skipped, so [2, null, 9] becomes not in (2,9); a null or empty list deletes
        // nothing, not everything.
        if (noChapterIds == null || noChapterIds.size() == 0) {
            return;
        }

        StringBuffer sb = new StringBuffer();
        sb.append("(");
        for (int i = 0; i < noChapterIds.size(); i++) {
            Integer cid;
            if ((cid = noChapterIds.get(i)) != null) {
                sb.append(cid).append(",");
            }
        }
        sb.deleteCharAt(sb.length() - 1);
        sb.append(")");

        try {
            StringBuffer builder = new StringBuffer();
            builder.append("delete from ").append(TABLE_NAME);
            builder.append(" where ").append(KEY_SERVER_IDEANUM_BOOKID).append("=").append(bookid);
            builder.append(" and ").append(KEY_SERVER_IDEANUM_CHAPTERID).append(" not in ").append(sb.toString());
            getDatabase().execSQL(builder.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
