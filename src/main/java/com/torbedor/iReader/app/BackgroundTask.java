package com.torbedor.iReader.app;

/**
 * 在后台线程执行 {@link #run()} 的任务。
 */
public abstract class BackgroundTask implements Runnable {

    public void start() {
        new BackgroundThread(this).start();
    }
}
