package com.torbedor.iReader.read.ui;

/**
 * States of a video played in a page.
 */
public interface VideoPlayListener {

    void onPlayStart();

    void onPlayPause();

    void onPlayExit();
}
