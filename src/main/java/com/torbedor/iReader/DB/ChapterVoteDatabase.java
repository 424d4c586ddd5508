/*
 * Keeps chapter-end vote data in its own SQLite file with two tables: talreRio holds one row per
 * book and chapter index with vote count, expiry, show flag, start time and voted state, and
 * failvote holds votes recorded as failed, keyed by book id and chapter. A lazily created
 * singleton opens the file through check2OpenDB, which picks external storage when present,
 * deletes the copy at the other location, and builds a ChapterVoteDbHelper whose onCreate calls
 * back into getInstance for the create-table SQL. Writes replace a row by deleting the matching
 * book and chapter first, then inserting. Most methods catch exceptions, so failures show up as a
 * null cursor, false, or an empty or partial map, and callers own any cursor returned.
 */
package com.torbedor.iReader.DB;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.idea.bean.BaseDbOpenHelper;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StorageUtil;
import com.torbedor.iReader.tools.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.chaptervote.ChapterVote;
import app.chaptervote.FailVote;

/**
 * 章末投票的数据库操作这个类
 */
public class ChapterVoteDatabase extends DbHelper {

    //DB
    public static final String DATABASE_NAME = "talrerio.db";//数据库的名字
    public static final int DATABASE_VER = 1;//数据库的版本
    public static final String TABLENAME_CHAP_VOTE = "talreRio";//数据库的表名
    public static final String TABLENAME_FIAL_VOTE = "failvote";//数据库的表名
    /**
     * Set by getInstance and reset to null by close, so the next getInstance after close builds a
     * fresh object with no open connection.
     */
    private static ChapterVoteDatabase instance = null;

    public static final String KEY_ID = "id";

    //chapVote参数
    public static final String KEY_VOTE_BOOKID = "bookId";          //bookid
    public static final String KEY_VOTE_CHAPTER_INDEX = "chapIndex";       //章节位置
    public static final String KEY_VOTE_COUNT = "voteCount";  //投票数
    public static final String KEY_VOTE_EXPIRE = "expire";  //过期时长
    public static final String KEY_VOTE_ISSHOW = "isShow";  //是否展示
    public static final String KEY_VOTE_STARTTIME = "startTime";  //开始时间
    public static final String KEY_VOTE_STATE = "isVoted";      //是否已投

    //失败投票参数
    public static final String KEY_FAIL_VOTE_BOOKID = "bookId";
    public static final String KEY_FAIL_VOTE_CHAPTER = "chapter";
    public static final String KEY_FAIL_VOTE_STATE = "isVoted";

    /**
     * Replaced by a new helper each time check2OpenDB decides to open the file; mDB is taken from
     * it.
     */
    private BaseDbOpenHelper chapterVoteHelper;

    private ChapterVoteDatabase() {
    }

    /**
     * The constructor opens nothing, so init, open or getDB must run before the methods that use
     * mDB directly.
     */
    public static ChapterVoteDatabase getInstance() {
        if (instance == null) {
            synchronized (ChapterVoteDatabase.class) {
                if (instance == null) {
                    instance = new ChapterVoteDatabase();
                }
            }
        }
        return instance;
    }

    /**
     * 初始化DB
     */
    @Override
    public void init() {
        // Passing true forces a new helper and writable connection even when the file already
        // exists.
        check2OpenDB(true);
    }

    @Override
    public void open() {
        if (!isOpen()) {
            init();
        }
    }

    @Override
    public void close() {
        // The connection is closed and the singleton dropped only when mDB exists; with mDB null
        // the instance stays.
        if (mDB != null) {
            mDB.close();
            instance = null;
        }
    }

    /**
     * Three integer columns, with book id and chapter passed again after the column list.
     * ChapterVoteDbHelper runs this SQL in onCreate and onDowngrade.
     */
    public String getSQLCreateFailVote() {

        List<ColumnInfo> fields = new ArrayList<>();
        fields.add(new ColumnInfo(KEY_FAIL_VOTE_BOOKID, "integer"));
        fields.add(new ColumnInfo(KEY_FAIL_VOTE_CHAPTER, "integer"));
        fields.add(new ColumnInfo(KEY_FAIL_VOTE_STATE, "integer"));
        return generateCreateTableSql(TABLENAME_FIAL_VOTE, fields, KEY_FAIL_VOTE_BOOKID, KEY_FAIL_VOTE_CHAPTER);
    }

