// Stand-in for the error object of the outside AAC audio player SDK (not rebuilt here).
package com.torbedor.aac.player;

import com.torbedor.iReader.JNI.engine.ZLError;

public class AacError {

    public enum ErrorType {
        NET_CONNECT_FAIL, NET_INTERRUPTION, READ_AT_CANCEL, FILE_NOT_FOUND, PLAYER_INIT_FAIL, DRM_INVALID, DATA_BAD, UNKNOWN
    }

    public ErrorType mErrorType;
    /** The decoder's own error, when the failure came from it. */
    public ZLError mZLError;

    public AacError(ErrorType type, ZLError zlError) {
        mErrorType = type;
        mZLError = zlError;
    }
}
