// Stand-in for the native engine's highlight painter (not rebuilt here): it keeps the bookmarks, finds those on the page, and gives the colours that the engine marks the page in.
package com.torbedor.iReader.JNI.runtime;

import android.os.Handler;

import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.read.Book.BookMark;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the page's bookmarks, highlights and selection for the engine. The stand-in knows which
 * of the book's bookmarks are on the page that the engine shows, and the colours of the selection
 * and of each highlight (its note's, from the reader's IdeaManager), which the engine draws.
 */
public class HighLighter {

    /** How a selection is being made; the engine's messages carry its ordinal. */
    public enum SelectMode {
        line
    }

    private List mBookMarks = new ArrayList();
    private LayoutCore mCore;
    private IdeaManager mIdeaManager;
    private int mSelectColor = LayoutCore.SELECT_COLOR;

    public HighLighter(Handler handler) {
    }

    public void setCore(LayoutCore core) {
        mCore = core;
    }

    /** The reader's IdeaManager, whose idea marks would be drawn. */
    public void setIdeaManager(Object ideaManager) {
        mIdeaManager = (IdeaManager) ideaManager;
    }

    /** The ideas written between the percents of the chapter (counted from 1). */
    int ideaCount(int chapterId, float start, float end) {
        return mIdeaManager == null ? 0 : mIdeaManager.getPercentIdeaNum(chapterId, start, end);
    }

    /** The colour of the highlight: its note's, else the selection's. */
    int colorOf(long id) {
        BookHighLight note = mIdeaManager == null ? null : mIdeaManager.getNote(id);
        return note == null ? mSelectColor : note.color;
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
        mSelectColor = color;
    }

    int getSelectColor() {
        return mSelectColor;
    }

    public void setCurrentWidth(int lastChapterId, int curChapterId) {
    }

    public void clearPicture() {
    }

    public void recycle() {
    }
}
