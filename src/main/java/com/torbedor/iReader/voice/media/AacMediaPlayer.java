/*
 * Wraps an AacPlayer so audio can be played from a URL or a local path in three modes: 0 from
 * play(), 1 from playTryRead() and 2 from playGuide(). Its callbacks are turned into
 * MediaPlayerListener events and an int state. play() runs on the main looper and picks a network
 * or local source. It then either stops the current player in place, when pauseDelay is 0, or
 * parks it in lastPlayers, before setting the data source, seeking and starting. Parked players
 * are stopped once the new player prepares, and the newest parked mode-2 player is also stopped on
 * completion. setPlayerState reports every state as 0 while the current player is in mode 2, and
 * each start requests audio focus.
 */
package com.torbedor.iReader.voice.media;

import android.accounts.NetworkErrorException;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import com.vellelor.xincao.midu.R;
import com.torbedor.aac.player.AacError;
import com.torbedor.aac.player.AacPlayer;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.BASE64;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.voice.exception.DrmException;
import com.torbedor.iReader.voice.exception.MediaException;

import java.util.ArrayList;

public class AacMediaPlayer implements IFocusPlayer {
    private final static String TAG = "TingMediaPlayer";
    private AacPlayer player;
    private String netUrl;
    private String localPath;
    private MediaPlayerListener callback;
    /**
     * Players replaced while pauseDelay is non-zero, oldest first; stopLastPlayer removes entries
     * and getLastGuidePlayer searches them newest-first.
     */
    private ArrayList<AacPlayer> lastPlayers = new ArrayList<>();

    private float speed = 1.0f;
    private PowerManager.WakeLock wakeLock;
    /**
     * Values set here: 0 stopped, 1 waiting for preparation, 3 playing, 4 paused; isPlaying treats
     * only 3 as playing.
     */
    private int playerState = 0;
    /**
     * Fraction of duration, 0 to 1, refreshed by the progress listener except in mode 2.
     */
    private float playPercent;
    private Handler handler;

    /**
     * With 0, play() reuses and stops the current player; otherwise the old player is parked and
     * replaced. It is copied into every new AacPlayer.
     */
    private int pauseDelay = 0;
    private int playMode;
    private boolean playFromCache = true;

