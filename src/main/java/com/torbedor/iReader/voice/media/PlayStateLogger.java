package com.torbedor.iReader.voice.media;

import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.voice.entity.ChapterBean;

/**
 * Writes the player's state changes and errors to the log.
 */
public class PlayStateLogger extends PlayStateCallback {

    private static final String TAG = "VoicePlayer";

    public PlayStateLogger() {
        setWeight(PlayWeightComparator.getNextWeight());
    }

    @Override
    public void onPlayerStateChanged(ChapterBean tasker, String bookName, int playerState) {
        LOG.I(TAG, "state " + playerState + (tasker == null ? "" : " " + tasker.mBookId + "_" + tasker.mChapterId));
    }

    @Override
    public void onMediaError(int bookId, int chapterId, Exception e) {
        LOG.E(TAG, "error " + bookId + "_" + chapterId + ": " + e);
    }
}
