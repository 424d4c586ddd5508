package com.torbedor.iReader.read.HighLine;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A note that is a web page (a link in the book): the page is loaded first, and once it has its
 * size the listener places the bubble. Links tapped in the page go to the link listener instead
 * of loading here.
 */
public class TaggingViewExtended extends WebView {

    public interface OnLinkClickListener {
        void OnClickLink(String url);
    }

    public interface OnLoadListener {
        void onLoadFinish(int width, int height);
    }

    private final String mUrl;
    private final int mMaxWidth;
    private OnLinkClickListener mLinkListener;
    private OnLoadListener mLoadListener;

    public TaggingViewExtended(Context context, String url, int maxWidth, int marginUD, int marginLR) {
        super(context);
        mUrl = url;
        mMaxWidth = maxWidth;
        setBackgroundColor(0);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String link) {
                if (mLinkListener != null) {
                    mLinkListener.OnClickLink(link);
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String link) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (mLoadListener != null) {
                            int height = (int) (getContentHeight() * getResources().getDisplayMetrics().density);
                            mLoadListener.onLoadFinish(Math.min(getWidth(), mMaxWidth), height);
                        }
                    }
                });
            }
        });
    }

    public void setOnClickLinkListener(OnLinkClickListener listener) {
        mLinkListener = listener;
    }

    public void setOnLoadListener(OnLoadListener listener) {
        mLoadListener = listener;
    }

    public void loadUrlData() {
        loadUrl(mUrl);
    }
}
