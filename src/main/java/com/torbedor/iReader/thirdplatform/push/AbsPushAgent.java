/*
 * Base type for push agents. Subclasses must start and stop push, set the client id, and report an
 * app key, a push name and a numeric platform code. The application, activity, process and channel
 * hooks do nothing unless a subclass overrides them.
 */
package com.torbedor.iReader.thirdplatform.push;

import android.content.Context;

public abstract class AbsPushAgent {

    public void onApplicationCreate(Context context) {
    }

    public abstract void startPush(Context context);

    public abstract void stopPush(Context context);

    public void stopProcess(Context context) {
    }

    public abstract void setCid(Context context, String alias);

    public void setChannel(Context context, String channel) {
    }

    public abstract String getAppKey();

    public abstract String getPushName();

    public abstract int getPushPF();

    public void onActivityCreated(Context context) {
    }

    /**
     * Returns false unless a subclass overrides it to report whether setCid succeeded.
     */
    public boolean isSetCidSuccess() {
        return false;
    }

}
