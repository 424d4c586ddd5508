// Stand-in for the outside AAC audio player SDK (its DRM decoder is not rebuilt here): plays plain
// files and URLs through android.media.MediaPlayer; the DRM header is accepted and not used.
package com.torbedor.aac.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Wraps one MediaPlayer at a time: setDataSource releases any old one and prepares the new one
 * asynchronously, and a start or percent seek asked for before it is prepared is remembered and
 * applied once onPrepared runs. While playing, a main-thread task reports the position each
 * second.
 */
public class AacPlayer {

    public interface OnPreparedListener { void onPrepared(AacPlayer mp); }

    public interface OnErrorListener { void onError(AacPlayer mp, AacError error); }

    public interface OnCompletionListener { void onCompletion(AacPlayer mp); }

    public interface OnProgressListener { void onPlayPositionChange(AacPlayer mp, int progress); }

    public interface OnloadingListener { void onloading(); }

    public interface NetworkListener {
        void onPlayerStopWaitDownloadData(AacPlayer mp);

        void onPlayerStartWaitDownloadData(AacPlayer mp);

        void onPlayerDownloadSpeedChange(AacPlayer mp, int bytesPerSeconds);

        void onPlayerDownloadingData(AacPlayer mp, int curLength, int totalLength);
    }

    /** getPlayState: 0 idle, 3 playing, 4 paused, 5 stopped, 7 preparing */
    private int mPlayState;
    /** getPrepareSate: 0 none, 1 preparing, 2 prepared */
    private int mPrepareState;
    private int mPlayMode;
    private int mNextPlayMode;
    private int mPauseDelay;
    private float mSpeed = 1f;
    private float mSeekPercent;
    private boolean mStartRequested;
    private boolean mLocal;
    private Context mContext;
    private MediaPlayer mPlayer;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private OnPreparedListener mPreparedListener;
    private OnErrorListener mErrorListener;
    private OnCompletionListener mCompletionListener;
    private OnProgressListener mProgressListener;
    private OnloadingListener mLoadingListener;
    private NetworkListener mNetworkListener;

    private final Runnable mProgressTask = new Runnable() {
        @Override
        public void run() {
            if (mPlayer != null && mPlayState == 3) {
                if (mProgressListener != null) mProgressListener.onPlayPositionChange(AacPlayer.this, mPlayer.getCurrentPosition());
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    public void setContext(Context context) { mContext = context; }

    public void setOnPreparedListener(OnPreparedListener l) { mPreparedListener = l; }

    public void setOnErrorListener(OnErrorListener l) { mErrorListener = l; }

    public void setOnCompletionListener(OnCompletionListener l) { mCompletionListener = l; }

    public void setOnProgressListener(OnProgressListener l) { mProgressListener = l; }

    public void setOnLoadingListener(OnloadingListener l) { mLoadingListener = l; }

    public void setNetWorkListener(NetworkListener l) { mNetworkListener = l; }

    public void setPlayMode(int mode) { mPlayMode = mode; }

    public int getPlayMode() { return mPlayMode; }

    public void setNextPlayMode(int mode) { mNextPlayMode = mode; }

    public void setPauseDelay(int delay) { mPauseDelay = delay; }

    public void setSpeed(float speed) {
        mSpeed = speed;
        if (mPlayer != null && mPrepareState == 2 && android.os.Build.VERSION.SDK_INT >= 23) {
            try {
                mPlayer.setPlaybackParams(mPlayer.getPlaybackParams().setSpeed(speed));
            } catch (Exception e) {
            }
        }
    }

    public int getPlayState() { return mPlayState; }

    public int getPrepareSate() { return mPrepareState; }

    /** 1 local file, 2 network */
    public int getDataSourceType() { return mLocal ? 1 : 2; }

    public int getDuration() {
        return mPlayer != null && mPrepareState == 2 ? mPlayer.getDuration() : 0;
    }

    public void setDataSource(String url, byte[] drmHeader) {
        release();
        mLocal = !url.startsWith("http");
        if (mLocal && !new File(url).exists()) {
            error(AacError.ErrorType.FILE_NOT_FOUND);
            return;
        }
        mPlayer = new MediaPlayer();
        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mPrepareState = 2;
                if (mSeekPercent > 0) mp.seekTo((int) (mp.getDuration() * mSeekPercent));
                setSpeed(mSpeed);
                if (mPreparedListener != null) mPreparedListener.onPrepared(AacPlayer.this);
                if (mStartRequested) start();
            }
        });
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mPlayState = 5;
                if (mCompletionListener != null) mCompletionListener.onCompletion(AacPlayer.this);
            }
        });
        mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true tells MediaPlayer the error was handled, so its completion
                // callback does not follow; every player error maps to only these two types.
                error(mLocal ? AacError.ErrorType.DATA_BAD : AacError.ErrorType.NET_CONNECT_FAIL);
                return true;
            }
        });
        mPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                // Buffering comes only as a percent, so it is passed as the current length out of
                // a total of 100; no other NetworkListener method is ever called.
                if (mNetworkListener != null) mNetworkListener.onPlayerDownloadingData(AacPlayer.this, percent, 100);
            }
        });
        try {
            mPlayer.setDataSource(url);
            mPrepareState = 1;
            mPlayState = 7;
            if (mLoadingListener != null) mLoadingListener.onloading();
            mPlayer.prepareAsync();
        } catch (Exception e) {
            error(AacError.ErrorType.PLAYER_INIT_FAIL);
        }
    }

    /** percent of the duration, 0 to 1 */
    public void seekTo(float percent) {
        mSeekPercent = percent;
        if (mPlayer != null && mPrepareState == 2) mPlayer.seekTo((int) (mPlayer.getDuration() * percent));
    }

    /** milliseconds forward (or back when negative) */
    public void seekBy(int millis) {
        if (mPlayer != null && mPrepareState == 2) {
            mPlayer.seekTo(Math.max(0, Math.min(mPlayer.getDuration(), mPlayer.getCurrentPosition() + millis)));
        }
    }

    public void start() {
        mStartRequested = true;
        if (mPlayer != null && mPrepareState == 2) {
            mPlayer.start();
            mPlayState = 3;
            mHandler.removeCallbacks(mProgressTask);
            mHandler.post(mProgressTask);
        }
    }

    /**
     * Pauses at once; mPauseDelay is used only by stopDelay.
     */
    public void pauseDelay() {
        mStartRequested = false;
        if (mPlayer != null && mPrepareState == 2 && mPlayer.isPlaying()) {
            mPlayer.pause();
            mPlayState = 4;
        } else if (mPrepareState != 2) {
            mPlayState = 4;
        }
    }

    public void stopDelay() {
        if (mPauseDelay > 0) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stop();
                }
            }, mPauseDelay);
        } else {
            stop();
        }
    }

    public void stop() {
        mStartRequested = false;
        release();
        mPlayState = 5;
        mPlayMode = mNextPlayMode;
    }

    private void release() {
        mHandler.removeCallbacks(mProgressTask);
        if (mPlayer != null) {
            try {
                mPlayer.release();
            } catch (Exception e) {
            }
            mPlayer = null;
        }
        mPrepareState = 0;
    }

    private void error(AacError.ErrorType type) {
        mPlayState = 0;
        if (mErrorListener != null) mErrorListener.onError(this, new AacError(type, null));
    }
}
