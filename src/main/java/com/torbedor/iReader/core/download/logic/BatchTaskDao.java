package com.torbedor.iReader.core.download.logic;

import android.content.ContentValues;
import android.database.Cursor;

import app.idea.db.BaseDao;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.DbHelper;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据操作
 */
public class BatchTaskDao extends BaseDao {
    /**
     * Eagerly created shared instance returned by getInstance; the constructor is still public, so
     * other instances can be made.
     */
    private static BatchTaskDao sInstance = new BatchTaskDao();

    public BatchTaskDao() {
    }

    public static BatchTaskDao getInstance() {
        return sInstance;
    }


    @Override
    protected Object getBean(Cursor cursor) {
        return toDownloadTask(cursor);
    }

    @Override
    protected ContentValues getContentValue(Object object) {
        // The cast requires BaseDao to pass only DownloadTask objects; any other type throws
        // ClassCastException here.
        return toContentValues((DownloadTask) object);
    }

    @Override
    public long update(Object object) {
        // Delegates to the typed overload, which matches rows on book and chapter id rather than
        // on _id.
        return update((DownloadTask) object);
    }

    @Override
    protected DbHelper getDatabase() {
        return DBAdapter.getInstance();
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public ArrayList<DBAdapter.ColumnDef> getTableColumn() {
        ArrayList<DBAdapter.ColumnDef> columns = new ArrayList<DBAdapter.ColumnDef>();
        columns.add(new DBAdapter.ColumnDef("_id", "integer primary key autoincrement"));
        columns.add(new DBAdapter.ColumnDef(KEY_TYPE, "text"));
        columns.add(new DBAdapter.ColumnDef(KEY_BOOK_ID, "text"));
        columns.add(new DBAdapter.ColumnDef(KEY_BOOK_NAME, "text"));
        columns.add(new DBAdapter.ColumnDef(KEY_CHAPTER_ID, "text"));
        columns.add(new DBAdapter.ColumnDef(KEY_CHAPTER_NAME, "text"));
        columns.add(new DBAdapter.ColumnDef(KEY_STATUS, "text"));
        columns.add(new DBAdapter.ColumnDef(KEY_PROGRESS, "text"));
        columns.add(new DBAdapter.ColumnDef(KEY_MEDIA_FILE_PATH, "text"));
        columns.add(new DBAdapter.ColumnDef(KEY_MEDIA_URL, "text"));
        columns.add(new DBAdapter.ColumnDef(KEY_MEDIA_TOKEN, "text"));
        columns.add(new DBAdapter.ColumnDef(KEY_TOKEN_FILE_PATH, "text"));
        columns.add(new DBAdapter.ColumnDef(KEY_FILE_SIZE, "text"));
        return columns;
    }

    /**
     * Writes every column except _id, so the same values can serve an insert or an update. Status
     * comes from getStatus(), which yields -1 when the task has no download info.
     */
    protected ContentValues toContentValues(DownloadTask batchDAOBean) {
        ContentValues cv = new ContentValues();
        cv.put(KEY_TYPE, batchDAOBean.type);
        cv.put(KEY_BOOK_ID, batchDAOBean.mBookId);
        cv.put(KEY_BOOK_NAME, batchDAOBean.mBookName);
        cv.put(KEY_CHAPTER_ID, batchDAOBean.mChapterId);
        cv.put(KEY_CHAPTER_NAME, batchDAOBean.mChapterName);
        cv.put(KEY_STATUS, batchDAOBean.getStatus());
        cv.put(KEY_PROGRESS, batchDAOBean.mProgress);

        cv.put(KEY_MEDIA_FILE_PATH, batchDAOBean.mMediaFilePath);
        cv.put(KEY_MEDIA_URL, batchDAOBean.mMediaUrl);
        cv.put(KEY_MEDIA_TOKEN, batchDAOBean.mMediaToken);
        cv.put(KEY_TOKEN_FILE_PATH, batchDAOBean.mTokenFilePath);
        cv.put(KEY_FILE_SIZE, batchDAOBean.mFileSize);
        return cv;
    }

    /**
     * Rebuilds a task from the cursor's current row. Constructing the DownloadTask recomputes its
     * processor and file paths from type, bookId and chapterId, and the stored media path then
     * overwrites the computed one. If a read throws before construction the result is null; a
     * failure after construction returns a partly filled task.
     */
    protected DownloadTask toDownloadTask(Cursor cursor) {
        DownloadTask batchDAOBean = null;
        try {
            int type = cursor.getInt(cursor.getColumnIndex(KEY_TYPE));
            int bookId = cursor.getInt(cursor.getColumnIndex(KEY_BOOK_ID));
            String bookName = cursor.getString(cursor.getColumnIndex(KEY_BOOK_NAME));
            int chapterId = cursor.getInt(cursor.getColumnIndex(KEY_CHAPTER_ID));
            String chapterName = cursor.getString(cursor.getColumnIndex(KEY_CHAPTER_NAME));
            batchDAOBean = new DownloadTask(bookId, bookName, chapterId, chapterName, type);
            // setStatus also maps the stored int onto mStatus, so a stored 4 becomes FINISH.
            batchDAOBean.setStatus(cursor.getInt(cursor.getColumnIndex(KEY_STATUS)));
            batchDAOBean.mProgress = cursor.getInt(cursor.getColumnIndex(KEY_PROGRESS));
            batchDAOBean.mMediaFilePath = cursor.getString(cursor.getColumnIndex(KEY_MEDIA_FILE_PATH));
            batchDAOBean.mMediaUrl = cursor.getString(cursor.getColumnIndex(KEY_MEDIA_URL));
            batchDAOBean.mMediaToken = cursor.getString(cursor.getColumnIndex(KEY_MEDIA_TOKEN));
            batchDAOBean.mTokenFilePath = cursor.getString(cursor.getColumnIndex(KEY_TOKEN_FILE_PATH));
            batchDAOBean.mFileSize = cursor.getLong(cursor.getColumnIndex(KEY_FILE_SIZE));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return batchDAOBean;
    }


    /**
     * Updates every row whose bookId and chapterId equal the task's and returns the number of rows
     * changed, or 0 for a null task or on error.
     */
    public long update(DownloadTask batchDAOBean) {
        long num = 0;
        if (batchDAOBean == null)
            return num;
        try {
            num = getDatabase().update(getTableName(),
                    toContentValues(batchDAOBean),
                    KEY_BOOK_ID + "=?" + " AND " + KEY_CHAPTER_ID + "=?",
                    new String[]{String.valueOf(batchDAOBean.mBookId), String.valueOf(batchDAOBean.mChapterId)});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return num;
    }

    @Override
    public long delete(Object object) {
        return delete((DownloadTask) object);
    }

    /**
     * A null task throws inside the try and is reported as 0 rows deleted.
     */
    public long delete(DownloadTask batchDAOBean) {
        long num = 0;
        try {
            num = getDatabase().delete(getTableName(), KEY_BOOK_ID + "=?" + " AND " + KEY_CHAPTER_ID + "=?",
                    new String[]{String.valueOf(batchDAOBean.mBookId), String.valueOf(batchDAOBean.mChapterId)});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return num;
    }

    /**
     * Sets the given status on every row whose stored status is not "-1", so rows in the error
     * state keep it. The -1 is passed as a string to match the text column.
     */
    public long updateAllStatus(int status) {
        long num = 0;
        ContentValues cv = new ContentValues();
        cv.put(KEY_STATUS, status);
        try {
            num = getDatabase().update(getTableName(), cv, KEY_STATUS + " !=?",
                    new String[]{String.valueOf(-1)});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return num;
    }

    public long deleteAll() {
        long num = 0;
        try {
            // With a null where clause every row is deleted; the return is the count removed.
            num = getDatabase().delete(getTableName(), null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return num;
    }

    public List<DownloadTask> queryAll() {
        Cursor cursor = null;
        List<DownloadTask> list = new ArrayList<>();
        try {
            cursor = getDatabase().query(getTableName(),
                    null, null, null, null, null, null);

            // moveToFirst returns false for an empty table, so the loop is skipped and an empty
            // list is returned.
            if (cursor != null && cursor.moveToFirst()) {
                //游标是否移动到了这个位置
                do {
                    DownloadTask batchDAOBean = toDownloadTask(cursor);
                    list.add(batchDAOBean);
                } while (cursor.moveToNext());//游标移动
            }
        } catch (Exception e) {
        } finally {
            // Closes the cursor on both success and failure; an exception mid-scan is swallowed
            // and the rows already read are returned.
            Util.close(cursor);
        }
        return list;
    }

    private static final String TABLE_NAME = "batchdownload";

    public static final String KEY_TYPE = "type";
    public static final String KEY_BOOK_ID = "bookId";
    public static final String KEY_BOOK_NAME = "bookName";
    public static final String KEY_CHAPTER_ID = "chapterId";
    public static final String KEY_CHAPTER_NAME = "chapterName";
    public static final String KEY_STATUS = "status";
    public static final String KEY_PROGRESS = "progress";
    public static final String KEY_MEDIA_FILE_PATH = "mediaFilePath";
    public static final String KEY_MEDIA_URL = "mediaUrl";
    public static final String KEY_MEDIA_TOKEN = "mediaToken";
    public static final String KEY_TOKEN_FILE_PATH = "tokenFilePath";
    public static final String KEY_FILE_SIZE = "fileSize";
}
