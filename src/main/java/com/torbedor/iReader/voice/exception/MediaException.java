package com.torbedor.iReader.voice.exception;

import com.torbedor.aac.player.AacError;

/**
 * 播放器读取或初始化失败。
 */
public class MediaException extends Exception {

    private final AacError mError;

    public MediaException(String message, AacError error) {
        super(message);
        mError = error;
    }

    public AacError getError() {
        return mError;
    }
}
