package com.torbedor.iReader.Plug.Tts;

/**
 * Why the speech engine failed.
 */
public enum ErrorCode {
    InitFail, SpeakFail, NetworkFail
}
