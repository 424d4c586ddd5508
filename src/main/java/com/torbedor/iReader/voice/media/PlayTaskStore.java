package com.torbedor.iReader.voice.media;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.core.download.logic.VoiceDownloadManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.voice.entity.ChapterBean;

/**
 * Saves the current play task (chapter and position) of each album, so that
 * VoicePlayer.getLastPlayTasker resumes where listening stopped.
 */
public class PlayTaskStore extends PlayStateCallback {

    /** position changes are saved at most this often */
    private static final long SAVE_INTERVAL = 5000;

    private long mLastSave;

    public PlayTaskStore() {
        setWeight(PlayWeightComparator.getNextWeight());
    }

    public static void save(ChapterBean tasker) {
        if (tasker == null) {
            return;
        }
        String path = VoiceDownloadManager.instance().createPath(tasker.mType).getPlayTaskPath(String.valueOf(tasker.mBookId));
        FILE.createDirWithFile(path);
        FILE.writeFile(JSON.toJSONString(tasker).getBytes(), path);
    }

    @Override
    public void onPlayerStateChanged(ChapterBean tasker, String bookName, int playerState) {
        // Saved whenever playback pauses or stops.
        if (playerState == 0 || playerState == 4) {
            save(tasker);
        }
    }

    @Override
    public void onPlayPositionChanged(ChapterBean tasker, int percent) {
        long now = System.currentTimeMillis();
        if (now - mLastSave >= SAVE_INTERVAL) {
            mLastSave = now;
            save(tasker);
        }
    }

    @Override
    public void onCompletion(ChapterBean tasker) {
        save(tasker);
    }
}
