package com.torbedor.iReader.thirdAuthor;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

/**
 * What the store's web page gets back from the Alipay app. The payment SDK is not part of this
 * build: no payment or autopay signing is made, so there is never a sign result to hand on.
 */
public class FolderNameDialogHelper {

    private static final String KEY_RETURN_URL = "return_url";

    /**
     * A page opened through the Alipay scheme carries the address to come back to; the web view
     * goes there.
     */
    public static void checkSchemeToLoadAlipayReturnUrl(Uri uri, WebView webView) {
        if (uri == null || webView == null || uri.isOpaque() || uri.getScheme() == null
                || uri.getScheme().startsWith("http")) {
            return;
        }
        String returnUrl = uri.getQueryParameter(KEY_RETURN_URL);
        if (!TextUtils.isEmpty(returnUrl)) {
            webView.loadUrl(returnUrl);
        }
    }

    /** Hands a finished autopay signing to the page; none can finish without the payment SDK. */
    public static void doAutopaySignResult(WebView webView) {
    }
}