    /**
     * Seven columns, all integer except startTime, which is text; book id and chapter index follow
     * the column list as in the fail table.
     */
    public String getSQLCreateVoteCount() {

        List<ColumnInfo> fields = new ArrayList<>();
        fields.add(new ColumnInfo(KEY_VOTE_BOOKID, "integer"));
        fields.add(new ColumnInfo(KEY_VOTE_CHAPTER_INDEX, "integer"));
        fields.add(new ColumnInfo(KEY_VOTE_COUNT, "integer"));
        fields.add(new ColumnInfo(KEY_VOTE_EXPIRE, "integer"));
        fields.add(new ColumnInfo(KEY_VOTE_ISSHOW, "integer"));
        fields.add(new ColumnInfo(KEY_VOTE_STARTTIME, "text"));
        fields.add(new ColumnInfo(KEY_VOTE_STATE, "integer"));
        return generateCreateTableSql(TABLENAME_CHAP_VOTE, fields, KEY_VOTE_BOOKID, KEY_VOTE_CHAPTER_INDEX);
    }


    /**
     * Removes every chapter vote row for the book, whatever the chapter; an error is logged and
     * not rethrown.
     */
    public void deleteChapterVote(String bookId) {
        try {
            delete(TABLENAME_CHAP_VOTE, KEY_VOTE_BOOKID + "=? ", new String[]{bookId});
        } catch (Exception e) {
            LOG.E("DB", e.toString());
        }
    }

    //投票量
    public Cursor queryVoteCount(String bookId, int start, int end) {
        // Only bookId is bound; start and end are ints concatenated into the text, and both bounds
        // are inclusive, so start 3 and end 5 counts rows with chapter index 3, 4 or 5.
        String sql = "select count(*) from talreRio where " + KEY_VOTE_BOOKID + " = ?"
                + " and " + KEY_VOTE_CHAPTER_INDEX + " >= " + start + " and " + KEY_VOTE_CHAPTER_INDEX + " <= " + end;
        Cursor cursor = null;
        try {
            // The cursor holds one row with the count in column 0; if the query throws, null is
            // returned.
            cursor = rawQuery(sql, new String[]{String.valueOf(bookId)});
        } catch (Exception e) {
        }
        return cursor;
    }

    //查投票量
    public Cursor queryVote(String bookId, int start, int end) {
        Cursor cursor = null;
        try {
            // Same inclusive range as queryVoteCount but returns all columns of the matching rows,
            // with start and end bound as strings; null on error.
            cursor = query(TABLENAME_CHAP_VOTE, null,
                    KEY_VOTE_BOOKID + "=? and " + KEY_VOTE_CHAPTER_INDEX + " >= ? and " + KEY_VOTE_CHAPTER_INDEX + " <= ?",
                    new String[]{bookId, String.valueOf(start), String.valueOf(end)},
                    null, null, null);
        } catch (Exception e) {
        }
        return cursor;
    }

    //查投票量
    public Cursor queryChapterVote(String bookId, String chapter) {
        Cursor cursor = null;
        try {
            cursor = query(TABLENAME_CHAP_VOTE, null,
                    KEY_VOTE_BOOKID + "=? and " + KEY_VOTE_CHAPTER_INDEX + "=?",
                    new String[]{bookId, chapter},
                    null, null, null);
        } catch (Exception e) {
        }
        return cursor;
    }

    public void insertChapterVote(ChapterVote vote) {
        if (vote == null) {
            return;
        }

        try {
            // Deleting first keeps at most one row per book and chapter index; delete and insert
            // are separate calls, so a failed insert after the delete leaves the pair with no row.
            delete(TABLENAME_CHAP_VOTE, KEY_VOTE_BOOKID + "=? and " + KEY_VOTE_CHAPTER_INDEX + "=?",
                    new String[]{vote.mBookId, String.valueOf(vote.mChapterIndex)});

            ContentValues cv = buildChapterVoteValues(vote);
            insert(TABLENAME_CHAP_VOTE, null, cv);
        } catch (Exception e) {
            LOG.E("DB", e.toString());
        }
    }


