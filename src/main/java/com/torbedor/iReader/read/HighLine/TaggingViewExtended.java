package com.torbedor.iReader.read.HighLine;

import android.content.Context;
import android.webkit.WebView;

public class TaggingViewExtended extends WebView {

    public TaggingViewExtended(Context context, String url, int maxWidth, int marginUD, int marginLR) {
        super(context);
    }

    public interface OnLinkClickListener {
        void OnClickLink(String url);
    }

    public interface OnLoadListener {
        void onLoadFinish(int width, int height);
    }
}
