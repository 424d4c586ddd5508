package com.torbedor.nocket.core;

import android.text.TextUtils;

import app.protocol.OutboundMessages;
import push.nocket.NocketConstants;
import util.Logger;

/**
 * The push connection's writing thread: it connects, then sends the user's alias and a
 * heartbeat every period the server asked for. Everything sent goes through its handler.
 */
public class OnlineWriteThread extends SocketThread {

    private final NocketConnection connection = NocketConnection.getInstance();
    private final Runnable heartbeat = new Runnable() {
        @Override
        public void run() {
            if (connection.isConnectServer()) {
                connection.send(new OutboundMessages.Heartbeat());
            }
            handler.postDelayed(this, heartbeatPeriodMillis());
        }
    };

    public OnlineWriteThread(String name) {
        super(name);
    }

    @Override
    protected void doSocketRun() {
        try {
            connection.connect(handler);
        } catch (NocketException e) {
            Logger.e("connect", e);
            SocketThreadManager.getInstance().onSendDataPkgError();
            return;
        }
        SocketThreadManager.getInstance().onConnected();
        sendAlias();
        handler.postDelayed(heartbeat, heartbeatPeriodMillis());
    }

    /**
     * Tells the server which user this device belongs to, so messages to that user reach it.
     */
    public void sendAlias() {
        String userName = NocketDelegate.getInstance().getUserName();
        if (!TextUtils.isEmpty(userName) && connection.isConnectServer()) {
            connection.send(new OutboundMessages.SaveAlias(userName));
        }
    }

    private long heartbeatPeriodMillis() {
        long seconds = DataPrefs.getInstance().getCacheLongValue(DataPrefs.KEY_NOCKET_HEART_BEAT_PERIOD,
                NocketConstants.DEFAULT_HEART_BEAT_PERIOD);
        return (seconds > 0 ? seconds : NocketConstants.DEFAULT_HEART_BEAT_PERIOD) * 1000;
    }
}
