/*
 * Plays one sound at a time from a path through a MediaPlayer and shows a bar at the bottom of the
 * given container while it plays. playAudioAsync stops any earlier sound, prepares the new one
 * asynchronously, and starts it with the bar once prepared. Tapping the bar toggles pause. A long
 * press, the sound's end or the back key all go through stopAudio, which frees the player, removes
 * the bar and tells the listener. The book passed to the constructor is not kept.
 */
package com.torbedor.iReader.read.ui;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torbedor.iReader.read.Book.AbstractBook;
import com.torbedor.iReader.tools.Util;
import com.vellelor.xincao.midu.R;

/**
 * Plays a sound of the page, with a bar at the bottom of the reader that pauses, resumes and
 * stops it; the back key stops it too.
 */
public class AudioPlayer {

    public interface AudioViewStateListener {
        void onAudioViewDismiss();

        void onAudioViewShow();
    }

    private final Activity mActivity;
    private final ViewGroup mContainer;
    /**
     * Non-null from playAudioAsync until stopAudio; isPlaying reports only this, so a paused or
     * still preparing sound counts as playing.
     */
    private MediaPlayer mPlayer;
    /**
     * Exists only from the first successful prepare until stopAudio.
     */
    private TextView mBar;
    private AudioViewStateListener mListener;

    public AudioPlayer(Activity activity, ViewGroup container, AbstractBook book) {
        mActivity = activity;
        mContainer = container;
    }

    public void setonAudioViewStateChangeListener(AudioViewStateListener listener) {
        mListener = listener;
    }

    /** Prepares the sound file or address off the main thread and plays it once ready. */
    public void playAudioAsync(String path) {
        // Releasing the earlier player and removing its bar first means only one sound plays at a
        // time.
        stopAudio();
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mPlayer.setDataSource(path);
        } catch (Exception e) {
            // A path the player rejects frees the new player and leaves nothing playing and no
            // bar.
            mPlayer.release();
            mPlayer = null;
            return;
        }
        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                // showBar returns at once when a bar is already shown or there is no container,
                // and the sound still plays.
                showBar();
            }
        });
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stopAudio();
            }
        });
        mPlayer.prepareAsync();
    }

    private void showBar() {
        if (mContainer == null || mBar != null) {
            return;
        }
        mBar = new TextView(mActivity);
        mBar.setText(R.string.win_audio_playing);
        mBar.setTextColor(0xFFFFFFFF);
        mBar.setBackgroundColor(0xF0303030);
        int pad = Util.dipToPixel2(12);
        mBar.setPadding(pad, pad, pad, pad);
        mBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlayer == null) {
                    return;
                }
                if (mPlayer.isPlaying()) {
                    mPlayer.pause();
                    mBar.setText(R.string.win_audio_paused);
                } else {
                    mPlayer.start();
                    mBar.setText(R.string.win_audio_playing);
                }
            }
        });
        mBar.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                stopAudio();
                return true;
            }
        });
        // The params are FrameLayout ones with gravity BOTTOM, which places the bar at the bottom
        // when the container is a FrameLayout.
        mContainer.addView(mBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        if (mListener != null) {
            mListener.onAudioViewShow();
        }
    }

    public boolean isPlaying() {
        return mPlayer != null;
    }

    public void stopAudio() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        // Dismiss is reported only when a bar was shown, so a sound that failed or was never
        // prepared triggers neither show nor dismiss.
        if (mBar != null) {
            if (mBar.getParent() instanceof ViewGroup) {
                ((ViewGroup) mBar.getParent()).removeView(mBar);
            }
            mBar = null;
            if (mListener != null) {
                mListener.onAudioViewDismiss();
            }
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed only while a player exists; otherwise the reader handles it.
        if (keyCode == KeyEvent.KEYCODE_BACK && isPlaying()) {
            stopAudio();
            return true;
        }
        return false;
    }
}
