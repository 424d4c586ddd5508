// Stand-in for the ad SDK's ad loader (no ad service here): every load ends in onError.
package com.bytedance.sdk.openadsdk;

public interface TTAdNative {

    /** Error code of a load that found no ad. */
    int NO_AD = 20001;

    void loadFullScreenVideoAd(AdSlot adSlot, FullScreenVideoAdListener listener);

    interface FullScreenVideoAdListener {
        void onError(int code, String message);

        void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad);

        void onFullScreenVideoCached();
    }
}
