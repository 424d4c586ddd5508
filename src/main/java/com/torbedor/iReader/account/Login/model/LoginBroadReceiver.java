package com.torbedor.iReader.account.Login.model;

import android.content.Context;
import android.content.Intent;

import com.torbedor.iReader.idea.ActionObservable;

/**
 * Receives the end of a login or password change ("MSG_NOTIFIY_LOGIN_FINISH",
 * "MSG_NOTIFIY_CHANGE_PWD_SUCCESSS") and tells its screen to close, with or without animation as
 * the broadcast asks.
 */
public class LoginBroadReceiver extends ActionObservable.ActionReceiver {

    private final LoginFinishListener mListener;

    public LoginBroadReceiver(LoginFinishListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean loginSuccess = intent.getBooleanExtra("loginSuccess", false);
        if (intent.getBooleanExtra("needFinishAnimation", true)) {
            mListener.onFinish(loginSuccess);
        } else {
            mListener.onFinishWithoutAnimation(loginSuccess);
        }
    }

    public interface LoginFinishListener {
        void onFinish(boolean loginSuccess);

        void onFinishWithoutAnimation(boolean loginSuccess);
    }
}
