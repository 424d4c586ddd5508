package com.torbedor.iReader.voice.media;

/**
 * PlayStateCallback that is also told when a chapter's play task starts loading.
 */
public abstract class MediaPlayStateCallback extends PlayStateCallback {

    public void loadPlayTasker(int bookId, int chapterId) {
    }
}
