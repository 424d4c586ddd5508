/*
 * Wraps a book Cursor and turns a range of its rows into BookHolder objects for the shelf grid.
 * Column indexes are looked up once, in the constructor, and reused for every row. getCount pads
 * the row count up to a full screen of defaultScreenRows × lineCols slots, while readItemsData
 * only reads real rows. For each holder with a nonzero bookid, initState looks up download
 * progress from EbookDownloadManager; other holders get a plain DownloadState.
 * setDefaultScreenRows and setLineCols must be called before getCount, or the padding is 0 × 0 and
 * only the cursor count is returned.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.item.BookHolder;
import com.torbedor.iReader.bookshelf.item.DownloadState;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.core.ebk3.EbookDownloadManager;
import com.torbedor.iReader.tools.FILE;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：数据的包装类，用于获取当前书籍相关信息
 */
public class BookItemCursorWrapper {
    protected Cursor cursor;
    /**
     * Set in the constructor and in chageCursor, so getBookCount returns the count at that moment
     * rather than a live value.
     */
    protected int bookCount;
    protected int lineCols;
    protected int defaultScreenRows;

    // cursor相关变量，用于获取书籍信息
    protected int nameColumn;
    protected int idColumn;
    protected int coverPathColumn;
    protected int typeColumn;
    protected int coverUsedefColumn;
    protected int pathColumn;
    protected int bookIdColumn;
    protected int newChapCountColumn;
    protected int pinyinColumn;
    protected int ext3Column;

    protected int authorColumn;
    protected int readSummaryColumn;
    protected int readPercentColumn;
    protected int readPositionColumn;

    /**
     * The Context is not used; this just delegates to the cursor-only constructor.
     */
    public BookItemCursorWrapper(Context ctx, Cursor cursor) {
        this(cursor);
    }

    public BookItemCursorWrapper(Cursor cursor) {
        this.cursor = cursor;
        // With a null cursor, every column index and bookCount stay 0.
        if (this.cursor != null) {
            // 记录cursor相关变量，用于获取书籍信息
            nameColumn = this.cursor.getColumnIndex("name");
            idColumn = this.cursor.getColumnIndex("_id");
            coverPathColumn = this.cursor.getColumnIndex("coverpath");
            typeColumn = this.cursor.getColumnIndex("type");
            coverUsedefColumn = this.cursor.getColumnIndex("coverusedef");
            pathColumn = this.cursor.getColumnIndex("path");
            bookIdColumn = this.cursor.getColumnIndex("bookid");
            newChapCountColumn = this.cursor.getColumnIndex("newchapcount");
            pinyinColumn = this.cursor.getColumnIndex("pinyin");
            ext3Column = this.cursor.getColumnIndex("ext_txt3");

            authorColumn = this.cursor.getColumnIndex("author");
            readSummaryColumn = this.cursor.getColumnIndex("readsummary");
            readPercentColumn = this.cursor.getColumnIndex("readpercent");
            readPositionColumn = this.cursor.getColumnIndex("readposition");
            bookCount = this.cursor.getCount();// 记录书籍数量
        }
    }

    public Cursor getCursor() {
        return cursor;
    }

    public int getBookCount() {
        return bookCount;
    }

    public int getDefaultScreenRows() {
        return defaultScreenRows;
    }

    public void setDefaultScreenRows(int mDefaultScreenRows) {
        this.defaultScreenRows = mDefaultScreenRows;
    }

    public int getLineCols() {
        return lineCols;
    }

    public void setLineCols(int mLineCols) {
        this.lineCols = mLineCols;
    }

    /**
     * Column indexes are not looked up again, so the new cursor must have the same column layout.
     * The previous cursor is not closed here.
     */
    public void chageCursor(Cursor cursor) {
        this.cursor = cursor;
        bookCount = getCursorCount();
    }

    /**
     * Example: 3 rows × 3 columns = 9 slots; a cursor with 4 books returns 9, and one with 12
     * returns 12.
     */
    public int getCount() {
        // 如果书籍还没有装满书架，则装满之
        return (getCursorCount() < this.defaultScreenRows * this.lineCols) ? this.defaultScreenRows
                * this.lineCols
                : getCursorCount();
    }

