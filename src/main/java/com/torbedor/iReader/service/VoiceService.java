/*
 * Plays chapter audio through the VoicePlayer singleton in response to start intents, while the
 * overrides supply the notification settings that AudioNotificationServiceBase asks for.
 * onStartCommand reads the intent action and calls the matching handler, which reads its extras
 * and forwards them to VoicePlayer. It then always hands the same intent to super.onStartCommand.
 * The getters return the flag 2, the action strings, and ClubPlayerActivity as the component
 * class.
 */
package com.torbedor.iReader.service;

import android.content.Intent;

import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.ui.activity.ClubPlayerActivity;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.iReader.voice.media.VoicePlayer;

import java.util.ArrayList;

@VersionCode(750)
public class VoiceService extends AudioNotificationServiceBase {

    public static final String ACTION_SHOW_NOTIFICATION = "com.torbedor.ireader.voice.shownotification";
    public static final String ACTION_UPDATE_NOTIFICATION = "com.torbedor.ireader.voice.updatenotification";
    public static final String ACTION_START_FORGROUND = "com.torbedor.ireader.voice.startforground";
    public static final String ACTION_STOP_FORGROUND = "com.torbedor.ireader.voice.stopforground";
    public static final String ACTION_CLEAR_NOTIFICATION = "com.torbedor.ireader.voice.clearnotification";
    public static final int SERVICE_FLAG_VOICE = 2;

    public static final String ACTION_PLAY = "com.torbedor.ireader.voice.play";
    public static final String ACTION_PAUSE = "com.torbedor.ireader.voice.pause";
    public static final String ACTION_STOP = "com.torbedor.ireader.voice.stop";
    public static final String ACTION_SET_PLAYLIST = "com.torbedor.ireader.voice.setplaylist";
    public static final String ACTION_SPEED = "com.torbedor.ireader.voice.speed";
    public static final String ACTION_SEEKBY = "com.torbedor.ireader.voice.seekby";

    public VoiceService() {
    }

    @Override
    public int getServiceFlag() {
        return SERVICE_FLAG_VOICE;
    }

    @Override
    public String getActionShowNotification() {
        return ACTION_SHOW_NOTIFICATION;
    }

    @Override
    public String getActionUpdateNotification() {
        return ACTION_UPDATE_NOTIFICATION;
    }

    @Override
    public Class getIntentComponentClass() {
        return ClubPlayerActivity.class;
    }

    @Override
    public String getNotificationPlay() {
        // The play and exit strings use a different prefix from the ACTION_ constants here and
        // match none of the cases in onStartCommand, so such intents reach only
        // super.onStartCommand.
        return "com.torbedor.iReader.voice.media.play";
    }

    @Override
    public String actionStopForground() {
        return ACTION_STOP_FORGROUND;
    }

    @Override
    public String actionStartForground() {
        return ACTION_START_FORGROUND;
    }

    @Override
    public String getNotificationExit() {
        return "com.torbedor.iReader.voice.media.exit";
    }

    @Override
    public String getActionClearNotification() {
        return ACTION_CLEAR_NOTIFICATION;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, a null action, or an action that matches no case skips dispatch but still
        // reaches super.
        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                case ACTION_PLAY:
                    handlePlay(intent);
                    break;
                case ACTION_PAUSE:
                    handlePause(intent);
                    break;
                case ACTION_STOP:
                    handleStop(intent);
                    break;
                case ACTION_SET_PLAYLIST:
                    handleSetPlaylist(intent);
                    break;
                case ACTION_SPEED:
                    handleSpeed(intent);
                    break;
                case ACTION_SEEKBY:
                    handleSeekBy(intent);
                    break;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void handlePlay(Intent intent) {
        // Expects a Serializable ChapterBean under "task"; a missing extra gives null, which is
        // passed on to play as it is.
        ChapterBean task = (ChapterBean)intent.getSerializableExtra("task");
        // The "showDialog" extra defaults to true when absent, and it is written to the player
        // before play so that play sees the new value.
        VoicePlayer.getInstance().mDialogIsShowing = intent.getBooleanExtra("showDialog", true);
        VoicePlayer.getInstance().play(task);
    }

    private void handlePause(Intent intent) {
        VoicePlayer.getInstance().pause();
    }

    private void handleStop(Intent intent) {
        VoicePlayer.getInstance().stop();
    }

    private void handleSetPlaylist(Intent intent) {
        // The playlist arrives under "list" and the book name under "name"; neither is checked, so
        // a missing extra reaches setPlaylist as null.
        ArrayList<ChapterBean> list = (ArrayList<ChapterBean>)intent.getSerializableExtra("list");
        String bookName = intent.getStringExtra("name");
        VoicePlayer.getInstance().setPlaylist(list, bookName);
    }

    private void handleSpeed(Intent intent) {
        // Without a "speed" extra the speed is 1.
        float speed = intent.getFloatExtra("speed",1);
        VoicePlayer.getInstance().setSpeed(speed);
    }

    private void handleSeekBy(Intent intent) {
        // Like play, seekBy receives the whole ChapterBean read from "task".
        ChapterBean task = (ChapterBean)intent.getSerializableExtra("task");
        VoicePlayer.getInstance().seekBy(task);
    }


}
