package com.torbedor.iReader.voice.media;

/**
 * A player that AudioFocusManager pauses and resumes as audio focus comes and goes.
 */
public interface IFocusPlayer {

    void start();

    void pause();

    void stop();

    boolean isPlaying();
}
