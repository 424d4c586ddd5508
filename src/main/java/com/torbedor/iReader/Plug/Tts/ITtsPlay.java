package com.torbedor.iReader.Plug.Tts;

import java.util.List;

/**
 * The speech engine of the TTS plugin: it speaks the pieces of text pushed to it, in order, and
 * asks for more as it goes.
 */
public interface ITtsPlay {

    void init(ITtsPlayListener listener);

    void setPlayProgressListener(ITtsPlayProgressListener listener);

    void pushContent(List<TTSContent> contents);

    void play();

    void pause();

    void resume();

    void stop();

    /** Drops the pieces not spoken yet; notify tells the listener. */
    void cancel(boolean notify);

    void nextSentence();

    void preSentence();

    TTSStatus getStatus();

    /** Online voices when true, local ones when false. */
    void setTTSMode(boolean online);

    void setVolume(int volume);

    void setSpeed(int speed);

    void setVoice(String voiceId);

    /** Who provides the voices, when the engine tells (capability 0x10). */
    int getSupplier();
}
