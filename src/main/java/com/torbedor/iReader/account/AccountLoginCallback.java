package com.torbedor.iReader.account;

/**
 * The outcome of a login request: success, the server's raw reply, its code and message, the
 * verification session id, and whether the phone was newly bound or accounts were merged.
 */
public interface AccountLoginCallback {

    void onLoginStart();

    void onLoginComplete(boolean success, String result, int code, String msg, String sid,
                         boolean newlyBound, boolean merged);
}
