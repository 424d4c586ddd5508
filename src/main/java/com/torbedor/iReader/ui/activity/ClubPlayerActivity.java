/*
 * Runs the audio player page for one album. It reads the album and start options from the intent,
 * registers two callbacks with the shared VoicePlayer, loads the chapter list and hands it to the
 * player as the playlist, then keeps the screen in step with player events. mCurrent is the
 * chapter the page shows; clicks, list taps and player callbacks set it and then call refresh,
 * which redraws every view from it. A second, static callback mirrors the play state in the
 * notification bar, and speed and sleep timer are cycled through fixed arrays via PluginRely.
 */
package com.torbedor.iReader.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.service.AudioNotificationServiceBase;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.iReader.voice.media.ClockTimerManager;
import com.torbedor.iReader.voice.media.NoticeBarController;
import com.torbedor.iReader.voice.media.PlayStateCallback;
import com.torbedor.iReader.voice.media.VoicePlayer;
import com.torbedor.net.HttpChannel;

import java.util.ArrayList;
import java.util.List;

import app.voice.album.BookInsertHelper;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.dync.UrlRouter;

/**
 * 听书播放页：一个专辑（extras "albumId", "reqType"，"audioId" 从该章开始，"isPlay" 打开即播放）的章节列表交给
 * VoicePlayer，列出章节（点选即播放），显示当前章节与进度，播放/暂停、上一集、下一集、拖动进度；出错时显示错误信息；
 * 下载按钮打开章节的批量下载页（SelectionsFragment）；倍速与定时关闭依次切换（PluginRely 的听书接口）。
 * 播放中的专辑显示在通知栏（NoticeBarController），通知栏随播放状态更新。
 */
public class ClubPlayerActivity extends ActivityBase implements View.OnClickListener {

    /** 倍速按钮依次切换的速度 */
    private static final float[] SPEEDS = {1f, 1.25f, 1.5f, 2f};
    /** 定时关闭按钮依次切换的分钟数，0 为不定时 */
    private static final int[] TIMERS = {0, 15, 30, 60};

    private int mAlbumId;
    private int mType;
    /** 打开时要播放的章节，0 为上次播放的 */
    private int mAudioId;
    private boolean mAutoPlay;

    private TextView mAlbumView;
    private TextView mChapterView;
    private TextView mTimeView;
    private SeekBar mSeekBar;
    private Button mPlayButton;
    private Button mSpeedButton;
    private Button mTimerButton;
    private int mTimer;
    private ListView mChapterList;

    private List<ChapterBean> mChapters;
    private ChapterBean mCurrent;
    private boolean mTracking;

    /** Shows the playing album in the notification bar and keeps its play button on the player's state. */
    private static final PlayStateCallback NOTICE_BAR = new PlayStateCallback() {
        @Override
        public void onPlayerStateChanged(ChapterBean tasker, String bookName, int playerState) {
            NoticeBarController bar = NoticeBarController.getInstance();
            // Only player state 3 maps to the notification's play status, and every other state
            // gives 0. A chapter entering state 3 shows the notification; any other state only
            // updates it when the notification already shows the same book and type.
            int status = playerState == 3 ? AudioNotificationServiceBase.STATUS_PLAY : 0;
            if (tasker != null && playerState == 3) {
                bar.showNotification(tasker.mBookId, "", bookName, tasker.mChapterName, status, tasker.mType);
            } else if (tasker != null && bar.isSame(tasker.mBookId, tasker.mType)) {
                bar.updateNotification(status);
            }
        }
    };

