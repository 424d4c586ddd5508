/*
 * Callbacks that report a DRM download's book path on success, or an event type and message on
 * error.
 */
package com.torbedor.iReader.core.drm;

public interface DrmDownloadListener {
    void onComplete(String bookPathName);
    void onError(int eventType,String msg);
}
