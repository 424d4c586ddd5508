/*
 * Reports the current chapter and play state, and plays a book's chapter by id and type, pauses or
 * stops.
 */
package com.torbedor.iReader.voice.media;

import com.torbedor.iReader.voice.entity.ChapterBean;

/**
 * 通知栏与界面控制播放器所用的接口。
 */
public interface PlayerApi {

    ChapterBean getCurPlayTasker();

    int getPlayState();

    void play(int bookId, int chapterId, int type);

    void pause();

    void stop();
}
