/*
 * Puts a VideoView with a MediaController into the container, sized and placed by a copy of the
 * rect, and starts it. It takes the view out again on completion, on the back key or on
 * stopVideo(). mVideo is the play state: isPlay(), the key handlers and resetViewSize() test it.
 * The listener hears onPlayStart after the start and onPlayExit after the teardown.
 */
package com.torbedor.iReader.read.ui;

import android.app.Activity;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.torbedor.iReader.read.Book.AbstractBook;

/**
 * Plays a video of the page where it stands on the page (the rect), with the player's controls;
 * the back key stops it.
 */
public class PageSwitcher {

    private final Activity mActivity;
    private final ViewGroup mContainer;
    private final Rect mRect;
    private VideoView mVideo;
    private MediaController mController;
    private VideoPlayListener mListener;

    public PageSwitcher(Activity activity, AbstractBook book, ViewGroup container, Rect rect) {
        mActivity = activity;
        mContainer = container;
        // A copy, so later changes to the caller's rect don't move the video; a null rect gives an
        // empty rect at the origin.
        mRect = rect == null ? new Rect() : new Rect(rect);
    }

    public void setVideoPlayListener(VideoPlayListener listener) {
        mListener = listener;
    }

    /** Plays the video file or address. */
    public void showVideo(String path) {
        if (mContainer == null || path == null) {
            return;
        }
        mVideo = new VideoView(mActivity);
        mController = new MediaController(mActivity);
        mVideo.setMediaController(mController);
        mVideo.setVideoPath(path);
        mVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Completion tears the view down the same way the back key does, so the listener
                // also gets onPlayExit.
                stopVideo();
            }
        });
        mContainer.addView(mVideo, params());
        mVideo.start();
        if (mListener != null) {
            mListener.onPlayStart();
        }
    }

    private FrameLayout.LayoutParams params() {
        // Each side is kept at least 1, so an empty rect still gives a 1 by 1 view. For example, a
        // 200 by 0 rect at (40, 300) gives 200 by 1 with margins 40 and 300.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(Math.max(1, mRect.width()), Math.max(1, mRect.height()));
        lp.leftMargin = mRect.left;
        lp.topMargin = mRect.top;
        return lp;
    }

    public boolean isPlay() {
        return mVideo != null;
    }

    public void stopVideo() {
        if (mVideo == null) {
            return;
        }
        // Playback stops and the controls hide before the view is removed. mVideo is cleared
        // before the listener runs, so isPlay() is already false inside onPlayExit.
        mVideo.stopPlayback();
        if (mController != null) {
            mController.hide();
        }
        if (mVideo.getParent() instanceof ViewGroup) {
            ((ViewGroup) mVideo.getParent()).removeView(mVideo);
        }
        mVideo = null;
        if (mListener != null) {
            mListener.onPlayExit();
        }
    }

    /** Lays the video out again in its rect, e.g. after the screen turned. */
    public void resetViewSize() {
        if (mVideo != null) {
            mVideo.setLayoutParams(params());
        }
    }

    /** Hides the controls after the delay in milliseconds (0: at once). */
    public void hideVideoControler(int delay) {
        if (mController != null && mVideo != null) {
            // The hide is posted on the video view itself, and mController is checked again when
            // the delay has passed.
            mVideo.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mController != null) {
                        mController.hide();
                    }
                }
            }, delay);
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && isPlay()) {
            stopVideo();
            return true;
        }
        return false;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Matches onKeyDown: once onKeyDown has stopped the video, isPlay() is false, so the
        // key-up of that same press is not consumed.
        return keyCode == KeyEvent.KEYCODE_BACK && isPlay();
    }
}
