package com.torbedor.iReader.voice.entity;

/**
 * 旧版章节列表（XML）中的一章；各音质的文件大小为 0 时不记录。
 */
public class MediaChapterItem {

    public int mChapterId;
    public String mChapterName;
    public long mSize;
    public boolean mIsFree;
    public long size_32;
    public long size_128;
    public long acc_size_16;
    public long acc_size_64;
    /** 毫秒 */
    private int mDuration;

    public int getDuration() {
        return mDuration;
    }

    public void setDuration(int duration) {
        mDuration = duration;
    }
}
