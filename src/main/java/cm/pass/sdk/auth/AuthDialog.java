/*
 * Shows a full-screen translucent dialog whose WebView loads a signed authorization page and turns
 * the result into one AuthCallback call. The constructor builds the page URL from clientId,
 * errorType, the current time and a signature. It also wraps the caller's callback in
 * tokenCallback, which dismisses the dialog, cancels the 30-second timeout and maps the JSON
 * result. When the WebView reaches an address starting with redirectUrl, handleRedirect parses the
 * query and exchanges the authCode through HttpHelper. Back press, timeout, page errors and a
 * missing code report fixed failure codes instead. A single instance is kept in a static field and
 * cleared on dismiss or detach.
 */
package cm.pass.sdk.auth;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import cm.pass.sdk.utils.HttpHelper;
import cm.pass.sdk.utils.LogUtils;
import cm.pass.sdk.utils.UrlConfig;

import crypto.Signer;
import callback.AuthCallback;

import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class AuthDialog extends Dialog {
  /** 回调地址解析结果 */
  class AuthResult {
    /** Authorization Code */
    private String authCode;
    /** 用户手机号码帐号 */
    private String account = "";
    /** passId */
    private String passId = "";

  }

  /** log调试标签 */
  private static String TAG = "AuthnDialog";
  /** 授权服务地址 */
  private String authUrl;
  /** 该实例的webview实例 */
  private WebView webView;
  /** webview容器 */
  private RelativeLayout container;
  /** 默认主题 */
  private static int theme = android.R.style.Theme_Translucent_NoTitleBar;
  /** 进度对话框 */
  private ProgressDialog progressDialog;
  /**
   * A new AuthResult is created for each redirect handled; it stays null until then.
   */
  private AuthResult authResult;
  private Context context;
  private String clientId;
  private String appKey;
  /** 业务应用回调地址 */
  private static String redirectUrl = "https://203.0.113.10:18443/uas/testIdmp.shtml";
  /**
   * getAuthDialog returns this instance and ignores new arguments until dismiss or
   * onDetachedFromWindow sets it back to null.
   */
  private static AuthDialog instance = null;

  /**
   * 登录过程中回调
   */
  private TokenListener tokenCallback;

  private Handler handler = new Handler();
  /** 超时runnable句柄 */
  private Runnable timeoutRunnable;

  private AuthDialog(Context context, String clientId, String appKey, String redirectUrl,
      String errorType, final AuthCallback callback) {
    super(context, theme);
    this.context = context;
    // redirectUrl is static, so building a dialog also changes the prefix that AuthWebViewClient
    // matches for any other instance.
    AuthDialog.redirectUrl = redirectUrl;
    this.clientId = clientId;
    this.appKey = appKey;

    this.tokenCallback = new TokenListener() {
      @Override
      public void onGetTokenComplete(JSONObject jsonObj) {
        try {
          // dismiss also clears cookies and the static instance, so the next getAuthDialog call
          // builds a fresh dialog.
          dismiss();
          handler.removeCallbacks(timeoutRunnable);
          // Reading a missing key throws JSONException, and the catch then reports 102199. For
          // example, a "000" result that has no expiresIn is reported as a failure.
          String errorCode = jsonObj.getString("resultcode");
          String text = jsonObj.getString("resultdesc");
          if ("000".equals(errorCode)) {
            // 请求成功
            String resultCode = jsonObj.getString("resultcode");
            String accessToken = jsonObj.getString("accessToken");
            String uniqueId = jsonObj.getString("uniqueid");
            String expiresIn = jsonObj.getString("expiresIn");
            // Only handleRedirect's exchange can deliver "000", and it fills authResult first, so
            // account and passId come from the redirect query.
            callback.onCallback(true, resultCode, text, uniqueId, accessToken, expiresIn,
                AuthDialog.this.authResult.account, AuthDialog.this.authResult.passId, null);
          } else {
            // 请求出错
            String resultCode = jsonObj.getString("resultcode");
            callback.onCallback(false, resultCode, text, null, null, null, null, null, null);
          }
        } catch (final JSONException e) {
          e.printStackTrace();
          callback.onCallback(false, String.valueOf("102199"),
              "get accessToken fail", null, null, null, null, null, null);
        }

      }
    };

    // The same rnd value is signed and also sent as the rnd parameter. The signed string joins a
    // fixed prefix, clientId, errorType, rnd and a fixed suffix; for clientId "c1", errorType "0"
    // and rnd 1000, the middle part is "c101000".
    long rnd = System.currentTimeMillis();
    String signStr = "2.088885" + clientId + errorType + rnd + "12345678";
    String code = Signer.sign(signStr);
    this.authUrl = UrlConfig.BASE_URL + "func=UAOpenOAuthLogin&ver=2.0&sourceid=8888&appid=5"
        + "&clientid=" + clientId + "&errortype=" + errorType + "&rnd=" + rnd + "&code=" + code;
  }

  public static AuthDialog getAuthDialog(Context context, String clientId, String appKey,
      String redirectUrl, String errorType, AuthCallback callback) {
    // Only checks the static field for null, so the first caller's arguments decide the dialog's
    // settings.
    if (instance == null) {
      instance = new AuthDialog(context, clientId, appKey, redirectUrl, errorType, callback);
    }
    return instance;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    this.getWindow().setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL, 0);
    container = new RelativeLayout(context);
    container.setBackgroundColor(Color.TRANSPARENT);
    addContentView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));
    progressDialog = new ProgressDialog(context);
    progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    progressDialog.setMessage("正在加载...");
    progressDialog.setCanceledOnTouchOutside(false);
    // Every key event the progress dialog receives calls onBackPressed, which reports 102121.
    // Returning false lets the progress dialog still handle the key itself.
    progressDialog.setOnKeyListener(new OnKeyListener() {
      @Override
      public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        onBackPressed();
        return false;
      }
    });
    this.initWebView();
  }

  @SuppressWarnings("deprecation")
  @SuppressLint("SetJavaScriptEnabled")
  private void initWebView() {
    LogUtils.debug(TAG, "initWebView :" + instance.toString());
    // 设置webview
    webView = new WebView(context);
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    container.addView(webView, params);
    container.setGravity(Gravity.CENTER);
    webView.setVerticalScrollBarEnabled(false);
    webView.setHorizontalScrollBarEnabled(false);
    webView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));
    webView.setWebViewClient(new AuthWebViewClient());
    webView.setWebChromeClient(new WebChromeClient());
    WebSettings webSettings = webView.getSettings();
    webSettings.setUseWideViewPort(true);
    webSettings.setSupportZoom(true);
    // Used for OAuth
    webSettings.setJavaScriptEnabled(true);
    webSettings.setSavePassword(false);
    webSettings.setCacheMode(WebSettings.LOAD_DEFAULT); // 默认缓存模式
    webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
    webSettings.setDatabaseEnabled(true);
    // Passing 0 as the mode opens the app-private "databases" directory for WebView storage.
    webSettings.setDatabasePath(context.getApplicationContext().getDir("databases", 0).getPath());
    webSettings.setDomStorageEnabled(true);
    // 加载授权页面
    webView.loadUrl(authUrl);
    // The timeout acts only while progressDialog is showing, that is, while a page has started but
    // not finished. If it is not showing after 30 s, nothing is reported.
    timeoutRunnable = new Runnable() {
      public void run() {
        if (progressDialog.isShowing()) {
          onTimeout();
        }
      }
    };
    handler.postDelayed(timeoutRunnable, 30 * 1000);
  }

  @Override
  public void onBackPressed() {
    if (progressDialog.isShowing()) {
      // Does not call super. The dialog closes through tokenCallback, which calls dismiss.
      progressDialog.dismiss();
    }
    if (webView != null) {
      try {
        webView.stopLoading();
        webView.destroy();
      } catch (Exception e) {
      }
    }
    this.tokenCallback.onGetTokenComplete(ResultBuilder.build("102121", "", "",
        "", "auth_code", ""));
  }

  private void onTimeout() {
    if (progressDialog.isShowing()) {
      progressDialog.dismiss();
    }
    if (webView != null) {
      try {
        webView.stopLoading();
        webView.destroy();
      } catch (Exception e) {
      }
    }
    // The callback turns 102101 into a failure; AuthActivity treats the same code as a finished
    // login.
    this.tokenCallback.onGetTokenComplete(ResultBuilder.build("102101",
        "", "", "", "auth_code", ""));
  }

  /**
   * 处理回调地址
   * 
   * @param url
   */
  private void handleRedirect(String url) {
    // A fresh AuthResult starts with a null authCode and empty account and passId, so values from
    // an earlier redirect are never reused.
    authResult = new AuthResult();
    parseRedirectParams(url, authResult);
    String authCode = this.authResult.authCode;
    if (authCode != null) {
      // The exchange uses the static redirectUrl, which the most recent constructor call set.
      // Success and failure both end in tokenCallback, and a failure carries no token fields.
      HttpHelper.requestAccessToken(context, authCode, this.clientId, this.appKey, AuthDialog.redirectUrl,
          new AuthCallback() {
            @Override
            public void onCallback(boolean isSuccess, String resultCode, String resultDesc,
                String uniqueid, String accessToken, String expiresIn, String account,
                String passId, String other) {
              if (isSuccess) {
                // 正常返回
                tokenCallback.onGetTokenComplete(ResultBuilder.build(resultCode, accessToken, uniqueid,
                    expiresIn, resultDesc, passId));
              } else {
                // 返回出现错误
                tokenCallback.onGetTokenComplete(ResultBuilder.build(resultCode, "", "", "", resultDesc,
                    ""));
              }
            }
          });
    } else {
      // Reached when no query pair contains "authCode".
      this.tokenCallback.onGetTokenComplete(ResultBuilder.build("102199",
          "", "", "", "auth_code", ""));
    }
  }

  /**
   * 重写dismiss，清除cookie并释放单例
   */
  public void dismiss() {
    // CookieManager is process-wide, so this clears every WebView cookie in the app, not only this
    // dialog's.
    CookieManager.getInstance().removeAllCookie();
    instance = null;
    super.dismiss();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  public void onDetachedFromWindow() {
    instance = null;
    super.onDetachedFromWindow();
  }

  /**
   * 分析回调参数。
   * 
   * @param url
   *          特定格式的url
   * @param result
   *          保存分析结果数据
   */
  private void parseRedirectParams(String url, AuthResult result) {
    // Keeps the text between the first and second "?". A URL with no "?" throws
    // ArrayIndexOutOfBoundsException here.
    String paramsStr = url.split("\\?")[1];
    String[] paramsArr = paramsStr.split("&");
    for (String s : paramsArr) {
      // Pairs are matched by substring in this order, and a later match overwrites an earlier one.
      // For example, "authCode=a%2Bb&account=138" gives authCode "a+b" and account "138". A
      // matching pair without "=" throws here.
      if (s.contains("authCode")) {
        result.authCode = URLDecoder.decode(s.split("=", -1)[1]);
      } else
        if (s.contains("account")) {
          result.account = URLDecoder.decode(s.split("=", -1)[1]);
        } else
          if (s.contains("passId")) {
            result.passId = URLDecoder.decode(s.split("=", -1)[1]);
          }
    }
  }

  private class AuthWebViewClient extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      Log.d(TAG, "OverrideUrlLoading url" + url);
      boolean ret = false;
      // Prefix match against the static redirectUrl. Returning true keeps the WebView from loading
      // the redirect page itself.
      if (url.startsWith(AuthDialog.redirectUrl)) {
        ret = true;
        handleRedirect(url);
        view.stopLoading();
      } else {
        ret = super.shouldOverrideUrlLoading(view, url);
      }
      return ret;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      Log.d(TAG, "onPageStarted url" + url);
      if (url.startsWith(AuthDialog.redirectUrl)) {
        // Also handles redirects that start loading without passing through
        // shouldOverrideUrlLoading. Any other page shows the progress dialog, which the 30-second
        // timeout check depends on.
        handleRedirect(url);
        view.stopLoading();
      } else {
        progressDialog.show();
      }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      Log.d(TAG, "onPageFinished url:" + url);
      if (progressDialog.isShowing()) {
        progressDialog.dismiss();
      }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      super.onReceivedError(view, errorCode, description, failingUrl);
      Log.e(TAG, "onReceivedError errorCode:" + errorCode);
      // Every error reported here sends 102101, which dismisses the whole dialog.
      tokenCallback.onGetTokenComplete(ResultBuilder.build("102101", "",
          "", "", "auth_code", ""));
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
      // Cancelling stops the load on a certificate error. No result is reported from here.
      handler.cancel();
    }

    public void onLoadResource(WebView view, String url) {
      super.onLoadResource(view, url);
      Log.e(TAG, "onLoadResource:" + url);
    }
  }
}
