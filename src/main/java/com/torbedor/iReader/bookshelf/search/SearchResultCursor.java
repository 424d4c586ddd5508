/*
 * Turns rows of a book cursor into BookHolder objects for the shelf search results, using the
 * column indexes provided by BookItemCursorWrapper.
 */
package com.torbedor.iReader.bookshelf.search;

import android.database.Cursor;
import android.text.TextUtils;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.item.BookHolder;
import com.torbedor.iReader.bookshelf.item.DownloadState;
import com.torbedor.iReader.bookshelf.ui.BookItemCursorWrapper;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 书架搜索或者云拼搜索，所有类型的书籍进行搜索，都是以该游标进行绑定
 * 
 */

public class SearchResultCursor extends BookItemCursorWrapper {

    public SearchResultCursor(Cursor cursor) {
        super(cursor);
    }

    /**
     * Walks rows 0 to getBookCount()-1. Rows of type 13 are skipped, rows with an empty name are
     * dropped, and the rest keep their names with quotation marks stripped. An exception while
     * reading a row leaves the holder partly filled, but it is still kept if its name was read.
     */
    public List<BookHolder> readData(int sortType) {
        List<BookHolder> bookHolders = new ArrayList<BookHolder>();
        for (int i = 0; i < getBookCount(); i++) {
            BookHolder book = new BookHolder();
            try {
                cursor.moveToPosition(i);
                book.mID = cursor.getInt(idColumn);
                book.mBookName = cursor.getString(nameColumn);
                book.mBookType = cursor.getInt(typeColumn);
                if(book.mBookType == 13){
                    continue;
                }
                book.mIsUpdateCover = cursor.getInt(coverUsedefColumn) == 0;
                book.mCoverPath = cursor.getString(coverPathColumn);
                book.mBookPath = cursor.getString(pathColumn);
                book.mPinYin = cursor.getString(pinyinColumn);
                // Missing pinyin values become "", so callers can use them as strings without null
                // checks.
                if(TextUtils.isEmpty(book.mPinYin)){
                    book.mPinYin = "";
                }
                book.mQuanPin = cursor.getString(ext3Column);
                if(TextUtils.isEmpty(book.mQuanPin)){
                    book.mQuanPin = "";
                }
                book.mBookId = cursor.getInt(bookIdColumn);
                book.mNewChapter = false;
                // Any positive new-chapter count marks the book as having new chapters.
                int newChapterCount = cursor.getInt(newChapCountColumn);
                if (newChapterCount > 0) {
                    book.mNewChapter = true;
                }
                book.mAuthor = cursor.getString(authorColumn);
                book.mReadsummary = cursor.getString(readSummaryColumn);
                book.mReadPosition = cursor.getString(readPositionColumn);
                book.mReadPercent = cursor.getString(readPercentColumn);
                // Without a stored cover, a path derived from the book file is used, but only when
                // the file name without extension is non-empty.
                if (TextUtils.isEmpty(book.mCoverPath)
                        && !TextUtils.isEmpty(FILE.getNameNoPostfix(book.mBookPath))) {
                    book.mCoverPath = PATH.getCoverPathName(book.mBookPath);
                }

                book.mDownTotalSize =  cursor.getInt(cursor.getColumnIndex("downtotalsize"));
            } catch (Exception e) {
            }
            // Books with a non-zero book id get their state from initState on the file path;
            // others get a new DownloadState.
            if (book.mBookId != 0) {
                book.bookStatus = initState(book.mBookPath);
            } else {
                book.bookStatus = new DownloadState(); 
            }
            if(!StringUtil.isEmpty(book.mBookName)){
                book.mBookName = PATH.getBookNameNoQuotation(book.mBookName);
                bookHolders.add(book);
            }
        }
        return bookHolders;
    }
}
