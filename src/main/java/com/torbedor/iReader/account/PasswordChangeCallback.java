package com.torbedor.iReader.account;

/**
 * The outcome of a password change or reset: success, the server's code and message.
 */
public interface PasswordChangeCallback {

    /** Called before the request is posted. */
    default void onStart() {
    }

    void onComplete(boolean success, int code, String msg);
}
