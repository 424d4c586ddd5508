/*
 * Stores single ideas (topic id, text, author fields and an extra JSON blob) in a SQLite table of
 * the idea database, each keyed by book, chapter, a double group id and a percent-or-paragraph
 * flag. getContentValue and getBean map a TopicIdea to and from a row, with ext1 holding floor and
 * ext2 holding the serialized mIdeaExtInfo, from which like, author, vip and level values are
 * restored. Reads fetch one paragraph group or an inclusive percent range through queryBeans, or
 * load a set of chapters into a chapter-to-group-to-list map. Deletes remove rows by book id list,
 * one book, chapters under a flag, one group, a percent span, or all chapters outside a kept set.
 * The flag is stored as 0 for true and 1 for false in each statement that filters on it.
 */
package app.idea.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.DBAdapter.ColumnDef;
import com.torbedor.iReader.DB.DbHelper;
import com.torbedor.iReader.idea.bean.TopicIdea;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * "服务器下载得到的&自己的想法"表
 */
public class ServerIdeaTable extends BaseDao<TopicIdea> {

    /**
     * One instance is built when the class loads and returned by getInstance; the public
     * constructor can still create others, which reach the database through getDatabase.
     */
    private static ServerIdeaTable instance = new ServerIdeaTable();

    public static final String TABLE_NAME = "serverIdea";

    public ServerIdeaTable() {
    }

    public static ServerIdeaTable getInstance() {
        return instance;
    }

    @Override
    protected DbHelper getDatabase() {
        return IdeaDatabase.getInstance();
    }

    /**
     * Column names used by the schema, the values map and all SQL text; getBean looks them up by
     * name, so their order in getTableColumn does not affect reads.
     */
    public static final String KEY_SERVER_IDEA_BOOKID = "bookId",
            KEY_SERVER_IDEA_CHAPTERID = "chapterId",
            KEY_SERVER_IDEA_CIRCLEID = "circleid",
            KEY_SERVER_IDEA_GROUPID = "groupid",
            KEY_SERVER_IDEA_TOPICID = "topicId",
            KEY_SERVER_IDEA_CONTENT = "content",
            KEY_SERVER_IDEA_AVATAR_FRAME = "avatarFrame",
            KEY_SERVER_IDEA_NICKNAME = "nickName",
            KEY_SERVER_IDEA_USERID = "userId",
            KEY_SERVER_IDEA_ISPERCENT = "isPercent",
            KEY_SERVER_IDEA_UNIQUECE = "uniquecheck",
            KEY_SERVER_IDEA_AVATAR = "avatar",
            KEY_SERVER_IDEA_EXT1 = "ext1",
            KEY_SERVER_IDEA_EXT2 = "ext2";

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public ArrayList<ColumnDef> getTableColumn() {
        // floor is kept in the text column ext1 and the mIdeaExtInfo JSON in ext2; getBean reads
        // ext1 back with getInt.
        ArrayList<DBAdapter.ColumnDef> fields = new ArrayList<DBAdapter.ColumnDef>();
        fields.add(new ColumnDef("_id", "integer primary key autoincrement"));
        fields.add(new ColumnDef(KEY_SERVER_IDEA_BOOKID, "integer"));
        fields.add(new ColumnDef(KEY_SERVER_IDEA_CHAPTERID, "integer"));
        fields.add(new ColumnDef(KEY_SERVER_IDEA_GROUPID, "DOUBLE(0, 17)"));
        fields.add(new ColumnDef(KEY_SERVER_IDEA_CIRCLEID, "text"));
        fields.add(new ColumnDef(KEY_SERVER_IDEA_TOPICID, "text"));
        fields.add(new ColumnDef(KEY_SERVER_IDEA_CONTENT, "text"));
        fields.add(new ColumnDef(KEY_SERVER_IDEA_NICKNAME, "text"));
        fields.add(new ColumnDef(KEY_SERVER_IDEA_USERID, "text"));
        fields.add(new ColumnDef(KEY_SERVER_IDEA_ISPERCENT, "integer"));
        fields.add(new ColumnDef(KEY_SERVER_IDEA_UNIQUECE, "text"));
        fields.add(new ColumnDef(KEY_SERVER_IDEA_AVATAR, "text"));
        fields.add(new ColumnDef(KEY_SERVER_IDEA_EXT1, "text"));
        fields.add(new ColumnDef(KEY_SERVER_IDEA_EXT2, "text"));

        return fields;
    }

