/*
 * Wraps a CustomWebView in a SwipeRefreshLayout and lays a thin horizontal ProgressBar over its
 * top edge inside one FrameLayout. The web view reports its page events back to this object,
 * because init passes this to it. onWebViewEvent uses those events to drive the bar and stop the
 * refresh circle, then forwards each event unchanged to the optional listener. onThemeChanged
 * recolours the bar and the circle from ThemeManager.
 */
package com.torbedor.iReader.online.ui;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.vellelor.xincao.midu.R;

/**
 * A store page: a CustomWebView under pull-to-refresh with a thin loading bar on top. It
 * forwards the page's events to one listener and hands link requests to its UrlLoadProcessor;
 * the bar and the refresh circle take the theme's colour.
 */
public class ProgressWebView extends FrameLayout implements OnWebViewEventListener, OnThemeChangedListener {

    /** Decides where a link goes; true when it was opened elsewhere. */
    public interface UrlLoadProcessor {
        boolean processLoadUrl(ProgressWebView view, String url);
    }

    /**
     * Read only when a page starts; turning it off mid-load leaves the bar visible until the next
     * failure or finish event hides it.
     */
    public boolean mShowProgressBar = true;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private CustomWebView mWebView;
    private ProgressBar mProgressBar;
    /**
     * Optional; when null, events only drive the bar and the refresh circle.
     */
    private OnWebViewEventListener mWebListener;

    public ProgressWebView(Context context, boolean enableJavascriptInterface) {
        super(context);
        init(enableJavascriptInterface);
    }

    private void init(boolean enableJavascriptInterface) {
        mSwipeRefreshLayout = new SwipeRefreshLayout(getContext());
        mWebView = new CustomWebView(getContext(), null, enableJavascriptInterface);
        // Makes this wrapper the receiver of the web view's events, so onWebViewEvent sees every
        // start, progress, failure, finish and title.
        mWebView.init(this);
        mSwipeRefreshLayout.addView(mWebView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(mSwipeRefreshLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Added after the refresh layout so it is drawn above the page; it stays hidden until the
        // first page-start event.
        mProgressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
        mProgressBar.setMax(100);
        mProgressBar.setVisibility(GONE);
        // Three density-independent pixels, e.g. 6 px at density 2.0.
        int height = (int) (3 * getResources().getDisplayMetrics().density);
        addView(mProgressBar, new LayoutParams(LayoutParams.MATCH_PARENT, height));
        // Applies the current theme colour once at construction; later changes arrive through
        // OnThemeChangedListener.
        onThemeChanged(true);
    }

    @Override
    public void onThemeChanged(boolean refresh) {
        int color = ThemeManager.getInstance().getColor(R.color.theme_color);
        mSwipeRefreshLayout.setColorSchemeColors(color);
        mProgressBar.setProgressTintList(android.content.res.ColorStateList.valueOf(color));
    }

    @Override
    public void onWebViewEvent(CustomWebView webView, int event, Object data) {
        switch (event) {
            case 0:
                if (mShowProgressBar) {
                    // Reset to 0 so a new load does not start from the previous page's progress.
                    mProgressBar.setProgress(0);
                    mProgressBar.setVisibility(VISIBLE);
                }
                break;
            case 1:
                // Updates are ignored while the bar is hidden, so a load started with the bar
                // disabled stays barless; non-Integer data is skipped.
                if (mProgressBar.getVisibility() == VISIBLE && data instanceof Integer) {
                    mProgressBar.setProgress((Integer) data);
                }
                break;
            case 2:
            // Failure and finish both end the load: the bar is hidden and a pull-to-refresh
            // spinner is stopped.
            case 3:
                hideLoadProgress();
                mSwipeRefreshLayout.setRefreshing(false);
                break;
            default:
                break;
        }
        // Every event, including the title and unknown codes, is passed on after local handling.
        if (mWebListener != null) {
            mWebListener.onWebViewEvent(webView, event, data);
        }
    }

    public CustomWebView getWebView() {
        return mWebView;
    }

    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return mSwipeRefreshLayout;
    }

    public void setWebListener(OnWebViewEventListener listener) {
        mWebListener = listener;
    }

    public void setLoadUrlProcesser(UrlLoadProcessor processor) {
        mWebView.setUrlLoadProcessor(this, processor);
    }

    public void setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
        mSwipeRefreshLayout.setOnRefreshListener(listener);
    }

    public void disablePullToRefresh() {
        mSwipeRefreshLayout.setEnabled(false);
    }

    public void setShouldShowProgressBar(boolean show) {
        mShowProgressBar = show;
    }

    public void hideLoadProgress() {
        mProgressBar.setVisibility(GONE);
    }

    public void setCacheMode(int cacheMode) {
        mWebView.getSettings().setCacheMode(cacheMode);
    }

    public void loadUrl(String url) {
        // Runs before each load made through this method; calling loadUrl on getWebView() directly
        // skips it.
        mWebView.resetEmptySkip();
        mWebView.loadUrl(url);
    }

    /** Goes one page back; false when the page has no history. */
    public boolean goBack() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return false;
    }
}
