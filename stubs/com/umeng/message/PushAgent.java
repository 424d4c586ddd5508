// Stand-in for the Umeng push SDK (no push service here): registering and enabling fail, no message arrives.
package com.umeng.message;

import android.content.Context;

public class PushAgent {

    private static final String NOT_AVAILABLE = "push service not available";
    private static PushAgent instance;

    private PushAgent() {
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent();
        }
        return instance;
    }

    public void setDebugMode(boolean debug) {
    }

    /** No message ever arrives, so the handler is not kept. */
    public void setMessageHandler(Object handler) {
    }

    public void setMessageChannel(String channel) {
    }

    public void register(IUmengRegisterCallback callback) {
        callback.onFailure("-1", NOT_AVAILABLE);
    }

    public void enable(IUmengCallback callback) {
        callback.onFailure("-1", NOT_AVAILABLE);
    }

    /** Push is off already, so disabling it succeeds. */
    public void disable(IUmengCallback callback) {
        callback.onSuccess();
    }

    /** Empty: the device never registered. */
    public String getRegistrationId() {
        return "";
    }

    public void addAlias(String alias, String type, UTrack.ICallBack callBack) {
        callBack.onMessage(false, NOT_AVAILABLE);
    }

    public void onAppStart() {
    }
}
