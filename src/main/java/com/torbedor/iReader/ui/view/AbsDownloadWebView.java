package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.WebView;

import org.json.JSONObject;

/**
 * A web view whose page can follow app downloads: the page registers a JS callback
 * (RegisterProgressCallbackSingle/Batch) and is called back with the apk's status.
 */
public abstract class AbsDownloadWebView extends WebView {

    private ApkCallback mApkCallback;

    public AbsDownloadWebView(Context context) {
        super(context);
    }

    public AbsDownloadWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Keeps the page's download callback; a new registration replaces the old one.
     */
    public void registerApkMethod(ApkCallback method) {
        mApkCallback = method;
    }

    public ApkCallback getRegisterApkMethod() {
        return mApkCallback;
    }

    /**
     * The JS function a page registered for apk status, and the package it watches (empty for
     * every package).
     */
    public static class ApkCallback {
        public String mCallbackMethod;
        public String mPackName;

        public void onParser(JSONObject json) {
            if (json == null) {
                return;
            }
            mCallbackMethod = json.optString("Callback", "");
            mPackName = json.optString("PackageName", "");
        }

        public boolean canCallBack() {
            return !TextUtils.isEmpty(mCallbackMethod);
        }
    }
}
