// Stand-in for the reader's native layout engine (not rebuilt here): one entry of a book's catalog.
package com.torbedor.iReader.JNI.parser;

/** A catalog entry: its name, level (1 for the top), chapter index and whether its file is missing. */
public class ChapterItem {
    public String mName;
    public int mLevel;
    public boolean mMissing;
    protected int mId;

    public ChapterItem(String name) {
        mName = name;
    }

    /** A top-level entry for the chapter of this index. */
    public ChapterItem(String name, int id) {
        mName = name;
        mId = id;
        mLevel = 1;
    }

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    /** Where the chapter starts in the book, -1 when unknown. */
    public long getOffset() {
        return -1;
    }

    public long getLength() {
        return 0;
    }
}
