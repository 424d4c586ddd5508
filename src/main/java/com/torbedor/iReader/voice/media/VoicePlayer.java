/*
 * Plays audio chapters through one main-thread player. Play requests become ChapterBean tasks kept
 * in a playlist. Each task is resolved to a local file or a remote URL plus a DRM token, then
 * handed to AacMediaPlayer. When the token is missing or rejected, playback first goes through a
 * fee request (requestFeeAndPlay via FeeResultDispatcher) or a direct token request
 * (requestTokenOrReportError), and resumes once a token arrives. Player events come back through
 * mediaPlayerListener and are passed to an ordered set of PlayStateCallback listeners, while
 * playState keeps the last state recorded. The fields bookId, chapterId, mPlayTasker, tokenType,
 * vipCode, quality and mediaType describe the current task, and asynchronous callbacks read them
 * when they fire, not when they were created.
 */
package com.torbedor.iReader.voice.media;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.aac;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.ZLError;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.IAccountChangeCallback;
import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.core.download.logic.VoiceDownloadManager;
import com.torbedor.iReader.core.drm.DRMHelper;
import com.torbedor.iReader.core.drm.DrmTimeStampListener;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.core.serialEpub.bean.DrmResultInfo;
import com.torbedor.iReader.Entrance.OnlineUrlLauncher;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.service.VoiceService;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.voice.entity.AlbumAssetBean;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.iReader.voice.entity.ClubFeeBean;
import com.torbedor.iReader.voice.entity.OldPlayTask;
import com.torbedor.iReader.voice.exception.DrmException;
import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpConstants;
import com.torbedor.net.HttpEventListener;
import com.torbedor.report.ReportManager;
import com.torbedor.report.report.ReportField;
import floatview.PlayConstants;
import mine.MineUrls;
import voice.fee.ChapterAsset;
import voice.fee.FeeCallback;
import voice.fee.FeeResultDispatcher;
import voice.fee.PostParamBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements PlayerApi as a process-wide singleton. The constructor throws unless it runs on the
 * main thread, and the instance is created when the class loads, so the first use of VoicePlayer
 * must happen on the main thread.
 */
public class VoicePlayer implements PlayerApi {

    /**
     * Created at class initialisation. If that happens off the main thread, the constructor's
     * IllegalMonitorStateException surfaces as a class initialisation error.
     */
    private static VoicePlayer sInstance = new VoicePlayer();
    /**
     * Sentinel percent: play(ChapterBean) replaces it with the saved position from
     * getLastPlayTasker, or with 0 when nothing is saved for that chapter.
     */
    public static final int PLAY_LAST_PERCENT = -1;
    public static final int PLAY_START_PERCENT = 0;

    /**
     * Built in the constructor with mediaPlayerListener. All field initialisers, including the one
     * declared at the bottom of the class, run before the constructor body, so the listener is
     * already set when it is passed here.
     */
    public AacMediaPlayer mMediaPlayer;
    private WifiManager.WifiLock mWifiLock;
    private PowerManager.WakeLock mWakeLock;

    /**
     * Either created lazily in play or replaced wholesale by setPlaylist. findInPlaylist and
     * getNextTasker walk it in list order to find the current and next chapters.
     */
    public List<ChapterBean> mPlaylist;
    /**
     * The task currently loaded. Most mediaPlayerListener callbacks and dialog listeners
     * dereference it directly, so it must be set before the player reports events.
     */
    public ChapterBean mPlayTasker;
    public String mBookName;

    private Handler mHandler;

    /**
     * bookId and chapterId copy the ids of the current task. Fee and token callbacks compare
     * against them to drop results for a chapter the user has already left.
     */
    private int bookId;
    private int chapterId;
    /**
     * Last state recorded: cancel and error set 0, notifyPaused sets 4, onLoadFeeTasker sets 5,
     * and every other value comes from dispatchPlayerState.
     */
    private int playState;
    /**
     * Set by pause and stop, cleared by play. onActionSuccess checks it so a fee result that
     * arrives after a pause cancels the task instead of starting audio.
     */
    private boolean stopRequested;
    /**
     * Cleared once the user accepts the mobile-network dialog with button 11. Because the instance
     * is a singleton, later plays skip the prompt for the rest of the process.
     */
    private boolean wifiPromptEnabled = true;
    /**
     * Qualities already tried by resolveQuality for the current play request; play clears it each
     * time.
     */
    private Set<Integer> retryQualities;

    /**
     * A TreeSet orders listeners by PlayWeightComparator and also treats two listeners that
     * compare as equal as duplicates, keeping only the first one added.
     */
    private TreeSet<PlayStateCallback> playStateCallbacks = new TreeSet<PlayStateCallback>(new PlayWeightComparator());

    private String tempKey;
    private float speed = 1;
    /**
     * Stops play from stacking a second mobile-network dialog; the dialog's own listener clears
     * it.
     */
    public boolean mDialogIsShowing;

