/*
 * A thread that lowers its own priority to background and then runs the task it was given,
 * skipping a null one.
 */
package com.torbedor.iReader.app;

import android.os.Process;

/**
 * 后台优先级的线程。
 */
public class BackgroundThread extends Thread {

    private final Runnable mTask;

    public BackgroundThread(Runnable task) {
        mTask = task;
    }

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        if (mTask != null) {
            mTask.run();
        }
    }
}
