// Stand-in for the reader's native layout engine (not rebuilt here): a catalog entry of a serial EPUB book.
package com.torbedor.iReader.JNI.parser;

/** A chapter of a serial EPUB with its files, and their sizes and word counts, each list ";"-separated. */
public class SerialEpubChapterItem extends EBK3ChapterItem {
    public String mChapFiles;
    public String mChapSizes;
    public String mChapWords;

    public SerialEpubChapterItem(String name, int chapIndex, int editVersion, boolean deleted) {
        super(name, chapIndex, editVersion, deleted);
    }
}
