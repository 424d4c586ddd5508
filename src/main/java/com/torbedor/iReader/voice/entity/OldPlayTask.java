package com.torbedor.iReader.voice.entity;

/**
 * 旧版本保存的播放进度（JSON），读到后迁移为 ChapterBean。
 */
public class OldPlayTask {

    public int bookId;
    public String bookName;
    public int chapterId;
    public String chapterName;
    public int duration;
    public int position;
}
