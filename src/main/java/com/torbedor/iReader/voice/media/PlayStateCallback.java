package com.torbedor.iReader.voice.media;

import com.torbedor.iReader.voice.entity.ChapterBean;

/**
 * 听书播放器（VoicePlayer）的状态回调。Every callback does nothing here; listeners override the
 * ones they need. The weight orders the callbacks in the player: 1 means "not set yet", and the
 * player then gives the callback the next free weight.
 */
public abstract class PlayStateCallback {

    private int weight = 1;

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public void onPlayerStateChanged(ChapterBean tasker, String bookName, int playerState) {
    }

    public void cancel(int bookId, int chapterId) {
    }

    public void loadPlayTaskerFinish(ChapterBean tasker, String bookName) {
    }

    public void loadFeeTasker(ChapterBean tasker) {
    }

    public void loadFeeTaskerFinish(ChapterBean tasker) {
    }

    public void onMediaError(int bookId, int chapterId, Exception e) {
    }

    public void onMediaParepared(ChapterBean tasker, int duration) {
    }

    public void onBufferingProgressChanged(ChapterBean tasker, int percent) {
    }

    public void onPlayPositionChanged(ChapterBean tasker, int percent) {
    }

    public void onCompletion(ChapterBean tasker) {
    }
}
