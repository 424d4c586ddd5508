package com.torbedor.nocket.core;

import util.Logger;

/**
 * The two threads of the push connection: the write thread connects and sends, the read thread
 * is started once connected and hands what arrives to the listeners. Any read or send error
 * closes the connection and starts it again after a pause.
 */
public class SocketThreadManager {

    private static final long RECONNECT_DELAY_MS = 30 * 1000;

    private static final SocketThreadManager INSTANCE = new SocketThreadManager();

    private OnlineWriteThread writeThread;
    private OnlineReadThread readThread;

    public static SocketThreadManager getInstance() {
        return INSTANCE;
    }

    public synchronized OnlineWriteThread getWriteThread() {
        return writeThread;
    }

    /** Starts the connection unless it runs already. */
    public synchronized void startThread() {
        if (writeThread != null) {
            return;
        }
        writeThread = new OnlineWriteThread("nocket-write");
        writeThread.start();
    }

    /** Called on the write thread once the connection is up. */
    synchronized void onConnected() {
        if (readThread == null) {
            readThread = new OnlineReadThread("nocket-read");
            readThread.addListener(NocketDelegate.getInstance());
            readThread.start();
        }
    }

    /**
     * Stops both threads and closes the socket; with stopAll the connection also counts as off the
     * server, as when push is switched off.
     */
    public synchronized void stopThread(boolean stopAll) {
        if (writeThread != null) {
            writeThread.stopThread();
            writeThread = null;
        }
        if (readThread != null) {
            readThread.stopThread();
            readThread = null;
        }
        if (stopAll) {
            NocketConnection.getInstance().disConnectServer();
        } else {
            NocketConnection.getInstance().close();
        }
    }

    public void onReadDataError() {
        reconnect("read");
    }

    public void onSendDataPkgError() {
        reconnect("send");
    }

    private void reconnect(String what) {
        Logger.e("nocket " + what + " error, reconnecting");
        stopThread(false);
        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (NocketDelegate.getInstance().getNocketSwitch()) {
                    startThread();
                }
            }
        }, RECONNECT_DELAY_MS);
    }
}
