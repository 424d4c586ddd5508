// Stand-in for the reader's native layout engine (not rebuilt here): an HTML piece added at a chapter's end.
package com.torbedor.iReader.JNI.ui;

/** A chapter-end page: who it is from, the file it was read from ("" when in memory) and its HTML. */
public class JNIChapterPatchItem {
    public String id;
    public String htmlPath;
    public byte[] htmlData;

    public JNIChapterPatchItem(String id, String htmlPath, byte[] htmlData) {
        this.id = id;
        this.htmlPath = htmlPath;
        this.htmlData = htmlData;
    }
}
