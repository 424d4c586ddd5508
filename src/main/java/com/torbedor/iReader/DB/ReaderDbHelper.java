/*
 * Opens iReader.db through a lazily created singleton at schema version 10. When the file is first
 * created, onCreate builds the book, mark, highlight, download and history lists plus tables whose
 * SQL comes from DBAdapter and other DAOs, installs the book-deletion triggers, then copies books
 * from an older database file named iReader in the data directory into the new booklist. Upgrades
 * only call DbTriggers.onUpgrade, whose body is empty, and downgrades do nothing.
 */
package com.torbedor.iReader.DB;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.core.download.logic.BatchTaskDao;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.StorageUtil;
import com.torbedor.iReader.tools.Util;

import java.io.File;

import channeldb.ChannelDao;
import app.idea.db.IdeaManager;
import app.idea.db.ParagraphIdeaDao;

public class ReaderDbHelper extends SQLiteOpenHelper {

    private static ReaderDbHelper instance = null;

    /**
     * 获取单例
     */
    public static ReaderDbHelper getInstance() {
        // Double-checked creation; the constructor only records name and version, and the file is
        // opened on the first getWritableDatabase or getReadableDatabase call.
        if (instance == null) {
            synchronized (ReaderDbHelper.class) {
                if (instance == null) {
                    instance = new ReaderDbHelper();
                }
            }
        }
        return instance;
    }

    private ReaderDbHelper() {
        super(IreaderApplication.getInstance(),
                "iReader.db", null,
                10);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DBAdapter.getSQLCreateBookList());
        db.execSQL(DBAdapter.getSQLCreateMarkList());
        db.execSQL(DBAdapter.getSQLCreateHighLightList());
        db.execSQL(DBAdapter.getSQLCreateDownloadList());
        db.execSQL(DBAdapter.getSQLCreateHistoryList());

        db.execSQL(DBAdapter.getInstance().getSQLCreateExtraTable());
        db.execSQL(DBAdapter.getInstance().getSQLCreateTxtUploadTable());
        db.execSQL(ParagraphIdeaDao.getInstance().getTableSql());
        db.execSQL(IdeaManager.getInstance().getTableSql());
        db.execSQL(ChannelDao.getInstance().getTableSql());
        db.execSQL(BatchTaskDao.getInstance().getTableSql());

