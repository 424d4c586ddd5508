// Stand-in for the reader's native layout engine (not rebuilt here): what it asks of the reader while laying out.
package com.torbedor.iReader.JNI.ui;

import android.graphics.RectF;

public interface JNIEventCallback {
    /** The number of ideas in the range, as text. */
    String onLoadInformationIdeaCountEvent(int chapStart, float percentStart, int chapEnd, float percentEnd);

    /** The purchase page for a chapter that isn't bought, null for none. */
    JNIHtmlItem onLoadFeeHtml(int chapIndex);

    /** A page to insert at this place, null for none. */
    JNIHtmlItem onLoadPagePatchHtml(int chapterIndex, int pageIndex, boolean isChapterLastPage, boolean isNextFlip);

    /** Where the ad image of an inserted page now is. */
    void activeAdImageRect(RectF rect);
}