    public boolean isChapterVoted(String bookId, String chapter) {

        Cursor c = null;
        try {
            c = query(TABLENAME_CHAP_VOTE, null,
                    KEY_VOTE_BOOKID + "=? and " + KEY_VOTE_CHAPTER_INDEX + "=?",
                    new String[]{bookId, chapter},
                    null, null, null);

            // No row means the chapter was never stored, which reads as not voted.
            if (c.moveToFirst()) {
                int state = c.getInt(c.getColumnIndex(KEY_VOTE_STATE));
                // buildChapterVoteValues stores 1 for voted and -1 otherwise, so a row saved with
                // mIsVoted false returns false here just like a missing row.
                return state == 1;
            }
        } catch (Exception e) {
            LOG.E("DB", e.toString());
        } finally {
            Util.close(c);
        }
        return false;
    }

    public void insertFailVote(String bookId, String chapter, String state) {
        try {
            // Same delete-then-insert replacement as insertChapterVote, but directly on mDB and
            // with exceptions dropped silently.
            mDB.delete(TABLENAME_FIAL_VOTE, KEY_FAIL_VOTE_BOOKID + "=? and " + KEY_FAIL_VOTE_CHAPTER + "=?",
                    new String[]{bookId, String.valueOf(chapter)});

            ContentValues cv = buildFailVoteValues(bookId, chapter, state);
            mDB.insert(TABLENAME_FIAL_VOTE, null, cv);
        } catch (Exception e) {
        }
    }

    /**
     * No try block here, so an exception from the query reaches the caller; mDB must already be
     * open.
     */
    public Cursor queryFailVote(String bookId) {
        return mDB.query(TABLENAME_FIAL_VOTE, null,
                KEY_FAIL_VOTE_BOOKID + "=?",
                new String[]{bookId},
                null, null, null);
    }

    public Cursor queryAllFailVoteDB() {
        String sql = "select * from " + TABLENAME_FIAL_VOTE;
        Cursor cursor = null;
        try {
            cursor = mDB.rawQuery(sql, null);
        } catch (Exception e) {
        }
        return cursor;
    }


    public Map<String, List<FailVote>> queryAllFailVotes() {
        Map<String, List<FailVote>> maps = new ArrayMap<>();
        Cursor cursor = null;

        try {
            String sql = "select * from " + TABLENAME_FIAL_VOTE;
            cursor = mDB.rawQuery(sql, null);
            // Each row becomes a FailVote appended to the list for its book id, which is read back
            // as a string.
            while (cursor.moveToNext()) {
                FailVote vote = new FailVote();

                vote.mBookId = cursor.getString(cursor.getColumnIndex(KEY_FAIL_VOTE_BOOKID));
                vote.mChapter = cursor.getInt(cursor.getColumnIndex(KEY_FAIL_VOTE_CHAPTER));
                vote.mIsVoted = cursor.getInt(cursor.getColumnIndex(KEY_FAIL_VOTE_STATE));

                List<FailVote> votes;
                // Example: rows (7, 3), (7, 5) and (9, 1) give {"7": [3, 5], "9": [1]}, with
                // chapters in cursor order per book.
                if (maps.containsKey(vote.mBookId)) {
                    votes = maps.get(vote.mBookId);
                } else {
                    votes = new ArrayList<>();
                }

                votes.add(vote);
                maps.put(vote.mBookId, votes);
            }
        } catch (Exception e) {
        } finally {
            // Any exception stops the loop, and the map built so far is still returned.
            Util.close(cursor);
        }
        return maps;
    }

