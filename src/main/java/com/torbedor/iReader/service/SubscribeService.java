/*
 * Fills in the hooks of AudioNotificationServiceBase for subscribed columns. Each override returns
 * one fixed value: the service flag, one of the five action constants, one of the two button
 * action strings, or the detail activity that a tap opens. The class adds no state or logic of its
 * own.
 */
package com.torbedor.iReader.service;

import com.torbedor.iReader.ui.activity.SubscribeDetailActivity;

/**
 * The player notification of a subscribed audio column, started by plug-ins through
 * PluginRely.startService with flag 1; a tap opens the column's detail page.
 */
public class SubscribeService extends AudioNotificationServiceBase {

    /**
     * Package-prefixed action names for showing, updating and clearing the notification and for
     * entering or leaving the foreground. They are public so other classes can build intents with
     * them.
     */
    public static final String ACTION_SHOW_NOTIFICATION = "com.torbedor.ireader.subscribe.shownotification";
    public static final String ACTION_UPDATE_NOTIFICATION = "com.torbedor.ireader.subscribe.updatenotification";
    public static final String ACTION_START_FORGROUND = "com.torbedor.ireader.subscribe.startforground";
    public static final String ACTION_STOP_FORGROUND = "com.torbedor.ireader.subscribe.stopforground";
    public static final String ACTION_CLEAR_NOTIFICATION = "com.torbedor.ireader.subscribe.clearnotification";
    public static final int SERVICE_FLAG_SUBSCRIBE = 1;

    @Override
    public int getServiceFlag() {
        return SERVICE_FLAG_SUBSCRIBE;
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
        return SubscribeDetailActivity.class;
    }

    /**
     * Unlike the actions above, these two are literals rather than public constants, so only this
     * class names them.
     */
    @Override
    public String getNotificationPlay() {
        return "com.torbedor.iReader.subscribe.media.play";
    }

    @Override
    public String getNotificationExit() {
        return "com.torbedor.iReader.subscribe.media.exit";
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
    public String getActionClearNotification() {
        return ACTION_CLEAR_NOTIFICATION;
    }
}
