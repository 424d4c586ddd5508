package com.torbedor.iReader.Plug.Tts;

/**
 * State of the speech engine.
 */
public enum TTSStatus {

    Uninit, Stop, Play, Pause
}
