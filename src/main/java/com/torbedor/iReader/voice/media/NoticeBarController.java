/*
 * Singleton that drives the playback notification for VoicePlayer. showNotification records the
 * album and type and asks a plugin service to show it. updateNotification sends status changes
 * until cancel runs. The constructor registers a receiver for two package-prefixed actions. The
 * play action restarts, pauses, stops or opens the player screen based on VoicePlayer's state and
 * logs click events, while the exit action stops playback and clears the notification.
 */
package com.torbedor.iReader.voice.media;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.service.VoiceService;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.activity.ClubPlayerActivity;
import com.torbedor.iReader.voice.down.DownloadStatus;
import com.torbedor.iReader.voice.entity.ChapterBean;

import floatview.AudioPlayEntryUtils;

public class NoticeBarController {
    /**
     * The static instance is built when the class loads, so the receiver is registered on first
     * use; the held context is the application context.
     */
    @SuppressLint("StaticFieldLeak")
    private static NoticeBarController instance = new NoticeBarController();
    private Context context = APP.getAppContext();

    public static NoticeBarController getInstance() {
        return instance;
    }

    private NoticeBarController() {
        BroadcastReceiver receiver = new PlayReceiver();
        IntentFilter intentFilter = new IntentFilter();
        // Each action is the package name joined directly to the dotted suffix; onReceive compares
        // against the same concatenation.
        intentFilter.addAction(APP.getPackageName() + "com.torbedor.iReader.voice.media.play");
        intentFilter.addAction(APP.getPackageName() + "com.torbedor.iReader.voice.media.exit");
        context.registerReceiver(receiver, intentFilter);
    }

    private int bookId;
    private int bookType;
    /**
     * Cleared by showNotification and set by cancel; while true, updateNotification sends no
     * service request.
     */
    private volatile boolean cancelled;

    private class PlayReceiver extends BroadcastReceiver {
        private PlayReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            PlayerApi player = VoicePlayer.getInstance();
            ChapterBean task = player.getCurPlayTasker();
            // Without a current chapter, both actions are ignored.
            if (task == null) {
                return;
            }

            int state = player.getPlayState();
            String action = intent.getAction();
            if ((APP.getPackageName() + "com.torbedor.iReader.voice.media.play").equals(action)) {
                // Stopped or paused: a new task copying book, chapter and type with percent -1f is
                // sent to VoiceService with its play action.
                if (state == 0 || state == 4) {
                    ChapterBean tasker = new ChapterBean();
                    tasker.mBookId = task.mBookId;
                    tasker.mChapterId = task.mChapterId;
                    tasker.mType = task.mType;
                    tasker.percent = -1f;
                    Intent intentService = new Intent(context, VoiceService.class);
                    intentService.putExtra("task", tasker);
                    intentService.setAction("com.torbedor.ireader.voice.play");
                    context.startService(intentService);

                    // Status 1 is logged as play, 0 as stop.
                    reportPlayEvent(task.mType, String.valueOf(task.mBookId), 1, task.mChapterId, task.mChapterName);

                } else if (state == 3) {
                    player.pause();

                    reportPlayEvent(task.mType, String.valueOf(task.mBookId), 0, task.mChapterId, task.mChapterName);

                } else if (state == 5) {
                    // State 5 opens the player screen without logging.
                    openPlayerActivity(task);

                } else if (state == 5 || state == 1) {
                    player.stop();

                    reportPlayEvent(task.mType, String.valueOf(task.mBookId), 0, task.mChapterId, task.mChapterName);

                }
            } else if ((APP.getPackageName() + "com.torbedor.iReader.voice.media.exit").equals(action)) {
                cancel();
            }
        }

