// Stand-in for the ad SDK's entry point (no ad service here): init keeps the config, no ad is ever served.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdSdk {

    private static TTAdManager manager;

    public static synchronized void init(Context context, TTAdConfig config) {
        if (manager == null) {
            manager = new TTAdManager() {
                @Override
                public TTAdNative createAdNative(Context context) {
                    return new TTAdNative() {
                        @Override
                        public void loadFullScreenVideoAd(AdSlot adSlot, FullScreenVideoAdListener listener) {
                            listener.onError(NO_AD, "no ad");
                        }
                    };
                }
            };
        }
    }

    /** Null until init ran. */
    public static TTAdManager getAdManager() {
        return manager;
    }
}