    private final PlayStateCallback mPlayStateCallback = new PlayStateCallback() {
        @Override
        public void onPlayerStateChanged(ChapterBean tasker, String bookName, int playerState) {
            // Events for other albums are ignored, so playback of something else doesn't change
            // this page.
            if (isAlbum(tasker)) {
                mCurrent = tasker;
                refresh();
            }
        }

        @Override
        public void onMediaParepared(ChapterBean tasker, int duration) {
            if (isAlbum(tasker)) refresh();
        }

        @Override
        public void onPlayPositionChanged(ChapterBean tasker, int percent) {
            // While the user drags the seek bar, position updates are dropped so refresh doesn't
            // pull the thumb back under the finger.
            if (isAlbum(tasker) && !mTracking) {
                mCurrent = tasker;
                refresh();
            }
        }

        @Override
        public void onMediaError(int bookId, int chapterId, Exception e) {
            if (bookId == mAlbumId) {
                APP.showToast(e.getMessage());
                refresh();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.club_player);
        mAlbumId = getIntent().getIntExtra("albumId", 0);
        mType = getIntent().getIntExtra("reqType", 26);
        mAudioId = getIntent().getIntExtra("audioId", 0);
        mAutoPlay = getIntent().getBooleanExtra("isPlay", false);

        mAlbumView = (TextView) findViewById(R.id.club_player_album);
        mChapterView = (TextView) findViewById(R.id.club_player_chapter);
        mTimeView = (TextView) findViewById(R.id.club_player_time);
        mSeekBar = (SeekBar) findViewById(R.id.club_player_seek);
        mPlayButton = (Button) findViewById(R.id.club_player_play);
        mChapterList = (ListView) findViewById(R.id.club_player_chapters);
        mSpeedButton = (Button) findViewById(R.id.club_player_speed);
        mTimerButton = (Button) findViewById(R.id.club_player_timer);
        mSpeedButton.setOnClickListener(this);
        mTimerButton.setOnClickListener(this);
        mSpeedButton.setText(getString(R.string.club_player_speed, String.valueOf(PluginRely.getSpeed())));
        mChapterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes mChapters directly, since the adapter's names were added in
                // the same order.
                mCurrent = mChapters.get(position);
                refresh();
                play(mCurrent.mChapterId);
            }
        });
        mPlayButton.setOnClickListener(this);
        findViewById(R.id.club_player_prev).setOnClickListener(this);
        findViewById(R.id.club_player_next).setOnClickListener(this);
        findViewById(R.id.club_player_download).setOnClickListener(this);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mTracking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mTracking = false;
                // Progress runs 0 to 100 and is passed on as a fraction: releasing at 40 seeks to
                // 0.4 of the chapter.
                seekTo(seekBar.getProgress() / 100f);
            }
        });

        VoicePlayer player = VoicePlayer.getInstance();
        player.addPlayStateCallback(mPlayStateCallback);
        player.addPlayStateCallback(NOTICE_BAR);
        // Shows the chapter playing now if it belongs to this album, otherwise the one last played
        // in it; refresh copes with null until the list loads.
        mCurrent = isAlbum(player.getCurPlayTasker()) ? player.getCurPlayTasker() : player.getLastPlayTasker(mAlbumId);
        refresh();
        loadChapters();
    }

    @Override
    protected void onDestroy() {
        VoicePlayer.getInstance().removePlayStateCallback(mPlayStateCallback);
        super.onDestroy();
    }

    private boolean isAlbum(ChapterBean tasker) {
        return tasker != null && tasker.mBookId == mAlbumId;
    }

    private void loadChapters() {
        BookInsertHelper.loadChapterList(mType, mAlbumId, -1, 0, new PluginRely.OnChapterLoadListener() {
            @Override
            public void onFinish(int type, int id, String json, List chapters) {
                // A null or empty list leaves the page as it is, and results that arrive once the
                // page is finishing are dropped too.
                if (isFinishing() || chapters == null || chapters.isEmpty()) {
                    return;
                }
                mChapters = (List<ChapterBean>) chapters;
                String bookName = mChapters.get(0).mBookName;
                List<String> names = new ArrayList<>();
                for (ChapterBean chapter : mChapters) {
                    names.add(chapter.mChapterName);
                    // The chapter named by the audioId extra becomes current; when none matches,
                    // the choice made in onCreate stands, or the first chapter if that was null.
                    if (chapter.mChapterId == mAudioId) {
                        mCurrent = chapter;
                    }
                }
                mChapterList.setAdapter(new ArrayAdapter<>(ClubPlayerActivity.this,
                        android.R.layout.simple_list_item_activated_1, names));
                if (mCurrent == null) {
                    mCurrent = mChapters.get(0);
                }
                // The playlist is handed over on each load, before the optional auto-play below.
                VoicePlayer.getInstance().setPlaylist(mChapters, bookName);
                refresh();
                if (mAutoPlay) {
                    // Cleared first, so auto-play happens at most once per page even if the list
                    // is delivered again.
                    mAutoPlay = false;
                    play(mCurrent.mChapterId);
                }
            }

            @Override
            public void onError(Exception cause) {
                if (!isFinishing()) {
                    APP.showToast(cause.getMessage());
                }
            }
        }, HttpChannel.CacheMode.CACHE_ELSE_NET.getRequstType());
    }

    private void refresh() {
        VoicePlayer player = VoicePlayer.getInstance();
        // The album title falls back to the player's book name when no current chapter carries a
        // name.
        String bookName = mCurrent != null && mCurrent.mBookName != null ? mCurrent.mBookName : player.mBookName;
        mAlbumView.setText(bookName == null ? "" : bookName);
        mChapterView.setText(mCurrent == null || mCurrent.mChapterName == null ? "" : mCurrent.mChapterName);
        boolean playing = mCurrent != null && player.isPlaying(mCurrent.mBookId, mCurrent.mChapterId);
        mPlayButton.setText(playing ? R.string.club_player_pause : R.string.club_player_play);
        // When the clock timer reports isContinue, the local timer index goes back to 0 and the
        // button drops its minutes.
        if (ClockTimerManager.getInstance().isContinue()) {
            mTimer = 0;
        }
        showTimer();
        // Highlights the current chapter only once the list has loaded and contains it; indexOf
        // returns -1 otherwise.
        int index = mChapters == null || mCurrent == null ? -1 : indexOf(mCurrent.mChapterId);
        if (index >= 0) {
            mChapterList.setItemChecked(index, true);
        }
        if (mCurrent != null && mCurrent.mDuration > 0) {
            // Position and duration are in milliseconds: 30000 of 120000 gives progress 25, and
            // times of 30 and 120 seconds as formatted by Util.
            mSeekBar.setProgress(mCurrent.mPosition * 100 / mCurrent.mDuration);
            mTimeView.setText(Util.getFormatDuration(mCurrent.mPosition / 1000) + " / "
                    + Util.getFormatDuration(mCurrent.mDuration / 1000));
        } else {
            mSeekBar.setProgress(0);
            mTimeView.setText("");
        }
    }

    private void showTimer() {
        // mTimer is an index into TIMERS, so index 2 shows as 30 minutes.
        mTimerButton.setText(mTimer == 0 ? getString(R.string.club_player_timer) : getString(R.string.club_player_timer_on, TIMERS[mTimer]));
    }

    private void play(int chapterId) {
        VoicePlayer.getInstance().play(mAlbumId, chapterId, mType);
    }

    private void seekTo(float percent) {
        if (mCurrent == null) {
            return;
        }
        ChapterBean task = new ChapterBean();
        task.mBookId = mAlbumId;
        task.mChapterId = mCurrent.mChapterId;
        task.mType = mType;
        // Seeking goes through the player's play call with the current chapter and the target
        // fraction, not through a separate seek method.
        task.percent = percent;
        VoicePlayer.getInstance().play(task);
    }

    /** 章节在列表中的位置，不在时为 -1 */
    private int indexOf(int chapterId) {
        for (int i = 0; i < mChapters.size(); i++) {
            if (mChapters.get(i).mChapterId == chapterId) {
                return i;
            }
        }
        return -1;
    }

    /** 播放列表里与当前章节相隔 offset 的章节，没有时为 null */
    private ChapterBean getSibling(int offset) {
        if (mChapters == null || mCurrent == null) {
            return null;
        }
        int i = indexOf(mCurrent.mChapterId);
        int j = i + offset;
        // Out of range in either direction gives null, so prev on the first chapter or next on the
        // last does nothing.
        return i >= 0 && j >= 0 && j < mChapters.size() ? mChapters.get(j) : null;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.club_player_play) {
            if (mCurrent == null) {
                return;
            }
            // Toggles: a playing current chapter is paused, and in any other state this chapter is
            // played.
            if (VoicePlayer.getInstance().isPlaying(mCurrent.mBookId, mCurrent.mChapterId)) {
                VoicePlayer.getInstance().pause();
            } else {
                play(mCurrent.mChapterId);
            }
        } else if (id == R.id.club_player_speed) {
            int next = 0;
            // Finds the current speed's index by exact float comparison. A speed not in SPEEDS
            // leaves next at 4, so (4 + 1) % 4 picks 1.25; from 2 the index 3 wraps to 0, giving
            // 1.
            while (next < SPEEDS.length && SPEEDS[next] != PluginRely.getSpeed()) {
                next++;
            }
            float speed = SPEEDS[(next + 1) % SPEEDS.length];
            PluginRely.setSpeed(speed);
            mSpeedButton.setText(getString(R.string.club_player_speed, String.valueOf(speed)));
        } else if (id == R.id.club_player_timer) {
            // Cycles 0, 15, 30 and 60 minutes and back to none. 15 minutes is started as 15 * 60 *
            // 1000 = 900000 ms, and the long literal keeps the product in long.
            mTimer = (mTimer + 1) % TIMERS.length;
            if (mTimer == 0) {
                PluginRely.cancelAlarmClock();
            } else {
                PluginRely.startAlarmClock(TIMERS[mTimer] * 60 * 1000L);
            }
            showTimer();
        } else if (id == R.id.club_player_download) {
            Bundle bundle = new Bundle();
            bundle.putInt("id", mAlbumId);
            bundle.putInt("reqType", mType);
            // The batch-download page gets the album name as it currently shows in the title view.
            bundle.putString("name", mAlbumView.getText().toString());
            UrlRouter.startActivityOrFragmentForResult(true, this, UrlRouter.makePageUrl("SelectionsFragment"), bundle, -1, true);
        } else if (id == R.id.club_player_prev || id == R.id.club_player_next) {
            // Prev steps -1 and next +1 in list order; the new chapter is shown before playback is
            // requested.
            ChapterBean sibling = getSibling(id == R.id.club_player_prev ? -1 : 1);
            if (sibling != null) {
                mCurrent = sibling;
                refresh();
                play(sibling.mChapterId);
            }
        }
    }
}
