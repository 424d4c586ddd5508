/*
 * Receives either the parsed server time stamp or an error message, which may be null.
 */
package com.torbedor.iReader.core.drm;

public interface DrmTimeStampListener {
    void onComplete(String timeStamp);
    void onError(String msg);
}
