package com.torbedor.iReader.online.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torbedor.iReader.Entrance.ExternalIntentHandler;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.view.AbsDownloadWebView;
import com.torbedor.net.UrlTransformer;

import java.util.ArrayList;

import app.dns.DnsManager;

/**
 * The store's web view. Only pages of the app's own server (and local files) get the
 * "TorbeDorJS" interface. Links go through the UrlLoadProcessor of the ProgressWebView that
 * holds the view, so that the hosting fragment can open them in a new page; the app's own
 * scheme goes to ExternalIntentHandler, and "launch=outside" links to the browser.
 */
public class CustomWebView extends AbsDownloadWebView {

    public static final String JS_INTERFACE_NAME = "TorbeDorJS";

    private final ArrayList<OnWebViewEventListener> mListeners = new ArrayList<>();
    private ProgressWebView.UrlLoadProcessor mUrlLoadProcessor;
    private ProgressWebView mProgressWebView;
    private JavascriptAction mJavascriptAction;
    private WebFragment mFragment;

    private boolean mEnableJavascriptInterface;
    private boolean mIsNeedShowProgress = true;
    private boolean mIsCanGoBack = true;
    private boolean mClearHistoryPending;
    /** No touch since the last load from code: a link request now is a redirect, not a click. */
    private boolean mEmptySkip = true;

    public CustomWebView(Context context, AttributeSet attrs, boolean enableJavascriptInterface) {
        super(context, attrs);
        initSettings();
        setJavascriptInterfaceEnable(enableJavascriptInterface);
    }

    /**
     * Whether a page at this address may call the app: the app's own server and local pages.
     */
    public static boolean needEnableJavascriptInterface(String url) {
        if (TextUtils.isEmpty(url)) {
            return true;
        }
        if (url.startsWith("file://") || url.startsWith("javascript:") || url.startsWith("about:")) {
            return true;
        }
        String host = Uri.parse(url).getHost();
        String serverHost = Uri.parse(URL.URL_BASE_PHP).getHost();
        return host == null || TextUtils.equals(host, serverHost);
    }

    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    private void initSettings() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setSavePassword(false);
        removeJavascriptInterface("searchBoxJavaBridge_");
        removeJavascriptInterface("accessibility");
        removeJavascriptInterface("accessibilityTraversal");
        mJavascriptAction = new JavascriptAction(this);

        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return routeUrl(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (mIsNeedShowProgress) {
                    APP.showProgressDialog("");
                }
                dispatchEvent(0, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (mIsNeedShowProgress) {
                    APP.hideProgressDialog();
                }
                if (mClearHistoryPending) {
                    mClearHistoryPending = false;
                    clearHistory();
                }
                dispatchEvent(3, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                if (mIsNeedShowProgress) {
                    APP.hideProgressDialog();
                }
                dispatchEvent(2, description);
            }
        });
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                dispatchEvent(1, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                dispatchEvent(4, title);
            }
        });
    }

    /** Adds a listener for the page's events; the holder's own listener stays. */
    public void init(OnWebViewEventListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    void setUrlLoadProcessor(ProgressWebView holder, ProgressWebView.UrlLoadProcessor processor) {
        mProgressWebView = holder;
        mUrlLoadProcessor = processor;
    }

    private void dispatchEvent(int event, Object data) {
        for (OnWebViewEventListener listener : new ArrayList<>(mListeners)) {
            listener.onWebViewEvent(this, event, data);
        }
    }

    /**
     * Routes a link: true when it was handled here (the app's scheme, the browser, or the
     * holder opened it elsewhere: its page router takes plugin:// and page:// addresses), false
     * when the page should load it in place.
     */
    private boolean routeUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return true;
        }
        String lower = url.toLowerCase();
        if (lower.startsWith(ExternalIntentHandler.URI_IREADER + "://")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            ExternalIntentHandler.onNewHandler(this, intent);
            return true;
        }
        if (lower.contains("launch=outside")) {
            APP.openURLByBrowser(url);
            return true;
        }
        if (!lower.startsWith("http") && !lower.startsWith("file:") && !lower.startsWith("javascript:")
                && !lower.startsWith("plugin://") && !lower.startsWith("page://")) {
            try {
                getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception e) {
                // no app handles it: the link is dropped
            }
            return true;
        }
        if (mUrlLoadProcessor != null && mProgressWebView != null) {
            return mUrlLoadProcessor.processLoadUrl(mProgressWebView, url);
        }
        return false;
    }

    /**
     * Opens a link as if the page had asked for it; what no one takes loads here.
     */
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (!routeUrl(url)) {
            loadUrl(url);
        }
        return true;
    }

    @Override
    public void loadUrl(String url) {
        if (url != null && !url.startsWith("javascript:")) {
            url = DnsManager.getInstance().getFixedUrl(UrlTransformer.transformUrl(url));
            mEmptySkip = true;
        }
        super.loadUrl(url);
    }

    /** Loads the address unless it is the page shown already. */
    public void loadUrlNoFroce(String url) {
        if (TextUtils.isEmpty(url) || TextUtils.equals(url, getUrl())) {
            return;
        }
        loadUrl(url);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mEmptySkip = false;
        }
        return super.onTouchEvent(event);
    }

    public boolean isEmptyLoad() {
        return mEmptySkip;
    }

    public void resetEmptySkip() {
        mEmptySkip = true;
    }

    /** The history is dropped when the next page has loaded. */
    public void enableChlearHistory() {
        mClearHistoryPending = true;
    }

    public boolean isCanGoBack() {
        return mIsCanGoBack;
    }

    public void setIsCanGoBack(boolean canGoBack) {
        mIsCanGoBack = canGoBack;
    }

    /** A page that asks for it with "launch=inpage" keeps its links in place. */
    public boolean isLoadUrlInCurrentPage() {
        String url = getUrl();
        return url != null && url.contains("launch=inpage");
    }

    public boolean isLoadUrlInNewPage() {
        return !isLoadUrlInCurrentPage();
    }

    /** The page gets "javascript:onResume()" when its window comes back if it asks with "onresume=1". */
    public boolean isRegistOnResume() {
        String url = getUrl();
        return url != null && url.contains("onresume=1");
    }

    /** Download status goes only to pages that may call the app. */
    public boolean isEnableDownloadBookJS() {
        return mEnableJavascriptInterface;
    }

    public boolean ismEnableJavascriptInterface() {
        return mEnableJavascriptInterface;
    }

    @SuppressLint("JavascriptInterface")
    public void setJavascriptInterfaceEnable(boolean enable) {
        mEnableJavascriptInterface = enable;
        if (enable) {
            addJavascriptInterface(mJavascriptAction, JS_INTERFACE_NAME);
        } else {
            removeJavascriptInterface(JS_INTERFACE_NAME);
        }
    }

    public JavascriptAction getJavascriptAction() {
        return mJavascriptAction;
    }

    public void setmIsNeedShowProgress(boolean isNeedShowProgress) {
        mIsNeedShowProgress = isNeedShowProgress;
    }

    public void setFragment(WebFragment fragment) {
        mFragment = fragment;
    }

    public WebFragment getFragment() {
        return mFragment;
    }

    public void smoothScrollToTop() {
        flingScroll(0, 0);
        scrollTo(getScrollX(), 0);
    }

    public void clearScrollContainersListener() {
        setOnScrollChangeListener(null);
    }

    @Override
    public void destroy() {
        mListeners.clear();
        mFragment = null;
        super.destroy();
    }
}
