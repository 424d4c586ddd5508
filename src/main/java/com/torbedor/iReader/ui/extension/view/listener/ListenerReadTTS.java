package com.torbedor.iReader.ui.extension.view.listener;

/**
 * Changes made in the read-aloud window.
 */
public interface ListenerReadTTS {

    /** Switches from reading aloud to the audio book. */
    void onEnterTing();

    void onExitTTS();

    void onChangeVoice(int mode, String voiceId, String voiceName);

    void onChangeSpeed(int value);

    /** Switches between local and online voices; false when it can't be done. */
    boolean onChangeMode(int value, String tip);

    void onChangeExitTimeout();
}
