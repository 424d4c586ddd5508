package com.torbedor.iReader.voice.media;

import android.content.Context;
import android.media.AudioManager;

import com.torbedor.iReader.app.APP;

/**
 * Holds audio focus for a player: a transient loss pauses it and the gain resumes it; a lasting
 * loss pauses it for good.
 */
public class AudioFocusManager implements AudioManager.OnAudioFocusChangeListener {

    private final IFocusPlayer mPlayer;
    private boolean mPausedByLoss;

    public AudioFocusManager(IFocusPlayer player) {
        mPlayer = player;
    }

    private AudioManager getAudioManager() {
        Context ctx = APP.getAppContext();
        return ctx == null ? null : (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
    }

    public boolean requestFocus() {
        AudioManager am = getAudioManager();
        return am != null && am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public void releaseFocus() {
        AudioManager am = getAudioManager();
        if (am != null) {
            am.abandonAudioFocus(this);
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS:
                mPausedByLoss = false;
                if (mPlayer.isPlaying()) mPlayer.pause();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (mPlayer.isPlaying()) {
                    mPausedByLoss = true;
                    mPlayer.pause();
                }
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                if (mPausedByLoss) {
                    mPausedByLoss = false;
                    mPlayer.start();
                }
                break;
        }
    }
}
