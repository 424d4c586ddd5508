package com.torbedor.iReader.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Handles a page's messages on behalf of the fragment or activity that shows it (the
 * controller), and follows its pause, resume and results. Subclasses handle the messages of
 * their pages and return true for those they took.
 */
public class HandlerMessageHelper {

    protected WeakReference<Activity> mActivity;
    protected Handler.Callback mCallback;
    protected WeakReference<Object> mControler;
    /** The controller shows a web page. */
    protected boolean isWebPage;

    public HandlerMessageHelper(Activity activity, Handler.Callback callback, Object controler) {
        mActivity = new WeakReference<Activity>(activity);
        mCallback = callback;
        mControler = new WeakReference<Object>(controler);
    }

    public Activity getActivity() {
        return mActivity.get();
    }

    /** True when the message was handled here. */
    public boolean handleMessage(Message msg) {
        return false;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void hideProgressDialog() {
        APP.hideProgressDialog();
    }
}