    @Override
    public String getIndexSql() {
        // Produces CREATE INDEX IF NOT EXISTS serverIdea_bookId_isPercent ON
        // serverIdea(bookId,isPercent), matching the bookId and isPercent filters that most
        // queries and deletes here start with.
        String sql;
        StringBuffer sb = new StringBuffer();
        sb.append("CREATE INDEX IF NOT EXISTS ");
        sb.append(getTableName()).append("_").append(KEY_SERVER_IDEA_BOOKID).append("_");
        sb.append(KEY_SERVER_IDEA_ISPERCENT).append(" ON ");
        sb.append(getTableName()).append("(");
        sb.append(KEY_SERVER_IDEA_BOOKID).append(",").append(KEY_SERVER_IDEA_ISPERCENT).append(")");
        sql = sb.toString();
        return sql;
    }

    @Override
    public ContentValues getContentValue(TopicIdea idea) {
        ContentValues cv = new ContentValues();
        cv.put(KEY_SERVER_IDEA_BOOKID, idea.book_id);
        cv.put(KEY_SERVER_IDEA_CHAPTERID, idea.chapter_id);
        cv.put(KEY_SERVER_IDEA_GROUPID, idea.group_id);
        cv.put(KEY_SERVER_IDEA_USERID, idea.user_id);
        cv.put(KEY_SERVER_IDEA_CIRCLEID, idea.circle_id);
        cv.put(KEY_SERVER_IDEA_TOPICID, idea.topic_id);
        cv.put(KEY_SERVER_IDEA_CONTENT, idea.content);
        cv.put(KEY_SERVER_IDEA_NICKNAME, idea.nickname);
        cv.put(KEY_SERVER_IDEA_UNIQUECE, idea.uniqueCheck);
        cv.put(KEY_SERVER_IDEA_AVATAR, idea.avatar);
        // true is written as 0 and false as 1; queryPercentList filters on 0, queryParagraphList
        // on 1.
        cv.put(KEY_SERVER_IDEA_ISPERCENT, idea.isPercent ? 0 : 1);
        cv.put(KEY_SERVER_IDEA_EXT1, idea.floor);
        //写头像框到库
        cv.put(KEY_SERVER_IDEA_EXT2, idea.mIdeaExtInfo.toJsonString());
        return cv;
    }

    @Override
    public TopicIdea getBean(Cursor cursor) {
        TopicIdea idea = new TopicIdea();
        // Each column is located by name, so this works on any select * over this table whatever
        // the physical column order.
        idea.book_id = cursor.getInt(cursor.getColumnIndex(KEY_SERVER_IDEA_BOOKID));
        idea.chapter_id = cursor.getInt(cursor.getColumnIndex(KEY_SERVER_IDEA_CHAPTERID));
        idea.group_id = cursor.getDouble(cursor.getColumnIndex(KEY_SERVER_IDEA_GROUPID));
        idea.topic_id = cursor.getString(cursor.getColumnIndex(KEY_SERVER_IDEA_TOPICID));
        idea.content = cursor.getString(cursor.getColumnIndex(KEY_SERVER_IDEA_CONTENT));
        idea.nickname = cursor.getString(cursor.getColumnIndex(KEY_SERVER_IDEA_NICKNAME));
        idea.user_id = cursor.getString(cursor.getColumnIndex(KEY_SERVER_IDEA_USERID));
        idea.uniqueCheck = cursor.getString(cursor.getColumnIndex(KEY_SERVER_IDEA_UNIQUECE));
        idea.avatar = cursor.getString(cursor.getColumnIndex(KEY_SERVER_IDEA_AVATAR));

        //读头像框到库
        String jsonString = cursor.getString(cursor.getColumnIndex(KEY_SERVER_IDEA_EXT2));
        idea.mIdeaExtInfo.readAvatarFramUrlFromDB(jsonString);
        idea.circle_id = cursor.getString(cursor.getColumnIndex(KEY_SERVER_IDEA_CIRCLEID));
        idea.isPercent = cursor.getInt(cursor.getColumnIndex(KEY_SERVER_IDEA_ISPERCENT)) == 0;
        idea.floor = cursor.getInt(cursor.getColumnIndex(KEY_SERVER_IDEA_EXT1));
        // These five values are copied out of mIdeaExtInfo after the ext2 JSON has been passed to
        // it above.
        idea.liked = idea.mIdeaExtInfo.liked;
        idea.likeNum = idea.mIdeaExtInfo.likeNum;
        idea.isAuthor = idea.mIdeaExtInfo.isAuthor;
        idea.is_vip = idea.mIdeaExtInfo.is_vip;
        idea.level = idea.mIdeaExtInfo.level;
        return idea;
    }

