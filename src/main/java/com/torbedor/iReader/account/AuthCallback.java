package com.torbedor.iReader.account;

/**
 * The outcome of an authorization request for another app: success, the server's error code, the
 * token got and a message.
 */
public interface AuthCallback {

    void onStart();

    void onComplete(boolean success, int errorCode, AuthToken token, String msg);
}
