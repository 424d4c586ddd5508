/*
 * Web view used as the content of the pop-up window. It enables JavaScript with a JavascriptAction
 * bridge, keeps same-host links inside itself and sends page events to one WebViewEventListener.
 * The event codes are 2 with the title when a page title arrives, 3 when a page finishes and 4 on
 * a load error. setSize turns a size code into a bottom-aligned height. Every load made through
 * loadUrl, including in-page link navigation, is rewritten before loading.
 */
package com.torbedor.iReader.ui.view.bookCityWindow;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.ui.view.AbsDownloadWebView;
import com.torbedor.net.UrlTransformer;
import app.dns.DnsManager;

public class WindowWebView extends AbsDownloadWebView {
    public WindowWebView(Context context) {
        super(context);
        initSettings();
    }

    public WindowWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSettings();
    }

    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    private void initSettings() {
        WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Page scripts reach the bridge as the global object TorbeDorJS.
        addJavascriptInterface(new JavascriptAction(this), "TorbeDorJS");
        // These are interfaces that older platform versions inject on their own, so removing them
        // keeps page scripts from reaching them.
        removeJavascriptInterface("searchBoxJavaBridge_");
        removeJavascriptInterface("accessibility");
        removeJavascriptInterface("accessibilityTraversal");
        getSettings().setSavePassword(false);

        setWebViewClient(new WebViewClient() {
            @SuppressLint("NewApi")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    String curUrl = view.getUrl();
                    String curHost = curUrl == null ? null : Uri.parse(curUrl).getHost();
                    boolean foreign = !CustomWebView.needEnableJavascriptInterface(url) && !Uri.parse(url).getHost().equalsIgnoreCase(curHost);
                    if (url.toLowerCase().contains("launch=outside") || foreign) {
                        APP.openURLByBrowser(url);
                        return true;
                    }
                } catch (Exception e) {
                    APP.showToast(APP.getString(R.string.need_web_browser));
                    return true;
                }

                // Loading through this view's own loadUrl, rather than returning false, sends
                // in-page links through the same URL rewriting as direct loads.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (progListener != null) {
                    progListener.onProgChange(WindowWebView.this, 3, "");
                }
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The listener learns only that an error happened. The code, description and
                // failing url are not passed on.
                if (progListener != null) {
                    progListener.onProgChange(WindowWebView.this, 4, "");
                }
            }
        });

        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
            }

            // The title reaches the listener before the superclass handler runs.
            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (progListener != null) {
                    progListener.onProgChange(WindowWebView.this, 2, title);
                }
                super.onReceivedTitle(view, title);
            }
        });
    }

    /**
     * Height is a share of the display height: size 1 gives 1/4, size 2 gives 3/7, and 3 or
     * anything else gives 5/8. Multi-window mode reduces that to 2/3 of the result. For example, a
     * 1920 px display at size 2 gives 1920*3/7 = 822 px, or 548 in multi-window. Multiplying
     * before dividing keeps integer precision.
     */
    public void setSize(int size) {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        switch (size) {
            case 1:
                lp.height = DeviceInfor.DisplayHeight() * 1 / 4;
                break;
            case 2:
                lp.height = DeviceInfor.DisplayHeight() * 3 / 7;
                break;

            case 3:
                lp.height = DeviceInfor.DisplayHeight() * 5 / 8;
                break;

            default:
                lp.height = DeviceInfor.DisplayHeight() * 5 / 8;
                break;
        }
        if (APP.isInMultiWindowMode) {
            lp.height = lp.height * 2 / 3;
        }
        setLayoutParams(lp);
    }

    private WebViewEventListener progListener;

    public void setmIWbViewProgListener(WebViewEventListener mIWbViewProgListener) {
        this.progListener = mIWbViewProgListener;
    }

    /**
     * Each url is first rewritten by UrlTransformer, then passed through DnsManager's getFixedUrl,
     * and only then loaded by the superclass.
     */
    @Override
    public void loadUrl(String url) {
        url = UrlTransformer.transformUrl(url);
        super.loadUrl(DnsManager.getInstance().getFixedUrl(url));
    }
}
