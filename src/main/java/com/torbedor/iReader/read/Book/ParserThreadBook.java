/*
 * Abstract book whose parsing runs on a background thread started by `open`, which reports
 * progress through an Android `Handler`. Subclasses supply the reader setup, page and position
 * URLs and the current chapter. Almost every capability is off, chapter and highlight queries
 * return null or 0, and the charset is kept on `bookItem`. `parseState` is 1 after `open` and 0
 * after `closeBook`, and the handler is cleared on close, so later sends are dropped.
 */
package com.torbedor.iReader.read.Book;

import android.os.Handler;
import android.os.Message;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.parser.Positon;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;

import localserver.ResponseStream;

import java.io.IOException;
import java.util.ArrayList;

/**
 * 图书类<br>
 * 将同步的解析操作通过线程异步出去
 */
public abstract class ParserThreadBook extends AbstractBook implements ResponseStream {
    /**
     * Set by `open` and cleared by `closeBook`; the send helpers check it for null.
     */
    protected Handler messageHandler;
    protected Thread parserThread;
    protected int parseState;

    public abstract void initReaderAndParser() throws IOException;

    public abstract String getPageUrl(String htmlPath);

    public abstract String getPosUrl(String htmlPath);

    public abstract ChapterItem getCurChapter(Object param);

    protected ParserThreadBook(String FileName) {
        super(FileName);
    }

    @Override
    public boolean canGoto() {
        return false;
    }

    @Override
    public boolean canScroll() {
        return false;
    }

    @Override
    public boolean canAddBookMark() {
        return false;
    }

    @Override
    public boolean canShowTips() {
        return false;
    }

    @Override
    public boolean canBookRecomend() {
        return false;
    }

    @Override
    public boolean canTextToSpeach() {
        return false;
    }

    @Override
    public boolean canFanjianConversion() {
        return false;
    }

    @Override
    public boolean isFineBook() {
        return false;
    }

    /**
     * @see {@link AbstractBook#getCharset()} getCharset()
     */
    @Override
    public String getCharset() {
        return bookItem.mCharset;
    }

    /**
     * 设置编码
     *
     * @param charset 要设置的编码
     * @return 返回设置的编码
     * @see {@link AbstractBook#setCharset(String)} setCharset(String)
     */
    @Override
    public String setCharset(String charset) {
        // Stores the charset on the book item and returns the stored value.
        bookItem.mCharset = charset;
        return bookItem.mCharset;
    }

    /* 不需要粉笔锚点 */
    @Override
    public Positon getPosition(String position) {
        return null;
    }

    @Override
    public ArrayList<ChapterItem> getChapterList(boolean force_appendall) {
        return null;
    }

    @Override
    public ArrayList<BookMark> getBookMarkList() {
        return DBAdapter.getInstance().queryBookMarksA(bookItem.mID);
    }

    @Override
    public ArrayList<BookHighLight> getBookHighLight() {
        return null;
    }

    @Override
    public ArrayList<LocalIdeaBean> getLocalIdeas() {
        return null;
    }

    @Override
    public int getChapterCount() {
        return 0;
    }

    @Override
    public ResponseStream getMediaStream() {
        return null;
    }

    /**
     * Does nothing once the handler is null, so a closed book can still call it from the parser
     * thread.
     */
    protected final void sendEmptyMessageId(int id) {
        if (messageHandler != null)
            messageHandler.sendEmptyMessage(id);
    }

    protected final void sendMessage(Message msg) {
        if (messageHandler != null)
            messageHandler.sendMessage(msg);
    }

    /**
     * 打开书籍，就是重起解析线程
     *
     * @param msgHandler 处理信息的handle
     */
    public void open(Handler msgHandler) {
        // Each call sets the state to 1 and starts a new thread named `Thread_OpenParser` that
        // runs `myRun`; an earlier parser thread is not stopped here.
        parseState = 1;
        this.messageHandler = msgHandler;
        parserThread = new Thread(new Runnable() {
            @Override
            public void run() {
                myRun();
            }
        });
        parserThread.setName("Thread_OpenParser");
        parserThread.start();
    }

    @Override
    public void closeBook() {
        try {
            // Clears the state and pending 401 messages before dropping the handler. Calling this
            // before `open` throws on the null handler, and the exception is caught and printed.
            parseState = 0;
            messageHandler.removeMessages(401);
            messageHandler = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void save(Object param, float offsetx, float offsety) {
        // Only open books are saved, and only the read time changes. Under time sorting, a stored
        // book is moved to the front of the shelf order.
        if (isOpen()) {
            bookItem.mReadTime = System.currentTimeMillis();

            if (bookItem.mID == -1) {
                DBAdapter.getInstance().insertBook(bookItem);
            } else {
                DBAdapter.getInstance().updateBook(bookItem);
                if (BookSHUtil.isTimeSort())
                    DBAdapter.getInstance().pushBookToFirstOrder(bookItem.mID);
            }
        }
    }

    @Override
    public void save(float offsetx, float offsety) {
        // Same as the other `save`, except that an update never reorders the shelf.
        if (isOpen()) {
            bookItem.mReadTime = System.currentTimeMillis();

            if (bookItem.mID == -1) {
                DBAdapter.getInstance().insertBook(bookItem);
            } else {
                long ret = DBAdapter.getInstance().updateBook(bookItem);
            }
        }
    }

    public boolean addBookMark(Object param, String bookName) {
        return false;
    }

    @Override
    public boolean addBookMark(String bookName, float offsetx, float offsety) {
        return false;
    }

    public boolean bookMarkIsExsit(Object param) {
        return false;
    }

    @Override
    public boolean bookMarkIsExsit(String bookName, float offsetx, float offsety) {
        return false;
    }

    @Override
    public boolean delBookMark(BookMark mark) {
        return DBAdapter.getInstance().deleteBookMark(mark.mID);
    }

    @Override
    public boolean delBookMarks(ArrayList<BookMark> mark) {
        return DBAdapter.getInstance().deleteBookMarks(mark);
    }


}