    /**
     * Returns percent-mode ideas (flag 0) of one chapter whose group id lies in start..end with
     * both ends included: start 0.2 and end 0.4 match groups 0.2, 0.3 and 0.4. Any null argument
     * skips the query and returns null.
     */
    public ArrayList<TopicIdea> queryPercentList(int bookId, Integer chapterId, Double start, Double end) {
        ArrayList<TopicIdea> list = null;
        if (chapterId != null && start != null && end != null) {
            StringBuffer sb = new StringBuffer();
            sb.append("select * from ").append(getTableName());
            sb.append(" where ").append(KEY_SERVER_IDEA_BOOKID).append(" = ").append(bookId);
            sb.append(" and ").append(KEY_SERVER_IDEA_ISPERCENT).append("=").append(0);
            sb.append(" and ").append(KEY_SERVER_IDEA_CHAPTERID).append("=").append(chapterId);
            sb.append(" and ").append(KEY_SERVER_IDEA_GROUPID).append(">=").append(start);
            sb.append(" and ").append(KEY_SERVER_IDEA_GROUPID).append("<=").append(end);
            String sql = sb.toString();
            list = queryBeans(sql);
        }
        return list;
    }

    /**
     * Returns paragraph-mode ideas (flag 1) of one chapter whose group id equals id exactly; a
     * null chapterId or id returns null without querying.
     */
    public ArrayList<TopicIdea> queryParagraphList(int bookId, Integer chapterId, Double id) {
        ArrayList<TopicIdea> list = null;
        if (chapterId != null && id != null) {
            StringBuffer sb = new StringBuffer();
            sb.append("select * from ").append(getTableName());
            sb.append(" where ").append(KEY_SERVER_IDEA_BOOKID).append(" = ").append(bookId);
            sb.append(" and ").append(KEY_SERVER_IDEA_ISPERCENT).append("=").append(1);
            sb.append(" and ").append(KEY_SERVER_IDEA_CHAPTERID).append("=").append(chapterId);
            sb.append(" and ").append(KEY_SERVER_IDEA_GROUPID).append("=").append(id);
            String sql = sb.toString();
            list = queryBeans(sql);
        }
        return list;
    }