    private AacPlayer.OnPreparedListener preparedListener = new AacPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(AacPlayer mp) {
            // Parked players are stopped through the main-looper handler, the same thread play()
            // uses to add to lastPlayers; true stops mode-2 players as well.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    stopLastPlayer(true);

                }
            });

            callback.onParepared(mp.getDuration());
            // In mode 2 setPlayerState turns this 3 into 0.
            setPlayerState(3);

        }
    };

    private AacPlayer.OnErrorListener errorListener = new AacPlayer.OnErrorListener() {
        @Override
        public void onError(AacPlayer mp, AacError error) {

            // Assigned directly, so no onPlayerStateChanged fires here; the listener learns of the
            // failure only through onMediaError.
            playerState = 0;
            Exception exception = null;
            // Both network errors become NetworkErrorException, read and file errors become
            // MediaException with the shared network tip, init failure a MediaException, and DRM,
            // bad data and any other type a DrmException.
            switch (error.mErrorType) {
                case NET_CONNECT_FAIL:
                    exception = new NetworkErrorException(APP.getString(R.string.online_net_error_tip));
                    break;
                case NET_INTERRUPTION:
                    exception = new NetworkErrorException(APP.getString(R.string.online_net_error_tip));
                    break;
                case READ_AT_CANCEL:
                    exception = new MediaException(APP.getString(R.string.online_net_error_tip), error);
                    break;
                case FILE_NOT_FOUND:
                    exception = new MediaException(APP.getString(R.string.online_net_error_tip), error);
                    break;
                case PLAYER_INIT_FAIL:
                    exception = new MediaException("初始化播放器失败", error);
                    break;
                case DRM_INVALID:
                    exception = new DrmException("token内容有问题", error);
                    break;
                case DATA_BAD:
                    exception = new DrmException("音频文件已损坏", error);
                    break;
                default:
                    exception = new DrmException("未知错误", error);
                    break;

            }

            callback.onMediaError(exception);

        }
    };

    private AacPlayer.OnCompletionListener completionListener = new AacPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(AacPlayer mp) {
            playFromCache = true;
            playerState = 0;
            // Completion arrives from the player; the cleanup and the listener call are moved onto
            // the main handler.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Only the newest parked mode-2 player is stopped, and it stays in lastPlayers
                    // until stopLastPlayer runs.
                    AacPlayer player = getLastGuidePlayer();
                    if (player != null) {
                        player.stopDelay();
                    }
                    callback.onCompletion();

                }
            });

        }
    };

    private AacPlayer.NetworkListener networkListener = new AacPlayer.NetworkListener() {
        @Override
        public void onPlayerStopWaitDownloadData(AacPlayer mp) {

        }

        @Override
        public void onPlayerStartWaitDownloadData(AacPlayer mp) {

        }

        @Override
        public void onPlayerDownloadSpeedChange(AacPlayer mp, int bytesPerSeconds) {

        }

        @Override
        public void onPlayerDownloadingData(AacPlayer mp, int curLength, int totalLength) {
            // Integer percent, e.g. 300 of 1200 gives 30000 / 1200 = 25.
            int progress = curLength * 100 / totalLength;
            callback.onBufferingProgressChanged(progress);

        }
    };

    private AacPlayer.OnProgressListener progressListener = new AacPlayer.OnProgressListener() {
        @Override
        public void onPlayPositionChange(AacPlayer mp, int progress) {
            LOG.I(TAG, "onPlayPositionChange:+" + progress);
            // Position updates are dropped in mode 2, so that playback does not move the
            // listener's progress.
            if (playMode != 2) {
                int duration = mp.getDuration();
                // Guards the division; for progress 30000 and duration 120000, playPercent is 0.25
                // and the listener gets 25.
                if (duration == 0) {
                    playPercent = 0;
                } else {
                    playPercent = progress * 1f / duration;
                }
                callback.onPlayPositionChanged((int) ((playPercent * 100)), progress, duration);
            }
        }
    };

    private AacPlayer.OnloadingListener loadingListener = new AacPlayer.OnloadingListener() {
        @Override
        public void onloading() {

        }
    };
    private AudioFocusManager focusManager;

    public void playGuide(String url, boolean isStopDelay) {

        // An asset URL is copied into the work dir under the same relative name and then played
        // from that file.
        if (url.startsWith("asset://")) {
            url = url.substring("asset://".length());
            Util.copy(IreaderApplication.getInstance(), url, PATH.getWorkDir(), url);
            url = PATH.getWorkDir() + url;
        }
        // Mode 2, starting from percent 0.
        play(url, null, 0, 2, isStopDelay);
    }

    public void playTryRead(String path, float percent) {
        // Mode 1 always passes isStopDelay true.
        play(path, null, percent, 1, true);
    }

    public int getPlayMode() {
        return player.getPlayMode();
    }

    public void play(String url, String header, float percent, boolean isStopDelay) {

        play(url, header, percent, 0, isStopDelay);
    }

    public void play(String url, String header, float percent) {
        play(url, header, percent, 0, true);
    }

    public void play(final String url, final String header, final float percent, final int playMode, final boolean isStopDelay) {
        // Recorded at once, before the posted block runs, so createPlayer and the progress
        // listener already see the new mode.
        this.playMode = playMode;
        // A local handler that shadows the field; both post to the main looper.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                // A null url changes nothing but playMode.
                if (url != null) {

                    if (url.contains("http://")) {
                        netUrl = url;
                        localPath = null;
                    } else {
                        netUrl = null;
                        localPath = url;
                    }

                    // In-place reuse: tell the old player the next mode, then stop it.
                    if (pauseDelay == 0) {
                        player.setNextPlayMode(playMode);
                        player.stop();
                    } else {

                        // Non-mode-2 parked players are stopped before the current one is parked.
                        stopLastPlayer(false);

                        lastPlayers.add(player);


                        if (isStopDelay) {
                            player.stopDelay();
                        }

                        // Detaching the old player's listeners keeps its late callbacks from
                        // reaching this wrapper.
                        releasePlayer();
                        createPlayer(AacMediaPlayer.this.playMode);

                    }
                    // Both branches end with a fresh player built with this.playMode.
                    createPlayer(AacMediaPlayer.this.playMode);

                    // The header is BASE64-decoded before use, and the seek is set before start.
                    player.setDataSource(url, BASE64.decode(header));
                    player.seekTo(percent);
                    AacMediaPlayer.this.start();
                }
            }
        });
    }

    public void start(float percent) {
        if (netUrl != null) {

            // State 1 is announced first only for network sources, then replaced by 3 once start
            // returns.
            setPlayerState(1);

        }
        long s = System.currentTimeMillis();
        player.seekTo(percent);
        player.start();
        focusManager.requestFocus();
        long val = System.currentTimeMillis() - s;
        recordElapsed("seekTo", val);
        setPlayerState(3);
    }

    @Override
    public void start() {
        LOG.D("play_net_fast", "start");

        long s = System.currentTimeMillis();
        player.start();
        focusManager.requestFocus();
        long val = System.currentTimeMillis() - s;
        recordElapsed("start", val);

        // Prepare state 2 means ready, so playback is reported at once; otherwise 1 holds until
        // onPrepared sets 3.
        if (player.getPrepareSate() == 2) {
            setPlayerState(3);
        } else {
            setPlayerState(1);
        }
    }

    @Override
    public void pause() {
        player.pauseDelay();
        setPlayerState(4);

        // Unless the player's own state is 3 or 7, pause becomes a full stop, and the 4 just set
        // is replaced by 0.
        if (player.getPlayState() != 3 && player.getPlayState() != 7) {
            this.stop();
        }
    }

    @Override
    public void stop() {
        playFromCache = true;
        player.stopDelay();
        setPlayerState(0);
    }

    public int getPlayerState() {
        return playerState;
    }

    public int getDataSourceType() {
        return player.getDataSourceType();
    }

    private void setPlayerState(int state) {
        // Uses the current player's mode, not the playMode field.
        if (player.getPlayMode() == 2) {
            state = 0;
        }
        playerState = state;
        if (callback != null) {
            callback.onPlayerStateChanged(playerState);
        }
    }

    public AacMediaPlayer(MediaPlayerListener callback) {
        this.callback = callback;

        // Used to post listener work onto the main thread.
        handler = new Handler(Looper.getMainLooper());
        focusManager = new AudioFocusManager(this);

        // The first player gets the default mode 0.
        createPlayer(playMode);

    }

    @Override
    public boolean isPlaying() {

        return getPlayerState() == 3;
    }


    private void recordElapsed(String tag, long val) {

    }


    public void setSpeed(float speed) {
        player.setSpeed(speed);
        // Kept so later players inherit it, except in mode 2.
        this.speed = speed;
    }

    public void seekBy(int i) {
        player.seekBy(i);
    }

    public float getPlayPercent() {
        return playPercent;
    }

    private void createPlayer(int playMode) {
        player = new AacPlayer();
        player.setContext(IreaderApplication.getInstance());
        player.setOnPreparedListener(preparedListener);
        player.setNetWorkListener(networkListener);
        player.setOnCompletionListener(completionListener);
        player.setOnProgressListener(progressListener);
        player.setOnErrorListener(errorListener);
        player.setPlayMode(playMode);
        float speed = 1;
        // Mode 2 always plays at speed 1; other modes reuse the last setSpeed value.
        if (this.playMode != 2) {
            speed = this.speed;
        }
        player.setSpeed(speed);
        player.setPauseDelay(pauseDelay);
        player.setOnLoadingListener(loadingListener);
    }

    public void releasePlayer() {
        // The loading listener stays attached.
        player.setOnPreparedListener(null);
        player.setNetWorkListener(null);
        player.setOnProgressListener(null);
        player.setOnCompletionListener(null);
        player.setOnErrorListener(null);
    }

    public void stopLastPlayer(boolean isStopAllGuide) {

        // Iterating backwards lets remove(i) run without shifting entries not yet visited; with
        // false, mode-2 players stay parked.
        for (int i = lastPlayers.size() - 1; i >= 0; i--) {
            AacPlayer player = lastPlayers.get(i);
            if (!isStopAllGuide && player.getPlayMode() == 2) {
                continue;
            }
            player.stopDelay();
            lastPlayers.remove(i);

        }
    }

    private AacPlayer getLastGuidePlayer() {
        AacPlayer find = null;
        for (int i = lastPlayers.size() - 1; i >= 0; i--) {
            AacPlayer player = lastPlayers.get(i);
            if (player.getPlayMode() == 2) {
                find = player;
                break;
            }
        }
        return find;
    }

    public void setPlayerPauseDelay(int playerPauseDelay) {
        this.pauseDelay = playerPauseDelay;
        // Applied to the current player now and to every player createPlayer builds later.
        player.setPauseDelay(pauseDelay);
    }

    public void setPlayFromCache(boolean playFromCache) {
        // Passing true stores false only when the current mode is 2 and the player's state is
        // neither 4 nor 5; passing false stores true.
        if (playFromCache) {
            this.playFromCache = !(getPlayMode() == 2
                    && player.getPlayState() != 4 && player.getPlayState() != 5);
        } else {
            this.playFromCache = true;
        }
    }

}
