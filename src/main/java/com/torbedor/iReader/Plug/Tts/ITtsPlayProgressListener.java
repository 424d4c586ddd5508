package com.torbedor.iReader.Plug.Tts;

/**
 * How far the engine has spoken the piece, from 0 to 1.
 */
public interface ITtsPlayProgressListener {

    void onSpeakProgress(TTSContent content, float percentage);
}