        // Triggers are created after the tables because they are defined on booklist and delete
        // from marklist and highlight.
        DbTriggers.getInstance().onCreateTrigger(db);
        // Migration writes through the same db handle, so imported books land in the new booklist
        // during onCreate; its exceptions are caught, so a failed import does not stop creation.
        migrateLegacyBooks(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldversion, int newversion) {
        // The version numbers are ignored; every upgrade only calls the trigger hook.
        DbTriggers.getInstance().onUpgrade(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldversion, int newversion) {
    }

    /**
     * 把以前的书籍数据迁移到新数据库，在新建数据库时调用。
     */
    private synchronized void migrateLegacyBooks(SQLiteDatabase db) {
        // Migration runs only if the old file exists; it is opened read-only and left in place.
        if (FILE.isExist(PATH.getDataBaseDir() + "iReader")) {
            SQLiteDatabase legacyDB = null;
            Cursor c = null;
            try {
                legacyDB = SQLiteDatabase.openDatabase(PATH.getDataBaseDir()
                        + "iReader", null, SQLiteDatabase.OPEN_READONLY);
                c = legacyDB.query("booklist", null, null, null, null, null, null);
                // Each old row is mapped field by field into a BookItem; fields not read here keep
                // BookItem's defaults when inserted.
                while (c.moveToNext()) {
                    BookItem book = new BookItem();
                    book.mName = c.getString(c
                            .getColumnIndex("name"));
                    book.mFile = c.getString(c
                            .getColumnIndex("path"));
                    book.mCharset = c.getString(c
                            .getColumnIndex("charset"));
                    book.mCoverPath = c.getString(c
                            .getColumnIndex("cover"));
                    book.mReadPosition = c
                            .getString(c
                                    .getColumnIndex("last_page"));
                    book.mReadTime = c.getLong(c
                            .getColumnIndex("last_date"));
                    // Only when the old table has long_data3: a non-null, nonzero value skips the
                    // row, so long_data3 = 5 is not migrated while null or 0 is.
                    if (c.getColumnIndex("long_data3") != -1) {
                        boolean isNull = c.isNull(c
                                .getColumnIndex("long_data3"));
                        long onlinepos = c.getInt(c
                                .getColumnIndex("long_data3"));
                        if (!isNull && onlinepos != 0)
                            continue;
                    }
                    // Path fixing happens before the type check, for every row that was not
                    // skipped.
                    fixBookPath(book);
                    // 旧库的书籍类型转换为新库的书籍类型
                    switch (c.getInt(c.getColumnIndex("type"))) {
                        case 1:
                            book.mType = 3;
                            book.mReadPosition = "";
                            insertBook(db, book);
                            break;
                        case 2:
                            book.mType = 1;
                            insertBook(db, book);
                            break;
                        case 4:
                            book.mType = 2;
                            insertBook(db, book);
                            break;
                        case 10:
                            book.mType = 5;
                            insertBook(db, book);
                            break;
                        case 12:
                            book.mType = 8;
                            insertBook(db, book);
                            break;
                        case 14:
                            book.mType = 9;
                            book.mReadSumary = c
                                    .getString(c
                                            .getColumnIndex("last_page_title"));
                            insertBook(db, book);
                            break;
                        case 15:
                            book.mType = 10;
                            book.mReadSumary = c
                                    .getString(c
                                            .getColumnIndex("last_page_title"));
                            insertBook(db, book);
                            break;
                        default:
                            break;
                    }
                }
            } catch (Exception e) {
                // Any exception ends the loop; books already inserted stay.
                e.printStackTrace();
            } finally {
                Util.close(c);
            }
        }
    }

    /**
     * Copies every BookItem field into a booklist row; insert reports failure by returning -1,
     * which is ignored here.
     */
    private synchronized void insertBook(SQLiteDatabase db, BookItem item) {

        ContentValues newValues = new ContentValues();
        newValues.put("name", item.mName);
        newValues.put("path", item.mFile);
        newValues.put("type", item.mType);
        newValues.put("coverpath", item.mCoverPath);
        newValues.put("coverusedef", item.mIsUserDefCover);
        newValues.put("charset", item.mCharset);
        newValues.put("pinyin", item.mPinYin);
        newValues.put("readposition", item.mReadPosition);
        newValues.put("readpercent", item.mReadPercent);
        newValues.put("readlasttime", item.mReadTime);
        newValues.put("readtotaltime", item.mReadTotalTime);
        newValues.put("readsummary", item.mReadSumary);
        newValues.put("readzoom", item.mReadZoom);
        newValues.put("readoffsetx", item.mReadOffsetX);
        newValues.put("readoffsety", item.mReadOffsetY);
        newValues.put("author", item.mAuthor);
        newValues.put("bookid", item.mBookID);
        newValues.put("isbn", item.mISBN);
        newValues.put("pubisher", item.mPublisher);
        newValues.put("publishdate", item.mDRMToken);
        newValues.put("class", item.mClass);
        newValues.put("tags", item.mTags);
        newValues.put("downstatus", item.mDownStatus);
        newValues.put("downtotalsize", item.mDownTotalSize);
        newValues.put("downurl", item.mDownUrl);
        newValues.put("shelfcandel", item.mIsDeleteable);
        newValues.put("shelfweight", item.mShelfOrderWeight);
        newValues.put("shelfhide", item.mShelfHide);
        newValues.put("newchapcount", item.mNewChapCount);
        newValues.put("autoorder", item.mAutoOrder);
        db.insert("booklist", null, newValues);
    }

    /**
     * Rebuilds the path by prefixing the first segment of the storage directory, keeping it only
     * if that file exists. Example: storage "/storage/emulated/0" gives end 8 and prefix
     * "/storage", so "/emulated/0/a.txt" becomes "/storage/emulated/0/a.txt".
     */
    private synchronized void fixBookPath(BookItem item) {
        if (item == null) {
            return;
        }

        try {
            String fileEx = item.mFile;

            String sdcard = StorageUtil.getStorageDir();
            String mtpath = "";

            // With no second slash indexOf returns -1, substring throws, and the catch leaves
            // mFile unchanged.
            int end = sdcard.indexOf("/", 1);
            mtpath = sdcard.substring(0, end);
            String path = mtpath + fileEx;

            File newFile = new File(path);
            if (newFile.exists()) {
                item.mFile = path;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
