// Stand-in for the reader's native layout engine (not rebuilt here): where it asks for chapter-end pages.
package com.torbedor.iReader.JNI.ui;

import java.util.List;

public interface JNIChapterPatchLoadCallback {
    /** The pages to add after the chapter, null for none. */
    List<JNIChapterPatchItem> loadChapterFooter(int chapterIndex);
}
