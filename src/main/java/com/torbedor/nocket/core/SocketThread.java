/*
 * Base for a HandlerThread that does socket work on its own looper. start launches the thread,
 * builds a Handler on its looper and posts doSocketRun as the first task there. Messages sent
 * later through getSocketHandler arrive at the onMessage hook on the same thread.
 */
package com.torbedor.nocket.core;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import util.Logger;

/**
 * Class Name: SocketThread
 * Func: Socket 线程
 **/
public abstract class SocketThread extends HandlerThread {

    private static final String TAG = SocketThread.class.getSimpleName();

    protected Handler handler = null;

    public SocketThread(String name) {
        super(name);
        // Each instance is passed to NocketDelegate.wrapIgnoreThread as soon as it is constructed.
        registIgnoreWhiteList();
    }

    @Override
    public final void run() {
        try {
            // An exception thrown by any posted task ends the looper; it is logged here and the
            // thread then finishes.
            super.run();
        } catch (Throwable e) {
            Logger.e(e);
        }
    }

    @Override
    public synchronized final void start() {
        try {
            super.start();
        } catch (Throwable e) {
            Logger.e(e);
        }

        // getLooper blocks until the started thread has prepared its looper, so the handler must
        // be built after super.start.
        initHandler();

        handler.post(new Runnable() {
            @Override
            public void run() {
                doSocketRun();
            }
        });
    }

    protected void onMessage(Message msg) {
        // nothing to do
    }


    private void initHandler() {
        if (handler == null) {
            handler = new Handler(getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // Handler.handleMessage does nothing by default; subclasses receive messages
                    // by overriding onMessage.
                    super.handleMessage(msg);
                    onMessage(msg);
                }
            };
        }
    }


    public Handler getSocketHandler() {
        return handler;
    }

    public synchronized void stopThread() {
        quitLooper();
    }

    private void quitLooper() {
        // On API 18 and above, quitSafely still runs messages that are already due; quit drops
        // every pending message.
        if (Build.VERSION.SDK_INT >= 18) { // 4.3
            try {
                quitSafely();
            } catch (Throwable e) {
                Logger.e("quitSafely：", e);
            }
        } else {
            quit();
        }
    }

    protected abstract void doSocketRun();

    /**
     * 注册进白名单
     */
    private void registIgnoreWhiteList() {
        NocketDelegate.getInstance().wrapIgnoreThread(this);
    }

}
