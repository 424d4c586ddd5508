package com.torbedor.iReader.ui.window;

/**
 * Changes made in the auto-scroll window.
 */
public interface ListenerAutoScroll {

    /** The speed moved by step; selector tells which control moved it. */
    void changeSpeed(int step, int selector);

    void changeScrollStatus(boolean isRun);
}
