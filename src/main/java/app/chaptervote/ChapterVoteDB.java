/*
 * Wraps the ChapterVoteDatabase singleton in static helpers that store vote counts per chapter and
 * votes whose upload failed, and turn query cursors into ChapterVote and FailVote objects.
 * initVoteDB opens the database and creates its two tables when they are absent, so it has to run
 * before the other helpers touch those tables. Each read method closes its cursor in a finally
 * block. When a read throws, the method returns whatever it had built so far instead of passing
 * the error on.
 */
package app.chaptervote;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.DB.ChapterVoteDatabase;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 章节投票数据库相关
 */
public class ChapterVoteDB {

    /**
     * The database is opened first. Each table is then created only when isTBExist reports it
     * missing, so calling this again does not recreate a table that already exists.
     */
    public static void initVoteDB() {
        ChapterVoteDatabase.getInstance().open();
        if (!ChapterVoteDatabase.getInstance().isTBExist("talreRio")) {
            ChapterVoteDatabase.getInstance().execSQL(ChapterVoteDatabase.getInstance().getSQLCreateVoteCount());
        }
        if (!ChapterVoteDatabase.getInstance().isTBExist("failvote")) {
            ChapterVoteDatabase.getInstance().execSQL(ChapterVoteDatabase.getInstance().getSQLCreateFailVote());
        }
    }

    public static void clearBookChapterVote(String bookId) {
        ChapterVoteDatabase.getInstance().deleteChapterVote(bookId);
    }


    /**
     * Only the first row is read. The result is null when there is no row, or when a column read
     * throws before the entity is created. It is a partly filled entity when a later step throws.
     */
    public static ChapterVote getChapterVoteCount(String bookId, String chapter) {
        ChapterVote entity = null;
        Cursor c = ChapterVoteDatabase.getInstance().queryChapterVote(bookId, chapter);
        try {
            if (c.moveToFirst()) {
                entity = new ChapterVote();
                entity.mBookId = c.getString(c.getColumnIndex("bookId"));
                entity.mChapterIndex = c.getInt(c.getColumnIndex("chapIndex"));
                entity.mVoteCount = c.getInt(c.getColumnIndex("voteCount"));
                entity.mExpire = c.getInt(c.getColumnIndex("expire"));
                entity.mIsShow = c.getInt(c.getColumnIndex("isShow"));
                // startTime is stored as text and parsed to local milliseconds. A non-numeric
                // value throws NumberFormatException, and the catch then returns the entity with
                // mStartTime and mIsVoted still unset.
                String time = c.getString(c.getColumnIndex("startTime"));
                entity.mStartTime = Long.parseLong(time);
                // Only a stored value of 1 counts as voted; any other integer gives false.
                entity.mIsVoted = (c.getInt(c.getColumnIndex("isVoted"))) == 1;
            }
        } catch (Throwable e) {
            return entity;
        } finally {
            Util.close(c);
        }
        return entity;
    }

    public static void checkDBExists2OpenDB() {
        ChapterVoteDatabase.getInstance().checkDataBaseExists();
    }

    public static void insertChapterVote(ChapterVote entity) {
        ChapterVoteDatabase.getInstance().insertChapterVote(entity);

    }

    /**
     * 查找当前章+-2的章节是否有投票的缓存
     */
    public static boolean containsVoteCountOnRange(String bookId, int chapter) {
        boolean result = false;
        // The window is clamped at chapter 1 but not above. For example, chapter 2 gives 1..4, so
        // 4 chapters are expected, and chapter 10 gives 8..12, so 5 are expected.
        int minChapter = Math.max(chapter - 2, 1);
        int maxChapter = chapter + 2;

        Cursor cursor = ChapterVoteDatabase.getInstance().queryVoteCount(bookId, minChapter, maxChapter);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // The first column of the first row is compared with the number of chapters in
                    // the window. The range counts as cached only on an exact match, so any other
                    // value gives false.
                    int count = cursor.getInt(0);
                    result = count == (maxChapter - minChapter + 1);
                }
            } catch (Throwable e) {
                return result;
            } finally {
                Util.close(cursor);
            }
        }
        return result;
    }

    /**
     * 保存 上传失败 的 投票信息
     */
    public static void insertFailVote(String bookId, String chapterIndex, String voted) {
        ChapterVoteDatabase.getInstance().insertFailVote(bookId, chapterIndex, voted);
    }

    public static void deleteFailVote(String bookId, List<String> list) {
        ChapterVoteDatabase.getInstance().deleteFailVote(bookId, list);
    }

    public static void deleteFailVote(String bookid, String chapterIndex) {
        ChapterVoteDatabase.getInstance().deleteFailVote(bookid, chapterIndex);
    }

    /**
     * Groups every failed-vote row by book id, and each book's list keeps cursor order. A null
     * cursor gives an empty map. An exception while reading returns the rows collected so far.
     */
    public static Map<String, List<FailVote>> getAllFailVote() {
        ArrayMap<String, List<FailVote>> map = new ArrayMap<>();
        Cursor c = ChapterVoteDatabase.getInstance().queryAllFailVoteDB();
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    FailVote entity = new FailVote();
                    entity.mBookId = c.getString(c.getColumnIndex("bookId"));
                    entity.mChapter = c.getInt(c.getColumnIndex("chapter"));
                    entity.mIsVoted = c.getInt(c.getColumnIndex("isVoted"));
                    List<FailVote> list;
                    if (map.containsKey(entity.mBookId)) {
                        list = map.get(entity.mBookId);
                    } else {
                        list = new ArrayList<>();
                    }
                    list.add(entity);
                    // put also runs for an existing key, where it stores the same list again.
                    map.put(entity.mBookId, list);
                }
            } catch (Exception e) {
                return map;
            } finally {
                Util.close(c);
            }
        }
        return map;
    }

    public static boolean isChapterVoted(String bookId, int chapIndex) {
        // The chapter index is passed as its decimal string, the same form the other queries here
        // take.
        return ChapterVoteDatabase.getInstance().isChapterVoted(bookId, String.valueOf(chapIndex));
    }

    public static SQLiteDatabase getDB() {
        return ChapterVoteDatabase.getInstance().getDB();
    }

}
