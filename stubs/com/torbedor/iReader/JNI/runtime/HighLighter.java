// Stand-in for the native engine's highlight painter (not rebuilt here): it keeps the bookmarks, finds those on the page, and draws nothing.
package com.torbedor.iReader.JNI.runtime;

import android.os.Handler;

import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.read.Book.BookMark;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the page's bookmarks, highlights and selection for the engine. The stand-in draws
 * nothing; it knows which of the book's bookmarks are on the page that the engine shows.
 */
public class HighLighter {

    /** How a selection is being made; the engine's messages carry its ordinal. */
    public enum SelectMode {
        line
    }

    private List mBookMarks = new ArrayList();
    private LayoutCore mCore;

    public HighLighter(Handler handler) {
    }

    public void setCore(LayoutCore core) {
        mCore = core;
    }

    /** The reader's IdeaManager, whose idea marks would be drawn. */
    public void setIdeaManager(Object ideaManager) {
    }

    public void setInsertAdListener(JNIEventCallback listener) {
    }

    /** The book's BookMark list. */
    public void setBookMarks(List bookMarks) {
        mBookMarks = bookMarks == null ? new ArrayList() : bookMarks;
    }

    public List getBookMarks() {
        return mBookMarks;
    }

    public boolean currPageIsHasBookMark() {
        for (Object mark : mBookMarks) {
            if (mCore != null && mCore.isPositionInCurPage(((BookMark) mark).mPositon)) {
                return true;
            }
        }
        return false;
    }

    public void setIsVertical(boolean vertical) {
    }

    public void setNightMode(boolean night) {
    }

    public void setSelectColor(int color) {
    }

    public void setCurrentWidth(int lastChapterId, int curChapterId) {
    }

    public void clearPicture() {
    }

    public void recycle() {
    }
}
