/*
 * Deletes cache directories on its own thread: startRun starts it, run clears the given folder and
 * the internal cache dir, then sends message 900 to the handler. stop asks the shared FileDeleter
 * to halt. A null handler suppresses both the start hint and the completion message.
 */
package com.torbedor.iReader.setting.ui;

import android.os.Handler;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;

import app.book.FileDeleter;

/**
 * 清除缓存
 */
public class CacheCleaner implements Runnable {

    private FileDeleter fileUtils;
    private String path;
    private Handler handler;
    private Thread thread;

    public CacheCleaner(Handler handler, String path) {
        this.handler = handler;
        this.path = path;
        fileUtils = new FileDeleter();
        // A Thread can start only once, so startRun may be called only once per instance.
        thread = new Thread(this);
    }

    public void startRun() {
        thread.start();
    }

    public synchronized void stop() {
        if (fileUtils != null) {
            fileUtils.setStop(true);
        }
    }

    @Override
    public void run() {

        if (handler != null) {
            APP.sendMessage(3, APP.getString(R.string.tip_hint_cache_clean));
        }

        BEvent.event("mu0506");

        // Clears the stop flag first, so a stop() made before run begins is overridden.
        fileUtils.setStop(false);
        fileUtils.deleteDir(path, false);
        fileUtils.deleteDir(PATH.getCacheDirInternal(), false);

        // 通知清除完成
        if (handler != null) {
            handler.sendEmptyMessage(900);
        }
    }
}
