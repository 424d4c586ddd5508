// Stand-in for the reader's native layout engine (not rebuilt here): a catalog entry of an EBK3 book.
package com.torbedor.iReader.JNI.parser;

public class EBK3ChapterItem extends ChapterItem {
    public int mWordCount;
    protected int mEditVersion;
    protected boolean mDeleted;

    public EBK3ChapterItem(String name, int chapIndex, int editVersion, boolean deleted) {
        super(name);
        mId = chapIndex;
        mEditVersion = editVersion;
        mDeleted = deleted;
    }

    public int getChapIndex() {
        return mId;
    }

    public int getEditVersion() {
        return mEditVersion;
    }

    public boolean isDeleted() {
        return mDeleted;
    }
}