    /**
     * Runs the statement and maps each row through getBean. The result is null only when rawQuery
     * throws; if a later row fails, the rows read so far are returned, and the cursor is closed in
     * both cases.
     */
    private ArrayList<TopicIdea> queryBeans(String sql) {
        ArrayList<TopicIdea> list = null;
        Cursor cursor = null;
        try {
            cursor = getDatabase().rawQuery(sql, null);
            list = new ArrayList<>();
            while (cursor.moveToNext()) {
                list.add(getBean(cursor));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Util.close(cursor);
        }

        return list;
    }


    @Override
    public long update(TopicIdea serverIdeaBean) {
        return 0;
    }

    @Override
    public long delete(TopicIdea serverIdeaBean) {
        return 0;
    }


    /**
     * Loads one book's ideas under one flag for the given chapter ids into chapter id, then group
     * id, then that group's ideas in cursor order. Returns null for null or empty ids and when
     * rawQuery throws; a failure while reading rows leaves the map partly filled.
     */
    public ConcurrentHashMap<Integer, ConcurrentHashMap<Double, ArrayList<TopicIdea>>> query(
            int bookId, boolean isPercent, Integer... ids) {
        ConcurrentHashMap<Integer, ConcurrentHashMap<Double, ArrayList<TopicIdea>>> datas = null;
        if (ids == null || ids.length == 0) {
            return null;
        }
        StringBuffer params = new StringBuffer();
        params.append("(");
        for (int i = 0; i < ids.length; i++) {
            params.append(ids[i]).append(",");
        }
        // Drops the trailing comma, so ids 2 and 6 give (2,6).
        params.deleteCharAt(params.length() - 1);
        params.append(")");
        Cursor cursor = null;
        try {
            StringBuffer sb = new StringBuffer();
            sb.append("select * from ").append(getTableName());
            sb.append(" where ").append(KEY_SERVER_IDEA_BOOKID).append("=").append(bookId);
            sb.append(" and ").append(KEY_SERVER_IDEA_ISPERCENT).append("=").append(isPercent ? 0 : 1);
            sb.append(" and ").append(KEY_SERVER_IDEA_CHAPTERID).append(" in ").append(params.toString());
            // Sorting by chapter and then group keeps each group's rows adjacent, which the
            // single-pass grouping below relies on.
            sb.append(" order by ").append(KEY_SERVER_IDEA_CHAPTERID).append(",").append(KEY_SERVER_IDEA_GROUPID);
            String sql = sb.toString();
            cursor = getDatabase().rawQuery(sql, null);
            ArrayList<TopicIdea> list = null;
            ConcurrentHashMap<Double, ArrayList<TopicIdea>> chapterMap = null;
            datas = new ConcurrentHashMap<Integer, ConcurrentHashMap<Double, ArrayList<TopicIdea>>>();
            double lastGroup = -1;
            int lastChapter = -1;
            while (cursor.moveToNext()) {
                TopicIdea idea = getBean(cursor);
                if (lastChapter != idea.chapter_id) {
                    lastChapter = idea.chapter_id;
                    chapterMap = new ConcurrentHashMap<Double, ArrayList<TopicIdea>>();
                    datas.put(idea.chapter_id, chapterMap);
                    // a new chapter starts its own groups
                    lastGroup = -1;
                }

                // A new list opens only when the group changes, so consecutive rows share one:
                // rows a (chapter 1, group 0.5), b (1, 0.5), c (1, 0.7) give {1: {0.5: [a, b],
                // 0.7: [c]}}.
                if (lastGroup != idea.group_id) {
                    lastGroup = idea.group_id;
                    list = new ArrayList<TopicIdea>();
                    chapterMap.put(idea.group_id, list);
                }
                list.add(idea);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Util.close(cursor);
        }

        return datas;
    }


    public void delete(String bookids) {
        // bookids goes as-is inside in (...), so it has to be a ready comma-separated id list such
        // as 12,15; null or empty deletes nothing.
        if (TextUtils.isEmpty(bookids)) {
            return;
        }

        try {
            StringBuilder builder = new StringBuilder();
            builder.append("delete from ").append(TABLE_NAME);
            builder.append(" where ").append(KEY_SERVER_IDEA_BOOKID).append(" in (").append(bookids).append(")");
            getDatabase().execSQL(builder.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 删除改书本对应的想法
     *
     * @param bookid
     */
    public void delete(int bookid) {
        // Removes every idea of the book under both flags; errors are printed, not thrown.
        try {
            StringBuilder builder = new StringBuilder();
            builder.append("delete from ").append(TABLE_NAME);
            builder.append(" where ").append(KEY_SERVER_IDEA_BOOKID).append("=").append(bookid);
            getDatabase().execSQL(builder.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 删除给定的章节ID集合对应的章节信息
     *
     * @param bookid
     * @param chapterIds
     */
    public void delete(int bookid, boolean isPercent, ArrayList<Integer> chapterIds) {
        // Null entries are left out of the list, so [3, null, 6] gives chapterId in (3,6); only
        // rows under the given flag are removed, and a null or empty list deletes nothing.
        if (chapterIds == null || chapterIds.size() == 0) {
            return;
        }

        StringBuffer sb = new StringBuffer();
        sb.append("(");
        for (int i = 0; i < chapterIds.size(); i++) {
            Integer cid;
            if ((cid = chapterIds.get(i)) != null) {
                sb.append(cid).append(",");
            }
        }
        sb.deleteCharAt(sb.length() - 1);
        sb.append(")");

        try {
            StringBuffer builder = new StringBuffer();
            builder.append("delete from ").append(TABLE_NAME);
            builder.append(" where ").append(KEY_SERVER_IDEA_BOOKID).append("=").append(bookid);
            builder.append(" and ").append(KEY_SERVER_IDEA_ISPERCENT).append("=").append(isPercent ? 0 : 1);
            builder.append(" and ").append(KEY_SERVER_IDEA_CHAPTERID).append(" in ").append(sb.toString());
            getDatabase().execSQL(builder.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 删除给定的章节ID,groupId下的所有段落
     *
     * @param bookid
     * @param chapterId
     */
    public void delete(int bookid, boolean isPercent, int chapterId, Double groupId) {

        // Removes the ideas of exactly one group in one chapter under the given flag; a null
        // groupId deletes nothing.
        if (groupId == null) {
            return;
        }

        try {
            StringBuffer builder = new StringBuffer();
            builder.append("delete from ").append(TABLE_NAME);
            builder.append(" where ").append(KEY_SERVER_IDEA_BOOKID).append("=").append(bookid);
            builder.append(" and ").append(KEY_SERVER_IDEA_ISPERCENT).append("=").append(isPercent ? 0 : 1);
            builder.append(" and ").append(KEY_SERVER_IDEA_CHAPTERID).append(" = ").append(chapterId);
            builder.append(" and ").append(KEY_SERVER_IDEA_GROUPID).append(" = ").append(groupId);
            getDatabase().execSQL(builder.toString());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 删除给定章节ID, groupId为第一百分比的结束点,下一结束百分比点之间的所有段落
     *
     * @param bookid
     * @param chapterId
     * @param startPercent
     * @param endPercent
     */
    public void delete(int bookid, boolean isPercent, int chapterId, Double startPercent, Double endPercent) {
        // The span is open at the start and closed at the end, unlike queryPercentList: with 0.2
        // and 0.4 it removes groups 0.3 and 0.4 but keeps 0.2. Either bound null deletes nothing.
        if (startPercent == null || endPercent == null) {
            return;
        }

        try {
            StringBuffer builder = new StringBuffer();
            builder.append("delete from ").append(TABLE_NAME);
            builder.append(" where ").append(KEY_SERVER_IDEA_BOOKID).append("=").append(bookid);
            builder.append(" and ").append(KEY_SERVER_IDEA_ISPERCENT).append("=").append(isPercent ? 0 : 1);
            builder.append(" and ").append(KEY_SERVER_IDEA_CHAPTERID).append(" = ").append(chapterId);
            builder.append(" and ").append(KEY_SERVER_IDEA_GROUPID).append("> ").append(startPercent);
            builder.append(" and ").append(KEY_SERVER_IDEA_GROUPID).append("<= ").append(endPercent);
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

        // Keeps only the listed chapters of the book and deletes its other rows under both flags;
        // null entries are skipped, and a null or empty list deletes nothing rather than every
        // chapter.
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
            builder.append(" where ").append(KEY_SERVER_IDEA_BOOKID).append("=").append(bookid);
            builder.append(" and ").append(KEY_SERVER_IDEA_CHAPTERID).append(" not in ").append(sb.toString());
            getDatabase().execSQL(builder.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
