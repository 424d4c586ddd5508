/*
 * A process-wide push agent singleton, created when the class loads. Its lifecycle, channel and
 * cid methods have empty bodies. It reports an empty app key and push name with platform code 7,
 * and it answers isSetCidSuccess from an optional wrapped agent.
 */
package com.torbedor.iReader.thirdplatform.push;

import android.content.Context;

public class MultiPushAgent extends AbsPushAgent {
    private static final String TAG = "MulitiPushAgent";
    /**
     * Created eagerly; getInstance returns this same object on every call, and the private
     * constructor blocks other instances.
     */
    private static MultiPushAgent INSTANCE = new MultiPushAgent();
    private AbsPushAgent agent;

    private MultiPushAgent() {
    }

    public static MultiPushAgent getInstance() {
        return INSTANCE;
    }

    public void onApplicationCreate(Context context) {
    }

    public void startPush(Context context) {
    }

    @Override
    public void stopPush(Context context) {
    }

    public void stopProcess(Context context) {
    }

    @Override
    public void setChannel(Context context, String channel) {
    }

    public void setCid(Context context, String cid) {
    }

    @Override
    public void onActivityCreated(Context context) {
    }

    @Override
    public String getAppKey() {
        return "";
    }

    @Override
    public String getPushName() {
        return "";
    }

    @Override
    public int getPushPF() {
        return 7;
    }

    @Override
    public boolean isSetCidSuccess() {
        // True only when a wrapped agent is present and that agent reports success; false while
        // agent is null.
        return agent != null && agent.isSetCidSuccess();
    }

    public void setCidSuccess(boolean isSuccess) {
    }
}
