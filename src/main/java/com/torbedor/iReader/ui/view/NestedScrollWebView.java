package com.torbedor.iReader.ui.view;

import android.content.Context;

import com.torbedor.iReader.online.ui.ProgressWebView;

/**
 * A store page whose web view takes part in nested scrolling, so a scrolling parent (the
 * library's header) moves with it.
 */
public class NestedScrollWebView extends ProgressWebView {

    public NestedScrollWebView(Context context, boolean enableJavascriptInterface) {
        super(context, enableJavascriptInterface);
        getWebView().setNestedScrollingEnabled(true);
    }
}
