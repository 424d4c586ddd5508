// Stand-in for the ad SDK's download progress record (no ad service here).
package com.bytedance.sdk.openadsdk;

public interface TTAppDownloadInfo {
    long getTotalBytes();

    long getCurrBytes();

    String getFileName();

    String getAppName();
}
