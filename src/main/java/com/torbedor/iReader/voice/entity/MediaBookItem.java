package com.torbedor.iReader.voice.entity;

/**
 * 旧版听书专辑信息（迁移前的本地格式）。
 */
public class MediaBookItem {

    public int mBookId;
    public String mBookName;
    public String mAuthor;
    public String mPlayer;
    public String mPicUrl;
    public int mChapterCount;
    public int mFreeChapterNum;
    /** 已下载的章节数与占用空间 */
    public int count;
    public long storageSpace;
}
