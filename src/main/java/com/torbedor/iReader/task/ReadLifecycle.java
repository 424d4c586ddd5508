/*
 * Lifecycle contract for a reading session: init, start, pause, then a final event report.
 */
package com.torbedor.iReader.task;

public interface ReadLifecycle {
    void init();
    void start();
    void pause();
    void event(boolean mOnCrash);
}