    /**
     * Handles message 412, which requestTokenOrReportError posts when the token response has a
     * non-zero code or no token. With auto-order on, the handler reruns the fee request and
     * returns false. Otherwise it shows a DRM dialog whose buttons depend on the status code. It
     * returns true once the message is handled, and also when there is no activity to show the
     * dialog on.
     */
    private class PlayMessageHandler implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 412) {
                // Converts the stored position into a 0..1 fraction. For example, position 30000
                // of duration 120000 gives 30000*100/120000 = 25, and 25*0.01 = 0.25.
                final float percent = mPlayTasker.mPosition * 100f / mPlayTasker.mDuration * 0.01f;
                // Books set to auto-order skip the dialog and go straight to a fee request with
                // openType 1.
                if (FeeManager.isAutoOrder(bookId)) {
                    requestFeeAndPlay(mPlayTasker, percent, 1);
                } else {
                    Resources res = APP.getAppContext().getResources();
                    boolean isUnlogin = false;
                    String msgReason = res.getString(R.string.tip_openbook_fail_drm_usr_invalid);
                    int mDrmStatus = 0;
                    // The bundle is built by requestTokenOrReportError, which sets all three keys,
                    // so the defaults above are replaced by the server message, the login flag and
                    // the status.
                    if(msg.getData()!=null){
                        msgReason = msg.getData().getString("KEY_TOKEN_INVALID_MSG");
                        isUnlogin = msg.getData().getBoolean("KEY_TOKEN_UN_LOGIN");
                        mDrmStatus = msg.getData().getInt("KEY_DRM_STATUS");
                    }

                    // Without a current activity the message is consumed: no dialog appears and
                    // playback state stays as it is.
                    final ActivityBase activityBase = (ActivityBase) APP.getCurrActivity();
                    if (activityBase == null) {
                        return true;
                    }
                    String btnStringCancel = res.getString(R.string.btn_cancel);//default
                    String btnStringCenter = "";//default
                    String btnStringSure = isUnlogin ? res.getString(R.string.btn_login) : res.getString(R.string.drm_error_dialog_positive);//default

                    // A field rather than a local because the dialog listener reads it later, at
                    // click time. It is reset for every dialog.
                    singleButtonDrm = false;
                    // Status 1 adds a centre button; 2 shows cancel and confirm; 3 shows a single
                    // button and sends an exposure event. Any other status keeps the defaults set
                    // above.
                    if (1 == mDrmStatus) {
                        btnStringCancel = res.getString(R.string.btn_cancel);
                        btnStringCenter = res.getString(R.string.drm_error_dialog_neutral);
                        btnStringSure = isUnlogin ? res.getString(R.string.btn_login) : res.getString(R.string.drm_error_dialog_positive);
                    } else if (2 == mDrmStatus) {
                        btnStringCancel = res.getString(R.string.btn_cancel);
                        btnStringCenter = "";
                        btnStringSure = isUnlogin ? res.getString(R.string.btn_login) : res.getString(R.string.drm_error_dialog_positive);
                    } else if (3 == mDrmStatus) {//单按钮
                        btnStringCancel = "";
                        btnStringCenter = "";
                        btnStringSure = res.getString(R.string.drm_error_dialog_single_btn);
                        singleButtonDrm = true;

                        // A mediaType of 27 is tagged "knowledge_pay"; every other type is tagged
                        // "treader".
                        String biz = mediaType == 27 ? "knowledge_pay" : "treader";
                        Map<String, String> eventParams = new ArrayMap<>();
                        eventParams.put("page_type", "detail");
                        eventParams.put("biz_type", biz);
                        eventParams.put("page_key", String.valueOf(bookId));
                        eventParams.put("page_name",mBookName);
                        eventParams.put("cli_res_type", "expose");
                        eventParams.put("cli_res_id",tokenType);
                        eventParams.put("cli_res_name", "drm弹窗");
                        BEvent.showEvent(eventParams,true,null);
                    }
                    // Button 13 opens the VIP page and leaves playback untouched. Button 11 on a
                    // dialog with more than one button deletes the stored token and retries. Every
                    // other click, including 11 on the single-button dialog, cancels the current
                    // chapter.
                    activityBase.getAlertDialogController().setListenerResult(new IDefaultFooterListener() {
                        @Override
                        public void onEvent(int which, Object obj) {
                            boolean isPositive = false;
                            if (which == 13) {
                                final String drmVipJumpUrl = URL.appendURLParamNoSign(MineUrls.URL_VIP);
                                String fmRefer = "pk=CLI_my_vip&pca=reading";
                                String fmPreUrl = Util.pinUrlParam(drmVipJumpUrl, fmRefer);
                                OnlineUrlLauncher.startOnlineURL(activityBase, fmPreUrl, false, false);
                            } else {
                                isPositive = (which == 11);
                                if (isPositive && !singleButtonDrm) {
                                    // Removes the stored token file for the current chapter, then
                                    // reruns the fee request from the same percent with openType
                                    // 1.
                                    FILE.delete(VoiceDownloadManager.instance().createPath(mediaType).getTokenPath(bookId + "", chapterId));
                                    requestFeeAndPlay(mPlayTasker, percent, 1);
                                } else {
                                    //上报点击
                                    if (isPositive && singleButtonDrm) {
                                        String biz = mediaType == 27 ? "knowledge_pay" : "treader";
                                        Map<String, String> eventParams = new ArrayMap<>();
                                        eventParams.put("page_type", "detail");
                                        eventParams.put("biz_type", biz);
                                        eventParams.put("page_key", String.valueOf(bookId));
                                        eventParams.put("page_name",mBookName);
                                        eventParams.put("cli_res_type", "know");
                                        eventParams.put("cli_res_id",tokenType);
                                        eventParams.put("cli_res_name", "drm弹窗");
                                        BEvent.clickEvent(eventParams,true,null);
                                    }
                                    // Uses the bookId and chapterId fields as they are at click
                                    // time, which can differ from the chapter that raised the
                                    // message.
                                    cancelPlayback(bookId, chapterId);
                                }

                            }
                        }
                    });
                    activityBase.getAlertDialogController().showDialog(APP.getCurrActivity(), msgReason, res.getString(R.string.tts_dlg_restmind_title), btnStringCancel, btnStringCenter, btnStringSure, true, false);
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Sent as the type parameter of token requests. It is overwritten by stored order info, by fee
     * assets and by token responses.
     */
    private String tokenType = "3";//默认token类型
    private String vipCode = "";
    /**
     * Taken from the task type in play. It selects download paths and file managers, turns on
     * quality retries in resolveQuality for type 26, and picks the report tag for type 27.
     */
    private int mediaType;//音频类型
    /**
     * While true, dispatchPlayerState records the state but does not call any listener. play sets
     * it while it switches away from a different task.
     */
    private boolean skipStateNotify;
    /**
     * Quality of the current token. It comes from stored order info or a fee asset, and
     * resolveQuality uses it to choose the next quality to request.
     */
    private int quality;// 当前音质
    /**
     * Only the 412 dialog sets it, and its listener reads it at click time.
     */
    private boolean singleButtonDrm;//单按钮弹窗

    /**
     * Registers the two built-in callbacks, then hooks into the sleep timer and account changes
     * for the life of the process.
     */
    private VoicePlayer() {
        if (Thread.currentThread() != Looper.getMainLooper().getThread())
            throw new IllegalMonitorStateException("must invoke methods in main thread");

        // Bound to the main looper, so runnables posted from HTTP and timestamp callbacks run on
        // the main thread.
        mHandler = new Handler(Looper.getMainLooper(), new PlayMessageHandler());
        mMediaPlayer = new AacMediaPlayer(mediaPlayerListener);
        playStateCallbacks.add(new PlayTaskStore());
        playStateCallbacks.add(new PlayStateLogger());
        ClockTimerManager.getInstance().addClockTimerCallback(clockTimerCallback);
        Account.getInstance().addGlobalAccountChangeCallback(accountChangeCallback);
    }

    public static VoicePlayer getInstance() {
        return sInstance;
    }

    /**
     * A listener that reports weight 1 gets the next weight from PlayWeightComparator before
     * insertion, so it takes its own place in the TreeSet. Synchronised with the notify methods
     * that iterate the set.
     */
    public synchronized void addPlayStateCallback(PlayStateCallback listener) {
        if (listener.getWeight() == 1) {
            listener.setWeight(PlayWeightComparator.getNextWeight());
        }
        playStateCallbacks.add(listener);
    }

    public synchronized void removePlayStateCallback(PlayStateCallback listener) {
        playStateCallbacks.remove(listener);
    }

    @Override
    public ChapterBean getCurPlayTasker() {
        return mPlayTasker;
    }

    /**
     * Returns the live task when it belongs to the same book. Otherwise it rebuilds the last task
     * from storage, migrating old formats on the way, and returns null when the book is not in the
     * database or nothing parses.
     */
    public ChapterBean getLastPlayTasker(int bookId) {
        ChapterBean tasker = null;
        if (mPlayTasker != null && mPlayTasker.mBookId == bookId) {
            tasker = mPlayTasker;
        } else {
            BookItem bookItem = DBAdapter.getInstance().queryBookID(bookId);
            if (bookItem != null) {
                try {
                    // For type 26 the position is stored as "chapter_position_duration". For
                    // example, "12_30000_120000" gives chapter 12, position 30000 and duration
                    // 120000.
                    if (bookItem.mType == 26) {
                        if (!StringUtil.isEmpty(bookItem.mReadPosition)
                                && bookItem.mReadPosition.contains("_")) {
                            String[] strs = bookItem.mReadPosition.split("_");
                            tasker = new ChapterBean();
                            tasker.mBookId = bookItem.mBookID;
                            tasker.mBookName = bookItem.mName;
                            tasker.mChapterId = Integer.parseInt(strs[0]);
                            tasker.mPosition = Integer.parseInt(strs[1]);
                            tasker.mDuration = Integer.parseInt(strs[2]);
                            tasker.mType = bookItem.mType;
                            // 回写DB，包含数据迁移
                            bookItem.mReadPosition = bookItem.mReadPosition.replace("_", "#");
                            DBAdapter.getInstance().updateBook(bookItem);
                        }
                    } else {
                        // Other types read a legacy JSON play-task file and map its fields onto a
                        // new ChapterBean.
                        String legacyPlayTaskPath = VoiceDownloadManager.instance()
                                .createPath(bookItem.mType)
                                .getLegacyPlayTaskPath(bookId);
                        String legacyPlayTaskJson = FILE.read(legacyPlayTaskPath);
                        OldPlayTask oldPlayTask = JSON.parseObject(legacyPlayTaskJson, OldPlayTask.class);
                        if (oldPlayTask != null) {
                            tasker = new ChapterBean();
                            tasker.mBookId = oldPlayTask.bookId;
                            tasker.mChapterId = oldPlayTask.chapterId;
                            tasker.mDuration = oldPlayTask.duration;
                            tasker.mPosition = oldPlayTask.position;
                            tasker.mBookName = oldPlayTask.bookName;
                            tasker.mChapterName = oldPlayTask.chapterName;
                            tasker.mType = bookItem.mType;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The legacy file is deleted whether or not parsing succeeded, and for type 26
                    // as well.
                    FILE.delete(VoiceDownloadManager.instance()
                            .createPath(bookItem.mType)
                            .getLegacyPlayTaskPath(bookId));
                }
                try {
                    // If nothing migrated, the task is read from the new-format play-task file. A
                    // migrated task is written to that file through PlayTaskStore.save.
                    if (tasker == null) {
                        String newPlayTaskJson = FILE.read(VoiceDownloadManager.instance()
                                .createPath(bookItem.mType)
                                .getPlayTaskPath(bookId + ""));
                        tasker = JSON.parseObject(newPlayTaskJson, ChapterBean.class);
                    } else {
                        PlayTaskStore.save(tasker);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return tasker;
    }

    @Override
    public int getPlayState() {
        return playState;
    }

    /**
     * Reports 0 for any book other than the current one, whatever the player is doing.
     */
    public int getPlayState(int bookId) {
        if (mPlayTasker != null && mPlayTasker.mBookId == bookId) {
            return playState;
        }
        return 0;
    }

    public int getPlayState(int bookId, int chapterId) {
        if (mPlayTasker != null && mPlayTasker.mBookId == bookId
                && mPlayTasker.mChapterId == chapterId) {
            return playState;
        }
        return 0;
    }

    /**
     * True only for the current chapter while the recorded state is 3.
     */
    public boolean isPlaying(int bookId, int chapterId) {
        if (mPlayTasker != null && mPlayTasker.mBookId == bookId
                && mPlayTasker.mChapterId == chapterId
                && getPlayState() == 3) {
            return true;
        }
        return false;
    }

    /**
     * Empties the playlist only when the current task matches both the book and the type;
     * otherwise it does nothing.
     */
    public void clear(int type, int bookId) {
        if (mPlayTasker == null || mPlayTasker.mBookId != bookId || mPlayTasker.mType != type) {
            return;
        }
        mPlaylist.clear();
    }

    public int getDataSourceType() {
        return mMediaPlayer.getDataSourceType();
    }

    /**
     * Builds a task with PLAY_LAST_PERCENT, so playback resumes from the saved position for that
     * chapter.
     */
    @Override
    public void play(int bookId, int chapterId, int type) {
        ChapterBean tasker = new ChapterBean();
        tasker.mBookId = bookId;
        tasker.mChapterId = chapterId;
        tasker.mType = type;
        tasker.percent = PLAY_LAST_PERCENT;
        play(tasker);
    }

    /**
     * Main entry for playback. It resolves the start percent, stops or pauses the previous task,
     * reuses or appends a playlist entry, and then either restarts the player in place, plays from
     * a file or a stored token, or goes through a fee request, possibly after a mobile-network
     * prompt.
     */
    public void play(ChapterBean task) {
        // Requests made while the login or fee screen is in front are dropped.
        if(APP.getCurrActivity()!=null&&(APP.getCurrActivity().getClass()==LoginActivity.class||APP.getCurrActivity().getClass()==ActivityFee.class)){
            return;
        }
        // Starts VoiceService with the start-foreground action before anything else.
        aquirePlayerWifiLocker(APP.getAppContext());
        if (mPlaylist == null) {
            mPlaylist = new ArrayList<ChapterBean>();
        }
        if (retryQualities == null) {
            retryQualities = new HashSet<Integer>();
        }
        // Clearing the set lets quality retry tracking start fresh for each play request.
        retryQualities.clear();

        mediaType = task.mType;
        // Resolves the sentinel. If the same chapter is already at player state 3, nothing
        // changes. Otherwise it adds seekBy to the saved position. For example, saved position
        // 30000, seekBy 15000 and duration 120000 give 0.375.
        if (task.percent == PLAY_LAST_PERCENT) {
            if (isCurrentTasker(task.mBookId, task.mChapterId)
                    && mMediaPlayer.getPlayerState() == 3) {
                return;
            }
            task.percent = 0f;
            ChapterBean lastPlayTask = getLastPlayTasker(task.mBookId);
            if (lastPlayTask != null && lastPlayTask.mChapterId == task.mChapterId) {
                task.percent = (lastPlayTask.mPosition + task.seekBy) * 100f / lastPlayTask.mDuration * 0.01f;
            }
            // A percent of 1 or more restarts at 0 when seekBy is 0 and is clamped to 1.0
            // otherwise. For example, a saved position equal to the duration restarts the chapter.
            if (task.percent >= 1f) {
                task.percent = (task.seekBy == 0 ? 0.0f : 1.0f);
            }
        }

        // 播放一个新的任务，需要屏蔽列表中前后任务的状态通知
        skipStateNotify = !isCurrentTasker(task.mBookId, task.mChapterId);
        // skipStateNotify, set just above, is true when a different chapter is requested. In that
        // case a player in state 4, 3 or 1 is stopped and needs no pause later. For the same
        // chapter, a pause happens unless play mode is 2.
        boolean needPause = true;
        if ((mMediaPlayer.getPlayerState() == 4
                || mMediaPlayer.getPlayerState() == 3
                || mMediaPlayer.getPlayerState() == 1)
                && skipStateNotify) {
            mMediaPlayer.stop();
            needPause = false;
        } else {
            needPause = mMediaPlayer.getPlayMode() == 2 ? false : true;
        }

        // A reused entry keeps its token, URL and duration; only percent, checkNet and playFree
        // are copied from the request. An unknown chapter is appended to the playlist.
        ChapterBean playTask = findInPlaylist(task.mBookId, task.mChapterId);
        if (playTask == null) {
            playTask = task;
            mPlaylist.add(task);
        } else {
            playTask.percent = task.percent;
            playTask.checkNet = task.checkNet;
            playTask.playFree = task.playFree;
        }

        playTask.mFilePath = VoiceDownloadManager.instance()
                .createPath(playTask.mType)
                .getResourcePath(playTask.mBookId + "", playTask.mChapterId);
        if (!TextUtils.isEmpty(task.mBookName)) {
            mBookName = task.mBookName;
        }
        // The shared ids and mPlayTasker are updated before listeners are told, because the fee
        // and token callbacks compare against them.
        stopRequested = false;
        bookId = playTask.mBookId;
        chapterId = playTask.mChapterId;
        mPlayTasker = playTask;
        // Position is derived from percent, so a task whose duration is still 0 starts at position
        // 0.
        mPlayTasker.mPosition = (int) (mPlayTasker.mDuration * playTask.percent);
        notifyTaskerLoaded(mPlayTasker);

        // Reset so the next DRM error on this chapter may request a token once before a repeat is
        // treated as failure.
        lastRequestKey = null;
        int mediaPlayerState = mMediaPlayer.getPlayerState();
        float percent = 0;
        // In play mode 1 with a preview length, the full-chapter percent is mapped onto the
        // preview. For example, 0.1 of 600000 with a 120000 preview gives 0.1*600000/120000 = 0.5.
        if (mMediaPlayer.getPlayMode() == 1
                && playTask.preAudioDuration != 0) {
            percent = playTask.percent * playTask.mDuration / playTask.preAudioDuration;
        } else {
            percent = playTask.percent;
        }
        // The same chapter, still in player state 3 or 4 and within range, is restarted in place
        // with no new load.
        if (isCurrentTasker(playTask.mBookId, playTask.mChapterId) && percent <= 1f
                && (mediaPlayerState == 3 || mediaPlayerState == 4)) {
            mMediaPlayer.start(percent);
        } else if (FILE.isExist(playTask.mFilePath) || !isFeeNotRecorded(playTask.mBookId, playTask.mChapterId)) {
            if (needPause) {
                mMediaPlayer.pause();
            }
            skipStateNotify = false;

            int openType = playTask.playFree ? 2 : 1;

            if (playTask.checkNet) {
                playWithNetworkCheck(mPlayTasker, playTask.percent, openType);
            } else {
                startPlayback(mPlayTasker, playTask.percent, openType);
            }
        } else {
            // Because && binds tighter than ||, the player stops either when there is no network
            // (-1) or when a preview position has passed the preview length outside play mode 2.
            if (Device.getNetType() == -1
                    || mPlayTasker.isPreview && mPlayTasker.preAudioDuration > 0
                    && mPlayTasker.percent * mPlayTasker.mDuration >= mPlayTasker.preAudioDuration
                    && mMediaPlayer.getPlayMode() != 2) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.releasePlayer();

            skipStateNotify = false;
            // On a connected network other than type 3, the user is asked before fetching.
            // Otherwise the fee request with openType 7 goes ahead directly.
            if (wifiPromptEnabled && Device.getNetType() != -1
                    && Device.getNetType() != 3) {
                if (!mDialogIsShowing) {
                    APP.showDialog(APP.getString(R.string.play_tip),
                            APP.getString(R.string.no_wifi_tip), new IDefaultFooterListener() {
                                @Override
                                public void onEvent(int which, Object obj) {
                                    mDialogIsShowing = false;
                                    // Button 11 turns off further prompts and fetches with
                                    // openType 7. Button 1 and any other button cancel the current
                                    // task as it is at click time.
                                    if (which == 1) {
                                        cancelPlayback(mPlayTasker.mBookId, mPlayTasker.mChapterId);
                                    } else if (which == 11) {
                                        wifiPromptEnabled = false;
                                        requestFeeAndPlay(mPlayTasker, mPlayTasker.percent, 7);
                                    } else {
                                        cancelPlayback(mPlayTasker.mBookId, mPlayTasker.mChapterId);
                                    }
                                }
                            }, null);
                    mDialogIsShowing = true;
                }
            } else {
                requestFeeAndPlay(playTask, playTask.percent, 7);
            }
        }
    }

    private boolean isCurrentTasker(int bookId, int chapterId) {
        return mPlayTasker != null && mPlayTasker.mBookId == bookId
                && mPlayTasker.mChapterId == chapterId;
    }

    /**
     * Plays straight away when the file is local, prompts are off, or the network is invalid or
     * wifi. Otherwise it asks first. Unlike the dialog in play, this one has no mDialogIsShowing
     * guard, and accepting calls startPlayback instead of a fee request.
     */
    private void playWithNetworkCheck(ChapterBean tasker, final float percent, final int openType) {
        final int bookId = tasker.mBookId;
        final int chapterId = tasker.mChapterId;
        // Captured so the dialog acts on the task passed in, not on whatever mPlayTasker holds at
        // click time.
        final ChapterBean mTasker = tasker;
        String path = VoiceDownloadManager.instance()
                .createPath(tasker.mType)
                .getResourcePath(bookId + "", chapterId);
        if (FILE.isExist(path) || !wifiPromptEnabled || Device.getNetType() == HttpConstants.NET_TYPE_INVALID
                || Device.getNetType() == HttpConstants.NET_TYPE_WIFI) {
            startPlayback(tasker, percent, openType);
        } else {
            APP.showDialog(APP.getString(R.string.play_tip),APP.getString(R.string.no_wifi_tip),
                    new IDefaultFooterListener() {
                        @Override
                        public void onEvent(int which, Object obj) {
                            if (which == 1) {
                                cancelPlayback(mTasker.mBookId, mTasker.mChapterId);
                            } else if (which == 11) {
                                wifiPromptEnabled = false;
                                startPlayback(mTasker, percent, openType);
                            } else {
                                cancelPlayback(mTasker.mBookId, mTasker.mChapterId);
                            }
                        }
                    }, null);
        }
    }

    /**
     * Fills gaps from the stored order info: token type, VIP code and quality always, and token
     * and URL only when the task lacks them. It marks state 5, then plays a local file or URL when
     * a token exists, and otherwise falls back to a fee request.
     */
    private void startPlayback(final ChapterBean tasker, final float percent, final int openType) {
        AlbumAssetBean assetBean = VoiceDownloadManager.instance()
                .createFileManager(tasker.mType)
                .getOrderInfo(tasker.mBookId, tasker.mChapterId);
        // Listeners hear the fee-loading state (5) before any player call, even when a stored
        // token lets playback start directly.
        onLoadFeeTasker(tasker);

        if (assetBean != null) {
            tokenType = assetBean.mTokenType;
            vipCode = assetBean.mVipCode;
            quality = assetBean.mQuality;
            if (StringUtil.isEmptyNull(tasker.mToken)) {
                tasker.mToken = assetBean.mToken;
            }
            if (StringUtil.isEmpty(tasker.mMediaUrl)) {
                tasker.mMediaUrl = assetBean.mUrl;
            }
        }

        // 没有token,需要先拉一下后台，修改响应的状态
        if (StringUtil.isEmptyNull(tasker.mToken)) {
            requestFeeAndPlay(tasker, percent, openType);
        } else {
            if (FILE.isExist(tasker.mFilePath)) {
                mMediaPlayer.play(tasker.mFilePath, tasker.mToken, percent);
            } else if (!StringUtil.isEmpty(tasker.mMediaUrl)) {
                mMediaPlayer.play(tasker.mMediaUrl, tasker.mToken, percent);
            } else {
                requestFeeAndPlay(tasker, percent, openType);
            }
        }
    }

    /**
     * Returns the current task directly when it matches. Otherwise it searches the list in order
     * and sets the match's mNextId to the chapter that follows it; requestFeeAndPlay passes that
     * id to the fee request. The last entry keeps its previous mNextId.
     */
    private ChapterBean findInPlaylist(int bookId, int chapterId) {
        if (mPlaylist == null) {
            return null;
        }
        if (mPlayTasker != null && bookId == mPlayTasker.mBookId
                && chapterId == mPlayTasker.mChapterId) {
            return mPlayTasker;
        }
        for (int i = 0; i < mPlaylist.size(); i++) {
            ChapterBean tasker = mPlaylist.get(i);
            if (bookId == tasker.mBookId && chapterId == tasker.mChapterId) {
                if (i + 1 < mPlaylist.size()) {
                    tasker.mNextId = mPlaylist.get(i + 1).mChapterId;
                }
                return tasker;
            }
        }
        return null;
    }

    /**
     * Sets stopRequested so a pending fee success cancels rather than plays. With no task loaded,
     * only listeners are told to cancel.
     */
    @Override
    public void pause() {
        stopRequested = true;
        if (mPlayTasker == null) {
            cancelPlayback(bookId, chapterId);
        } else {
            mMediaPlayer.pause();
        }
    }

    /**
     * Also cancels through listeners when the current book's state is already 0, and always ends
     * the foreground service.
     */
    @Override
    public void stop() {
        stopRequested = true;
        if (mPlayTasker == null || getPlayState(bookId) == 0) {
            cancelPlayback(bookId, chapterId);
        } else {
            mMediaPlayer.stop();
        }
        releasePlayerWakeLocker();
    }

    /**
     * Records state 0 and gives each listener cancel followed by a state-change call when a task
     * exists. Synchronised on the instance, as are the other notify methods.
     */
    private synchronized void cancelPlayback(int bookId, int chapterId) {
        playState = 0;
        for (PlayStateCallback listener : playStateCallbacks) {
            listener.cancel(bookId, chapterId);

            if (mPlayTasker != null) {
                listener.onPlayerStateChanged(mPlayTasker, mBookName, playState);
            }
        }
    }

    /**
     * Same fan-out as cancelPlayback, including the cancel call, but records state 4.
     */
    private synchronized void notifyPaused(int bookId, int chapterId) {
        playState = 4;
        for (PlayStateCallback listener : playStateCallbacks) {
            listener.cancel(bookId, chapterId);
            if (mPlayTasker != null) {
                listener.onPlayerStateChanged(mPlayTasker, mBookName, playState);
            }
        }
    }

    /**
     * Tells FeeResultDispatcher which chapter is most recent before listeners learn the task
     * finished loading.
     */
    private synchronized void notifyTaskerLoaded(ChapterBean tasker) {
        FeeResultDispatcher.getInstance().updateRecentKey(tasker.mBookId, tasker.mChapterId);
        if (mPlayTasker != null && mPlayTasker.equals(tasker)) {
            tasker.mPosition = mPlayTasker.mPosition;
            tasker.mDuration = mPlayTasker.mDuration;
        }
        for (PlayStateCallback listener : playStateCallbacks) {
            listener.loadPlayTaskerFinish(tasker, mBookName);
        }
    }

    /**
     * Records state 5 and tells each listener about the fee load, then reports the state change
     * against mPlayTasker.
     */
    public synchronized void onLoadFeeTasker(ChapterBean tasker) {
        PlayConstants.consumptionTime("onLoadFeeTasker");
        playState = 5;
        for (PlayStateCallback listener : playStateCallbacks) {
            listener.loadFeeTasker(tasker);
            if (mMediaPlayer != null) {
                listener.onPlayerStateChanged(mPlayTasker, mBookName, playState);
            }
        }
    }

    public synchronized void onLoadFeeTaskerFinish(ChapterBean tasker) {
        PlayConstants.consumptionTime("onLoadFeeTaskerFinish");
        for (PlayStateCallback listener : playStateCallbacks) {
            listener.loadFeeTaskerFinish(tasker);
        }
    }

    /**
     * Records state 0. For a DrmException carrying an error, requestTokenOrReportError goes first;
     * when it starts a retry (returns true), listeners are not told and the foreground service
     * keeps running.
     */
    private synchronized void notifyMediaError(int bookId, int chapterId, Exception e) {
        playState = 0;
        if (e instanceof DrmException) {
            DrmException drme = (DrmException) e;
            if (drme.getError() != null
                    && requestTokenOrReportError(drme.getError().mZLError)) {
                return;
            }
        }
        for (PlayStateCallback listener : playStateCallbacks) {
            listener.onMediaError(bookId, chapterId, e);
        }

        releasePlayerWakeLocker();
    }

    /**
     * Key of the last token request that got an HTTP response. play resets it to null.
     */
    private String lastRequestKey;

    /**
     * Handles a DRM error for the current chapter in one of three ways. A repeat of an answered
     * key is reported as an open-book failure. Error 406 resyncs time and resumes. Anything else
     * requests a new token. It returns true while a retry is pending and false when it gives up.
     */
    public boolean requestTokenOrReportError(ZLError zlError) {
        // Example: book 100, chapter 5 gives "100_5_play".
        final String key = bookId + "_" + chapterId + "_play";
        boolean forbiddenDrm = lastRequestKey != null && lastRequestKey.equals(key);
        // This chapter already got a token response and failed again: report it, delete the stored
        // token file, and return false.
        if (forbiddenDrm) {
            // 请求token失败"汇报失败"
            ArrayMap<String, String> arrayMap = new ArrayMap<String, String>();
            arrayMap.put("book_id", String.valueOf(bookId));
            arrayMap.put("chapter_id", String.valueOf(chapterId));
            arrayMap.put("res_type", "bookClub");
            if (zlError != null) {
                arrayMap.put("scene_reason_code", String.valueOf(zlError.code));
                arrayMap.put("error_msg", zlError.toString());
            }
            arrayMap.put("scene_reason", String.valueOf(3));
            ReportManager.report(ReportField.OPEN_BOOK, arrayMap);
            FILE.delete(VoiceDownloadManager.instance()
                    .createPath(mediaType)
                    .getTokenPath(bookId + "", chapterId));
        } else if (zlError != null && zlError.code == 406) {
            // 获取服务器时间戳并同步后重新播放
            DRMHelper drmHelper = new DRMHelper();
            // On success the server timestamp goes to both native modules, then playback resumes
            // on the main thread. On error only the phone time is set and nothing resumes.
            drmHelper.setDRMTimeStampListener(new DrmTimeStampListener() {
                @Override
                public void onComplete(String ts) {
                    core.setMemTime(ts);
                    aac.setMemTime(ts);
                    mHandler.post(new Runnable() {
                        public void run() {
                            resumeWithToken();
                        }
                    });
                }

                @Override
                public void onError(String data) {
                    // Current time in whole seconds.
                    long ts = System.currentTimeMillis() / 1000;
                    aac.setPhoneCurtTime(ts);
                }
            });
            drmHelper.getTimeStamp();
        } else {
            // A negative quality means no more retries, so listeners get the error.
            final int quality = resolveQuality(zlError);
            if (quality < 0) {
                return false;
            }
            final HttpChannel httpClient = new HttpChannel();
            httpClient.setOnHttpEventListener(new HttpEventListener() {
                @Override
                public void onHttpEvent(BaseHttpRequest channel, int eventType, Object param) {
                    switch (eventType) {
                        // Event 0 shows a failure toast; event 5 delivers the response body as a
                        // String. Other events are ignored.
                        case 0:
                            APP.showToast(R.string.drm_alubum_requst_token_fail);
                            break;
                        case 5:
                            // Recorded on any response, so a second DRM error on the same chapter
                            // is reported instead of requested again.
                            lastRequestKey = key;
                            String jsonString = (String) param;

                            int code = 0;
                            String token = "", info = "", type = "";
                            int vip_status = 0;
                            // A parse failure leaves code 0 and an empty token, and the check
                            // below treats that as failure.
                            try {
                                JSONObject json = new JSONObject(jsonString);
                                code = json.optInt("code");
                                info = json.optString("msg");
                                JSONObject body = json.optJSONObject("body");
                                if (body != null) {
                                    vip_status = body.optInt("vipStatus");
                                    vipCode = body.optString("vipCode");
                                    token = body.optString("token");
                                    type = body.optString("type");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // On failure, message 412 carries the server message, a login flag
                            // (true only for code 50000) and the status from DrmResultInfo. The
                            // message is sent only if the dispatcher says the player may resume
                            // this book; otherwise the chapter is cancelled.
                            if (code != 0 || TextUtils.isEmpty(token)) {
                                final DrmResultInfo resutl = new DrmResultInfo(code, info, bookId, chapterId, vip_status);
                                Handler handler = mHandler;
                                Message msg = Message.obtain();
                                msg.what = 412;
                                msg.arg1 = resutl.bookId;
                                msg.arg2 = resutl.chapterId;
                                Bundle msgData = new Bundle();
                                msgData.putString("KEY_TOKEN_INVALID_MSG", resutl.msg);
                                msgData.putBoolean("KEY_TOKEN_UN_LOGIN", code == 50000 ? true : false);
                                msgData.putInt("KEY_DRM_STATUS", resutl.mStatus);
                                msg.setData(msgData);
                                if (FeeResultDispatcher.getInstance().isPlayerResume(bookId)) {
                                    handler.sendMessage(msg);
                                } else {
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            cancelPlayback(bookId, chapterId);
                                        }
                                    });
                                }
                                return;
                            }
                            final String finalToken = token;
                            final String finalType = type;
                            // Applied on the main thread, and only if the current chapter still
                            // matches the key, so a token that arrives after a switch is dropped.
                            // It saves the order info with the quality used, then resumes.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (key.equals(bookId + "_" + chapterId + "_play")) {
                                        AlbumAssetBean assetBean = new AlbumAssetBean();
                                        assetBean.mAlbumId = bookId;
                                        assetBean.mAudioId = chapterId;
                                        assetBean.mToken = finalToken;
                                        assetBean.mTokenType = finalType;
                                        assetBean.mQuality = quality;
                                        assetBean.mVipCode = vipCode;
                                        VoiceDownloadManager.instance()
                                                .createFileManager(mediaType)
                                                .saveOrderInfo(assetBean);
                                        tokenType = finalType;

                                        mPlayTasker.mToken = finalToken;

                                        resumeWithToken();
                                    }
                                }
                            });
                            break;
                        default:
                            break;
                    }
                }
            });
            // Stored or fetched data may have emptied the type, so "3" is restored before building
            // the URL.
            if (StringUtil.isEmpty(tokenType)) {
                tokenType = "3";
            }
            // Requests only a token (onlyToken=1) for a single programme. vipCode is appended only
            // when non-empty, and the body carries the chosen quality.
            StringBuilder url = new StringBuilder(URL.appendURLParam(URL.URL_VOICE_BATCH_FEE));
            url.append("&reqType=").append(mPlayTasker.mType)
                    .append("&id=").append(bookId)
                    .append("&programId=").append(chapterId)
                    .append("&fromType=").append("single")
                    .append("&onlyToken=").append(1)
                    .append("&type=").append(tokenType);
            if (!StringUtil.isEmptyNull(vipCode)) {
                url.append("&vipCode=").append(vipCode);
            }
            url.append("&plug=").append(PluginManager.getBookStoreVersion());
            String postParams = PostParamBuilder.createPostParams(mPlayTasker.mType, bookId, chapterId, quality);
            httpClient.getUrlString(url.toString(), postParams.getBytes());
        }
        return forbiddenDrm ? false : true;
    }

    /**
     * Resumes from the current position, preferring the local file over the URL. Without a token,
     * or with neither a file nor a URL, it does nothing.
     */
    private void resumeWithToken() {
        final float percent = mPlayTasker.mPosition * 100f / mPlayTasker.mDuration * 0.01f;
        if (!StringUtil.isEmptyNull(mPlayTasker.mToken)) {
            if (FILE.isExist(mPlayTasker.mFilePath)) {
                mMediaPlayer.play(mPlayTasker.mFilePath, mPlayTasker.mToken, percent);
            } else if (!StringUtil.isEmpty(mPlayTasker.mMediaUrl)) {
                mMediaPlayer.play(mPlayTasker.mMediaUrl, mPlayTasker.mToken, percent);
            }
        }
    }

    /**
     * In play mode 2, playState is recorded as 4, yet listeners still receive the raw player
     * state. Nothing reaches listeners while skipStateNotify is set.
     */
    private synchronized void dispatchPlayerState(int state) {
        if (mMediaPlayer.getPlayMode() == 2) {
            playState = 4;
        } else {
            playState = state;
        }
        if (!skipStateNotify) {
            for (PlayStateCallback listener : playStateCallbacks) {
                listener.onPlayerStateChanged(mPlayTasker, mBookName, state);
            }
        }
    }

    /**
     * Returns the entry after the first one whose chapter id matches; book ids are not compared.
     * Returns null when the match is last, when nothing matches, or when there is no list.
     */
    public ChapterBean getNextTasker(int chapterId) {
        boolean hasCurrent = false;
        if (mPlaylist != null) {
            for (ChapterBean tasker : mPlaylist) {
                if (hasCurrent) {
                    return tasker;
                }
                if (tasker.mChapterId == chapterId) {
                    hasCurrent = true;
                }
            }
        }
        return null;
    }

    /**
     * Stores the caller's list itself, so later changes by either side affect the other. The raw
     * List must hold ChapterBean entries.
     */
    public void setPlaylist(List list, String bookName) {
        mPlaylist = list;
        mBookName = bookName;
    }

    /**
     * Marks the fee load on the UI thread, then asks FeeResultDispatcher for the chapter's fee and
     * token. The callback uses the bookId and chapterId fields to ignore results for a chapter the
     * user has left.
     */
    private void requestFeeAndPlay(final ChapterBean tasker, final float percent,
                                   final int openType) {
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onLoadFeeTasker(tasker);
            }
        });
        FeeCallback callback = new FeeCallback() {
            @Override
            public boolean processResult(ClubFeeBean result) {
                // Returning true ends handling; a mismatch with the current chapter returns true
                // at once.
                boolean isFeeFinish = false;
                if (bookId != tasker.mBookId || chapterId != tasker.mChapterId) {
                    return true;
                }

                // Every status except 3 is recorded, which lets later plays of the chapter skip
                // the fee request.
                if (result.mStatus != 3) {
                    recordFeeStatus(tasker.mBookId, tasker.mChapterId, result.mStatus);
                }

                if (openType == 7
                        && result.mStatus == 3) {
                    tasker.isPreview = "Y".equals(result.isPreview);
                    if (tasker.isPreview && !StringUtil.isEmptyNull(result.preAudioUrl)) {
                        tasker.preAudioUrl = result.preAudioUrl;
                        tasker.preAudioDuration = result.preAudioDuration;
                        tasker.mDuration = result.audioDuration;

                        // Shadows the outer percent with a preview-relative one. For example, 0.25
                        // of a 400000 chapter with a 100000 preview gives 1.0, which reaches the
                        // threshold, so the guide plays and the task is cancelled.
                        float percent = tasker.percent * tasker.mDuration / tasker.preAudioDuration;
                        if (percent >= 0.99999f) {
                            mMediaPlayer.playGuide("asset://voice_guide", true);
                            if (tasker != null) {
                                cancelPlayback(tasker.mBookId, tasker.mChapterId);
                            }
                        } else {
                            mMediaPlayer.playTryRead(tasker.preAudioUrl, percent);
                            isFeeFinish = true;
                        }

                    } else if (tasker.playFree) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                cancelPlayback(tasker.mBookId, tasker.mChapterId);
                            }
                        });
                        isFeeFinish = true;
                    }
                }
                return isFeeFinish;
            }

            @Override
            public void onActionSuccess(ChapterAsset asset) {
                // Token type and VIP code are kept for later token requests. The task itself
                // changes only when the asset's first chapter matches it.
                if (asset != null) {
                    tokenType = asset.mTokenType;
                    vipCode = asset.mVipCode;
                }
                if (tasker.mBookId == asset.mBookId && tasker.mChapterId == asset.getFirstChapterId()) {
                    tasker.mToken = asset.mToken;
                    tasker.mMediaUrl = asset.mMediaUrl;
                    tasker.isBuy = 1;
                    tasker.mQuality = asset.mQuality;
                    quality = asset.mQuality;
                    // A pause or stop during the request cancels instead of starting audio.
                    if (stopRequested) {
                        cancelPlayback(asset.mBookId, asset.getFirstChapterId());
                    } else {
                        onLoadFeeTaskerFinish(tasker);
                        // In play mode 1 with status 3, the URL is played only if the player is at
                        // state 3; otherwise the player is stopped.
                        if (mMediaPlayer.getPlayMode() == 1
                                && asset.mStatus == 3) {

                            if (mMediaPlayer.getPlayerState() == 3) {
                                mMediaPlayer.play(tasker.mMediaUrl, tasker.mToken, percent);
                            } else {
                                mMediaPlayer.stop();
                            }
                        } else if (FILE.isExist(tasker.mFilePath)) {
                            AlbumAssetBean assetBean = new AlbumAssetBean();
                            assetBean.mAlbumId = bookId;
                            assetBean.mAudioId = chapterId;
                            assetBean.mToken = tasker.mToken;
                            assetBean.mTokenType = tokenType;
                            VoiceDownloadManager.instance()
                                    .createFileManager(mediaType)
                                    .saveOrderInfo(assetBean);
                            mMediaPlayer.play(tasker.mFilePath, tasker.mToken, percent);
                        } else {
                            mMediaPlayer.play(tasker.mMediaUrl, tasker.mToken, percent, 0, false);
                            mMediaPlayer.setPlayFromCache(asset.mIsCacheAsset);
                        }
                    }
                }
            }

            @Override
            public void onActionFailed(ChapterAsset asset) {
                // Reports an error when either the book or the chapter matches the task.
                if (asset.mBookId == tasker.mBookId || asset.getFirstChapterId() == tasker.mChapterId) {
                    notifyMediaError(tasker.mBookId, tasker.mChapterId, asset.mError);
                }
            }

            @Override
            public void onActionCancel(ChapterAsset asset) {
                // Cancels only a matching task whose player is not at state 3, so a chapter
                // already running keeps going.
                if (tasker.mBookId == asset.mBookId
                        && tasker.mChapterId == asset.getFirstChapterId()
                        && mMediaPlayer.getPlayerState() != 3) {
                    cancelPlayback(asset.mBookId, asset.getFirstChapterId());
                }
            }
        };
        // Passes "play", the openType and the next chapter id found by findInPlaylist.
        FeeResultDispatcher.getInstance().feeAsync(tasker.mType, tasker.mBookId, tasker.mChapterId, "play", openType, tasker.mNextId, callback);
    }

    /**
     * When the sleep timer ends, playback is paused and a toast shown, but only if the player is
     * playing. Timer ticks are ignored.
     */
    private ClockTimerManager.ClockTimerCallback clockTimerCallback = new ClockTimerManager.ClockTimerCallback() {

        @Override
        public void clockTimerFinish() {
            if (mMediaPlayer.isPlaying()) {
                pause();
                APP.showToast("定时结束，关闭语音朗读");
            }
        }

        @Override
        public void clockTimer(long millisUntilFinished) {
        }
    };

    /**
     * The value is kept for getSpeed and forwarded to the player.
     */
    public void setSpeed(float speed) {
        this.speed = speed;
        mMediaPlayer.setSpeed(speed);
    }

    public float getSpeed() {
        return speed;
    }

    /**
     * With no task loaded, this starts the given task through play, where seekBy is added to the
     * saved position if percent is PLAY_LAST_PERCENT. Otherwise the player seeks relative to where
     * it is.
     */
    public void seekBy(ChapterBean tasker) {
        if (mPlayTasker == null) {
            play(tasker);
        } else {
            mMediaPlayer.seekBy(tasker.seekBy);
        }
    }

    /**
     * Limit on feeRecords; once an add pushes it past 2000, the oldest entry is removed, so at
     * most 2000 stay.
     */
    private static final int MAX_FEE_RECORDS = 2000;
    /**
     * Copy-on-write, so each add copies the array while readers iterate safely. Duplicate keys are
     * kept.
     */
    private CopyOnWriteArrayList<String> feeRecords = new CopyOnWriteArrayList<String>();

    /**
     * Status 1 is keyed by user too, for example "<user>_100_5"; other statuses use "100_5",
     * shared by every account.
     */
    private void recordFeeStatus(int bookId, int chapterId, int status) {
        if (status == 1) {
            feeRecords.add(Account.getInstance().getUserName() + "_" + bookId + "_" + chapterId);
        } else {
            feeRecords.add(bookId + "_" + chapterId);
        }
        if (feeRecords.size() > MAX_FEE_RECORDS) {
            feeRecords.remove(0);
        }
    }

    /**
     * True when neither the current user's key nor the shared key exists. After an account change,
     * other users' status-1 entries no longer match.
     */
    private boolean isFeeNotRecorded(int bookId, int chapterId) {
        return !feeRecords.contains(Account.getInstance().getUserName() + "_" + bookId + "_" + chapterId)
                && !feeRecords.contains(bookId + "_" + chapterId);
    }

    /**
     * Reruns the fee request with openType 9 for the current book, unless play mode is 0.
     */
    public void onFeeSuccess(int bookId) {
        if (mPlayTasker != null && bookId == mPlayTasker.mBookId
                && mMediaPlayer.getPlayMode() != 0) {
            requestFeeAndPlay(mPlayTasker, mPlayTasker.percent, 9);
        }
    }

    public void setPlayerPauseDelay(int delay) {
        mMediaPlayer.setPlayerPauseDelay(delay);
    }

    // 返回本次请求token使用的音质，-1表示不再重试
    private int resolveQuality(ZLError zlError) {
        // Only type 26 varies. Without an error it requests the opposite of the current quality (0
        // becomes 1, anything else 0) and gives up with -1 once more than two qualities are
        // recorded. With an error and a local file it reads the quality from the file's header
        // JSON. Other types get 0.
        int ret = 0;
        if (26 == mediaType) {
            if (zlError == null) {
                if (retryQualities.size() > 2) {
                    return -1;
                }
                ret = quality == 0 ? 1 : 0;
                retryQualities.add(ret);
            } else if (FILE.isExist(mPlayTasker.mFilePath)) {
                byte[] tmps = new byte[1024 * 10];
                try {
                    // The native call fills up to 10 KB of JSON and returns its length. A negative
                    // length makes the array allocation throw, and the catch falls back to the
                    // current quality.
                    int r = aac.getAacInfo(mPlayTasker.mFilePath, tmps, tmps.length);
                    byte[] tmp = new byte[r];
                    System.arraycopy(tmps, 0, tmp, 0, tmp.length);
                    String json = new String(tmp);
                    JSONObject jsonObject = new JSONObject(json);
                    ret = jsonObject.optInt("quality");
                } catch (Exception e) {
                    e.printStackTrace();
                    ret = quality;
                }
            } else {
                ret = quality;
            }
        }
        return ret;
    }

    /**
     * Starts VoiceService with the start-foreground action. Both this and the release method go
     * through startService.
     */
    public synchronized void aquirePlayerWifiLocker(Context context) {
        Intent intent = new Intent(APP.getAppContext(), VoiceService.class);
        intent.setAction("com.torbedor.ireader.voice.startforground");
        APP.getAppContext().startService(intent);
    }

    /**
     * Sends the stop-foreground action to VoiceService. stop, notifyMediaError and onCompletion
     * call it when playback ends.
     */
    public synchronized void releasePlayerWakeLocker() {
        Intent intent = new Intent(APP.getAppContext(), VoiceService.class);
        intent.setAction("com.torbedor.ireader.voice.stopforground");
        APP.getAppContext().startService(intent);
    }

    /**
     * After an account switch, it stops playback on the main thread and clears the token and URL
     * on every playlist entry. Both callbacks return false.
     */
    private IAccountChangeCallback accountChangeCallback = new IAccountChangeCallback() {

        @Override
        public boolean onBeforeAccountChange(String oldAccount, String newAccount) {
            return false;
        }

        @Override
        public boolean onAfterAccountChange(String oldAccount, String newAccount) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    stop();
                    if (mPlaylist != null) {
                        for (ChapterBean tasker : mPlaylist) {
                            tasker.mMediaUrl = null;
                            tasker.mToken = null;
                        }
                    }
                }
            });
            return false;
        }
    };

    /**
     * Turns player events into task updates and listener calls. onCompletion also chains to the
     * next chapter, or moves from a preview to the fee step.
     */
    private MediaPlayerListener mediaPlayerListener = new MediaPlayerListener() {

        @Override
        public void onMediaError(Exception e) {
            notifyMediaError(mPlayTasker.mBookId, mPlayTasker.mChapterId, e);
        }

        @Override
        public void onBufferingProgressChanged(int percent) {
            // Progress is stored on the task before listeners are told.
            mPlayTasker.mBufferingProgress = percent;
            for (PlayStateCallback listener : playStateCallbacks) {
                listener.onBufferingProgressChanged(mPlayTasker, percent);
            }
        }

        @Override
        public void onPlayerStateChanged(int state) {
            dispatchPlayerState(state);
        }

        // Notifies listeners and records state 0. In play mode 1 it plays the guide, moves the
        // task to the end of the preview, requests the fee with openType 8 and reports a pause. In
        // play mode 0 it advances to the next chapter only when the end was really reached.
        @Override
        public void onCompletion() {
            boolean isEnd = true;
            // The end counts as reached only when less than 1 remains. For example, 120000-120000
            // = 0 counts, while 120000-119999 = 1 does not.
            if (mPlayTasker != null && (mPlayTasker.mDuration - mPlayTasker.mPosition) < 1) {
                isEnd = true;
            } else {
                isEnd = false;
            }
            for (PlayStateCallback listener : playStateCallbacks) {
                listener.onCompletion(mPlayTasker);
            }
            onPlayerStateChanged(0);

            if (mMediaPlayer.getPlayMode() == 1) {
                mMediaPlayer.playGuide("asset://voice_guide", false);

                if (mPlayTasker != null) {
                    // For example, a 120000 preview of a 600000 chapter gives 0.2, reported below
                    // as percent 20.
                    mPlayTasker.percent = mPlayTasker.preAudioDuration * 1f / mPlayTasker.mDuration;
                    requestFeeAndPlay(mPlayTasker, mPlayTasker.percent, 8);
                    onPlayPositionChanged((int) (mPlayTasker.percent * 100), mPlayTasker.preAudioDuration,
                            mPlayTasker.mDuration);
                    notifyPaused(mPlayTasker.mBookId, mPlayTasker.mChapterId);
                }

            } else if (mMediaPlayer.getPlayMode() == 0) {
                ChapterBean tasker = getNextTasker(mPlayTasker.mChapterId);
                if (tasker != null && isEnd) {
                    // The next chapter goes through play with PLAY_LAST_PERCENT, so it resumes its
                    // own saved position; the task is then saved.
                    play(tasker.mBookId, tasker.mChapterId, tasker.mType);
                    PlayTaskStore.save(tasker);
                } else {
                    releasePlayerWakeLocker();
                }
            } else {
                releasePlayerWakeLocker();
            }
        }

        @Override
        public void onParepared(int duration) {
            PlayConstants.consumptionTime("onParepared");
            // Play mode 0 adopts the duration the player measured. Mode 1 reports the full-chapter
            // duration instead of the preview length.
            if (mMediaPlayer.getPlayMode() == 0) {
                mPlayTasker.mDuration = duration;
            } else if (mMediaPlayer.getPlayMode() == 1) {
                duration = mPlayTasker.mDuration;
            }
            for (PlayStateCallback playStateCallback : playStateCallbacks) {
                playStateCallback.onMediaParepared(mPlayTasker, duration);
            }
        }

        @Override
        public void onPlayPositionChanged(int percent, int position, int duration) {
            // In play mode 1, percent is recomputed against the full chapter. For example,
            // position 60000 of 600000 gives 10.
            if (mMediaPlayer.getPlayMode() == 1
                    && mPlayTasker != null && mPlayTasker.mDuration != 0) {
                percent = position * 100 / mPlayTasker.mDuration;
                duration = mPlayTasker.mDuration;
            }
            mPlayTasker.mPosition = position;
            mPlayTasker.mDuration = duration;
            // Keeps percent as a 0..1 fraction so play can restart from it later.
            mPlayTasker.percent = mPlayTasker.mPosition * 1.0f / mPlayTasker.mDuration;
            for (PlayStateCallback listener : playStateCallbacks) {
                listener.onPlayPositionChanged(mPlayTasker, percent);
            }
        }

    };

}
