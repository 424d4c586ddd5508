/*
 * Callbacks the reader receives for TTS entry and exit, mode changes, menu visibility, playback
 * state and remaining time.
 */
package com.torbedor.iReader.read.Tts;

import com.torbedor.iReader.Plug.Tts.TTSStatus;

public interface TTSCallback
{
    void onEnterTTS();

    void onExitTTS();

    void onChangeTTSMode(int type);

    void onShowTTSMenu();

    void onHideTTSMenu();

    void onStateChange(TTSStatus state);

    void onTTSTimeRemain(int timeRemain);
}
