package com.torbedor.iReader.account;

/**
 * The outcome of asking for an SMS verification code: success, the server's code and message,
 * the send type asked for, and the seconds to wait before another code may be asked for.
 */
public interface SmsCodeListener {

    void onStart();

    void onComplete(boolean success, int code, String msg, int sendType, int interval);
}
