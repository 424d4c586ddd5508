/*
 * Lazily creates one shared scheduler with a single core thread. Double-checked locking on the
 * class, together with the volatile field, yields a single instance. Tasks the pool rejects are
 * silently discarded.
 */
package com.torbedor.widget.anim;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;

public final class AnimThreadPool extends ScheduledThreadPoolExecutor {

    private AnimThreadPool() {
        super(1, new ThreadPoolExecutor.DiscardPolicy());
    }

    public static AnimThreadPool getsInstance() {
        if (instance == null) {
            synchronized (AnimThreadPool.class) {
                if (instance == null) {
                    instance = new AnimThreadPool();
                }
            }
        }
        return instance;
    }

    private static volatile AnimThreadPool instance;
}