    public void deleteFailVote(String bookId, List<String> votes) {
        StringBuilder sb = new StringBuilder();
        // Slot 0 holds bookId and slots 1..n the chapters, matching the placeholder order in the
        // SQL.
        Object[] args = new Object[votes.size() + 1];
        args[0] = bookId;
        sb.append("(");
        // One placeholder per chapter: chapters ["3", "5"] yield "(?, ?)" and args {bookId, "3",
        // "5"}; an empty list gives "in ()" with only bookId bound.
        for (int i = 0; i < votes.size(); i++) {
            if (i != 0) {
                sb.append(", ");
            }
            sb.append("?");
            args[i + 1] = votes.get(i);
        }
        sb.append(")");

        String sql = "delete from " + TABLENAME_FIAL_VOTE + " where " + KEY_FAIL_VOTE_BOOKID + " = ?"
                + " and " + ChapterVoteDatabase.KEY_FAIL_VOTE_CHAPTER + " in " + sb.toString();

        try {
            mDB.execSQL(sql, args);
        } catch (Exception e) {
        }
    }


    public void deleteFailVote(String bookId, String chapter) {
        try {
            mDB.delete(TABLENAME_FIAL_VOTE, KEY_FAIL_VOTE_BOOKID + "=? and " + KEY_FAIL_VOTE_CHAPTER + "=?",
                    new String[]{bookId, chapter});
        } catch (Exception e) {
        }
    }

    // 建立对象ContentValues
    private ContentValues buildChapterVoteValues(ChapterVote v) {
        ContentValues cv = new ContentValues();
        cv.put(KEY_VOTE_BOOKID, v.mBookId);
        cv.put(KEY_VOTE_CHAPTER_INDEX, v.mChapterIndex);
        cv.put(KEY_VOTE_COUNT, v.mVoteCount);
        cv.put(KEY_VOTE_EXPIRE, v.mExpire);
        cv.put(KEY_VOTE_ISSHOW, v.mIsShow);
        cv.put(KEY_VOTE_STARTTIME, v.mStartTime);
        // Voted is stored as 1 and not voted as -1, never 0.
        cv.put(KEY_VOTE_STATE, v.mIsVoted ? 1 : -1);
        return cv;
    }

    private ContentValues buildFailVoteValues(String bookId, String chapter, String state) {

        ContentValues cv = new ContentValues();
        cv.put(KEY_FAIL_VOTE_BOOKID, bookId);
        cv.put(KEY_FAIL_VOTE_CHAPTER, chapter);
        cv.put(KEY_FAIL_VOTE_STATE, state);
        return cv;
    }

    /**
     * 确保数据库已打开后返回数据库对象
     */
    public SQLiteDatabase getDB() {
        // Opens when the database file is missing or this instance has no open connection.
        check2OpenDB(mDB == null || !mDB.isOpen());
        return mDB;

    }

    public void checkDataBaseExists() {
        // Passes false, so a connection is created only when the file at the chosen location is
        // missing; the copy at the other location is still deleted.
        check2OpenDB(false);
    }

    /**
     * With an sdcard the file lives under PATH.getChapterVoteDir(). Otherwise it lives in the app's
     * database directory, with dbpath "" so the helper uses the bare name. The copy at the other
     * location is deleted, so only one file remains.
     */
    public void check2OpenDB(boolean isInit) {
        File f;
        String dbpath;
        File f_exist = null;
        if (StorageUtil.hasSdcard(false)) {
            dbpath = PATH.getChapterVoteDir();
            f = new File(dbpath + DATABASE_NAME);
            try {
                // If resolving the internal path throws, f_exist stays null and no file is
                // deleted.
                f_exist = IreaderApplication.getInstance().getDatabasePath(DATABASE_NAME);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            dbpath = "";
            f = IreaderApplication.getInstance().getDatabasePath(DATABASE_NAME);
            // Without an sdcard the roles swap: the external copy is the one removed.
            f_exist = new File(PATH.getChapterVoteDir() + DATABASE_NAME);
        }
        // The other copy is deleted, not merged, so votes stored there are lost when storage
        // availability changes between launches.
        if (f_exist != null && f_exist.exists()) {
            f_exist.delete();
        }

        // Locking the instance serializes helper creation; the file checks and deletion above run
        // outside the lock.
        synchronized (this) {
            if (!f.exists() || isInit) {// 检查创建数据库
                try {
                    // Any exception from creating the helper or opening the database is swallowed,
                    // leaving mDB as it was.
                    chapterVoteHelper = new ChapterVoteDbHelper(dbpath);
                    mDB = chapterVoteHelper.getWritableDatabase();
                } catch (Exception e) {
                }
            }
        }
    }
}