        private void openPlayerActivity(ChapterBean task) {
            // Nothing opens when there is no current activity to start from.
            if (APP.getCurrActivity() == null) {
                return;
            }
            // The close-system-dialogs broadcast collapses open system dialogs, such as the
            // notification shade, before the screen opens.
            APP.getAppContext().sendBroadcast(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS"));
            Intent intent = new Intent(context, ClubPlayerActivity.class);
            intent.putExtra("albumId", task.mBookId);
            intent.putExtra("reqType", task.mType);
            intent.putExtra("plugin_version", 0);
            APP.getCurrActivity().startActivity(intent);
            // The animation follows bookType from the last showNotification: 0 slides in from the
            // left, anything else from the bottom.
            Util.overridePendingTransition(APP.getCurrActivity(), bookType == 0 ? R.anim.push_left_in : R.anim.push_bottom_in, R.anim.anim_none);
        }
    }

    /**
     * After cancel, only -1 and -1 match until the next showNotification.
     */
    public boolean isSame(int albumId, int reqType) {
        return bookId == albumId && bookType == reqType;
    }

    public void showNotification(int albumId, String albumUrl, String title, String message, int status, int reqType) {
        Bundle resultData = new Bundle();
        bookId = albumId;
        bookType = reqType;
        cancelled = false;
        resultData.putInt("albumId", albumId);
        resultData.putInt("reqType", reqType);
        resultData.putInt("plugin_version", 0);
        resultData.putString("title", title);
        resultData.putString("message", message);
        // The cover path is derived from the album URL, and both are sent.
        resultData.putString("coverpath", PATH.getCover(albumUrl));
        resultData.putString("coverurl", albumUrl);
        resultData.putInt("status", status);
        PluginRely.startService(2, context, resultData, "com.torbedor.ireader.voice.shownotification");
    }

    public void updateNotification(int status) {
        // The floating entry is refreshed even after cancel; only the notification update is
        // skipped.
        AudioPlayEntryUtils.updateAudioPlayEntry();
        if (!cancelled) {
            Bundle bundle = new Bundle();
            bundle.putInt("status", status);
            PluginRely.startService(2, context, bundle, "com.torbedor.ireader.voice.updatenotification");
        }
    }

    public void cancel() {
        cancelled = true;
        // Failures in stopping or clearing are swallowed, so the ids are always reset to -1.
        try {
            VoicePlayer.getInstance().stop();
            PluginRely.startService(2, context, null, "com.torbedor.ireader.voice.clearnotification");
        } catch (Exception e) {
            // ignored
        }
        bookId = -1;
        bookType = -1;
    }

    private void reportPlayEvent(int bookType, String albumId, int status, int resourceId, String resourceName) {
        String bizType = null;
        String playType = null;
        // albumId came from String.valueOf of an int, so parseInt returns the same number; "local"
        // is reported only when the download is FINISH.
        DownloadStatus downStatus = PluginRely.getDownloadStatus(Integer.parseInt(albumId), resourceId, bookType);
        String playMode = downStatus == DownloadStatus.FINISH ? "local" : "online";
        // 0 is logged as stop and any other status as play.
        switch (status) {
            case 0: // stop
                playType = "stop";
                break;
            default:// play
                playType = "play";
                break;
        }
        switch (bookType) {
            // Type 27 is reported as knowledge_pay and every other type as treader.
            case 27:
                bizType = "knowledge_pay";
                break;
            default:
                bizType = "treader";
                break;
        }
        ArrayMap<String, String> defaultParams = new ArrayMap<>();
        //业务类型
        defaultParams.put("biz_type", bizType);
        //页面类型
        defaultParams.put("page_type", "notice_bar");
        defaultParams.put("album_id", albumId);
        //操作对象资源类型
        defaultParams.put("cli_res_type", "play");
        //对应操作对象资源id
        defaultParams.put("cli_res_id", String.valueOf(resourceId));
        //对应操作对象资源名称
        defaultParams.put("cli_res_name", resourceName);
        //播放类型(play, stop)
        defaultParams.put("type", playType);
        //	播放模式(online在线,local本地)
        defaultParams.put("play_mode", playMode);
        PluginRely.clickEvent(defaultParams, true, null);
    }
}