    /**
     * 描述：获取cursor里面总数
     */
    public int getCursorCount() {
        return cursor == null ? 0 : cursor.getCount();
    }
    
    /**
     * 描述：获取书记相关的信息，其中position,position+nItemsLen
     * @param nItemsStart 范围里面的起始值
     * @param nItemsLen   范围长短
     * @return
     */
    public List<BookHolder> readItemsData(int nItemsStart, int nItemsLen) {
        // endPostion is inclusive. Example: start 6, length 6 and 9 rows gives 11, which is
        // clamped to 8, so 3 holders come back. If start is past the last row, or length is 0, the
        // loop never runs and the list is empty.
        int endPostion = nItemsStart + nItemsLen - 1;
        List<BookHolder> hs = new ArrayList<BookHolder>();
        if (endPostion >= this.getCursorCount()) {
            endPostion = getCursorCount() - 1;
        }
        for (int i = nItemsStart; i <= endPostion; i++) {
            BookHolder tempHolder = new BookHolder();
           
            // A read failure is only logged, so the half-filled holder is still given a status and
            // added to the list.
            try {
                cursor.moveToPosition(i);

                tempHolder.mID = cursor.getInt(idColumn);
                tempHolder.mBookName = cursor.getString(nameColumn);
                tempHolder.mBookType = cursor.getInt(typeColumn);
                // A coverusedef value of 0 marks the cover as updatable; any other value clears
                // the flag.
                tempHolder.mIsUpdateCover = cursor.getInt(coverUsedefColumn) == 0 ? true
                        : false;
                tempHolder.mCoverPath = cursor.getString(coverPathColumn);
                tempHolder.mBookPath = cursor.getString(pathColumn);
                tempHolder.mBookId = cursor.getInt(bookIdColumn);
                tempHolder.mNewChapter = false;
                int newChaps = cursor.getInt(newChapCountColumn);
                if (newChaps > 0) {
                    tempHolder.mNewChapter = true;
                }
               
                tempHolder.mAuthor = cursor.getString(authorColumn);
                tempHolder.mReadsummary = cursor.getString(readSummaryColumn);
                tempHolder.mReadPosition = cursor.getString(readPositionColumn);
                tempHolder.mReadPercent = cursor.getString(readPercentColumn);
                // Only a blank cover path is replaced, and only when the book path yields a
                // non-empty file name without its extension.
                if (TextUtils.isEmpty(tempHolder.mCoverPath) && !TextUtils.isEmpty(FILE.getNameNoPostfix(tempHolder.mBookPath))) {
                	// 封面路径为空时，根据书籍路径生成封面路径
                    tempHolder.mCoverPath = PATH.getCoverPathName(tempHolder.mBookPath);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            // 非书城书籍的话不提供下载功能，直接赋值status为默认信息
            if (tempHolder.mBookId != 0) {
                tempHolder.bookStatus = initState(tempHolder.mBookPath);
            } else {
                tempHolder.bookStatus = new DownloadState();
            }
            hs.add(tempHolder);
        }
        return hs;
    }

    // 根据下载信息生成书籍的下载状态
    public DownloadState initState(String bookPath) {
        // bookPath must be non-null because its hashCode keys the state. When the manager has no
        // entry, the state keeps the defaults set by that constructor.
        DownloadState tempBookStatus = new DownloadState(bookPath.hashCode());
        DOWNLOAD_INFO infor = EbookDownloadManager.getInstance().getDownloadInfo(
                bookPath);
        if (infor != null) {
            // A zero total size would make the ratio divide by zero, so the percent is forced to 0
            // instead. Otherwise the float cast keeps a fraction, e.g. 250 of 1000 bytes gives
            // 0.25.
            if (infor.fileTotalSize == 0) {
                tempBookStatus.mPercent = 0;
            } else {
                tempBookStatus.mPercent = (float) infor.fileCurrSize / infor.fileTotalSize;
            }
            tempBookStatus.mStatus = infor.downloadStatus;
        }
        return tempBookStatus;
    }

}
