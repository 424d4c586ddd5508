// Stand-in for the native engine's highlight painter (not rebuilt here): it keeps the bookmarks and draws nothing.
package com.torbedor.iReader.JNI.runtime;

import android.os.Handler;

import com.torbedor.iReader.JNI.ui.JNIEventCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the page's bookmarks, highlights and selection for the engine. As the stand-in engine
 * lays out no page, nothing is drawn and no bookmark is ever on the current page.
 */
public class HighLighter {

    /** How a selection is being made; the engine's messages carry its ordinal. */
    public enum SelectMode {
        line
    }

    private List mBookMarks = new ArrayList();

    public HighLighter(Handler handler) {
    }

    public void setCore(LayoutCore core) {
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
