package com.torbedor.nocket.core;

/**
 * Told by NetworkHelper when the device's network comes or goes: the push connection is started
 * again when it comes back, and its threads stopped when it is gone.
 */
public class ConnectionListener {

    private static final ConnectionListener INSTANCE = new ConnectionListener();

    public static ConnectionListener getInstance() {
        return INSTANCE;
    }

    public void onConnChanged(boolean connected) {
        if (connected) {
            PushController.getInstance().restartPush();
        } else {
            SocketThreadManager.getInstance().stopThread(false);
        }
    }
}
