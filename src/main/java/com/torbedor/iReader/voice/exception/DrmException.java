package com.torbedor.iReader.voice.exception;

import com.torbedor.aac.player.AacError;

/**
 * token 无效或音频数据损坏；VoicePlayer 据 getError().mZLError 决定重取 token 还是报错。
 */
public class DrmException extends MediaException {

    public DrmException(String message, AacError error) {
        super(message, error);
    }
}
