/*
 * Shares a request to Weibo by composing a status of at most 140 characters and handing it, with
 * an optional image, to WeiboShareActivity. onShare first requires the Weibo client, then picks
 * the link for the request type. It either goes straight to shareText or POSTs the link to the
 * short-URL API, and httpListener later calls shareText with the short link. The activity's
 * outcome comes back through handlerCallback, and author() with bundCallback resumes editing or
 * sharing once the session is valid.
 */
package com.torbedor.iReader.Platform.Share;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.account.AccountBindCallback;
import com.torbedor.iReader.account.BindAccountTask;
import com.torbedor.iReader.account.IAccountChangeCallback;
import com.torbedor.iReader.account.OAuthBundler;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.thirdAuthor.ThirdAuthorManager;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.net.CachedHttpClient;
import com.torbedor.net.HttpChannelListener;
import com.torbedor.net.HttpConstants;
import com.torbedor.net.HttpResult;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微博分享 <br/>
 */
public class WeiboShareHandler extends BaseShare {

    public static final String PARAMS_STATUS = "status";

    public static final String PARAMS_PIC = "pic";

    private static final int MAX_WEIBO_LENGTH = 140;

    private static final String SHORTEN_URL_API = "https://api.weibo.com/2/short_url/shorten.json";

    private static final String ACCESS_TOKEN_KEY = "access_token"; // 授权key

    private static final String URL_LONG_KEY = "url_long"; // 长链key

    /**
     * Link for the current share: onShare sets it, httpListener replaces it with the short form,
     * and shareText reads it.
     */
    private String shareUrl;

    private HttpChannelListener httpListener = new HttpChannelListener() {
        // Kept across events of this listener. Once an auth error sets it, later network errors
        // from the same handler no longer call onFail.
        boolean tokenInvalid = false;

        @Override public void onHttpEvent(int what, Object obj) {

            switch (what) {
                case HttpConstants.EVENT_ON_FINISH_STRING:
                    String result = (String) obj;
                    // A response whose first entry is not marked successful, or that does not
                    // parse, gives no short URL.
                    String shortURL = parseShortUrl(result);
                    if (!StringUtil.isEmptyNull(shortURL)) {
                        shareUrl = shortURL;
                        shareText();
                        return;
                    }
                    // 短链解析失败时按网络错误处理
                case HttpConstants.EVENT_ON_ERROR:
                    if (!tokenInvalid) {
                        String s = context == null ? APP.getString(R.string.tip_net_error) : context.getString(R.string.tip_net_error);
                        onFail(2, s);
                    }
                    break;
                // An error_code of 10006 in the error body clears the stored Weibo credentials and
                // suppresses the generic failure. Any other code is ignored here, so no onFail is
                // raised for it.
                case HttpConstants.EVENT_ON_HTTPS_ERR_STATUS:
                    try {
                        JSONObject json = new JSONObject(((HttpResult) obj).data);
                        int errorCode = json.optInt("error_code");
                        if (errorCode == 10006) {
                            tokenInvalid = true;
                            APP.showToast("授权信息丢失，请重新授权");
                            ThirdAuthorManager.clear(context, "weibo");

                        }

                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }

        }
    };

    public WeiboShareHandler(Context context, MessageReq req) {
        super(context, req);
    }

    @Override public boolean isSessionValid() {
        return ThirdAuthorManager.isSessionValid(context, "weibo");
    }

    @Override public void onShare() {
        if (!isWeiboInstalled(context)) {
            onFail(2, APP.getString(R.string.tip_no_weibo));
            return;
        }

        // Only book requests fall back to the default share URL. Link, note and image requests
        // with no link skip shortening and share text only.
        if (request instanceof MessageReqBook) {
            MessageReqBook book = (MessageReqBook) request;
            shareUrl = book.mLinkURL;

            if (StringUtil.isEmptyNull(shareUrl)) {
                shareUrl = ShareUtil.getDefaultShareURL(); // 默认分享地址
            }
        } else if (request instanceof MessageReqLink) {
            MessageReqLink link = (MessageReqLink) request;
            shareUrl = link.mLinkURL;
        } else if (request instanceof MessageReqNote) {
            MessageReqNote note = (MessageReqNote) request;
            shareUrl = note.mBookUrl;
        } else if (request instanceof MessageReqImage) {
            MessageReqImage image = (MessageReqImage) request;
            shareUrl = image.mLinkURL;
        }

        // An empty link skips the network call entirely.
        if (StringUtil.isEmptyNull(shareUrl)) {
            shareText();
        } else {
            shortenUrl(shareUrl);
        }
    }

    /**
     * Sends the stored Weibo token and the long URL as form parameters; the reply arrives later in
     * httpListener.
     */
    private void shortenUrl(String url) {
        // 使用API转成短链
        String[] urlLongArr = new String[1];
        urlLongArr[0] = url;

        LinkedHashMap<String, String> postParams = new LinkedHashMap<String, String>();
        String stoken = ThirdAuthorManager.getToken(context, "weibo");
        postParams.put(ACCESS_TOKEN_KEY, stoken);
        postParams.put(URL_LONG_KEY, urlLongArr[0]);

        CachedHttpClient httpClient = new CachedHttpClient(httpListener);
        httpClient.onPost(SHORTEN_URL_API, postParams);
    }

    /**
     * The token is read through the handler's context field rather than the context argument.
     */
    private LinkedHashMap<String, String> buildPostParams(Context context, String status) {
        LinkedHashMap<String, String> postParams = new LinkedHashMap<String, String>();

        String stoken = ThirdAuthorManager.getToken(this.context, "weibo");
        postParams.put(ACCESS_TOKEN_KEY, stoken);
        postParams.put(PARAMS_STATUS, status);
        return postParams;
    }

    /**
     * Maps a send response to the codes handlerCallback uses. No error_code gives 0, error_code
     * "20019" gives 1, and any other code or unparsable text stays 2.
     */
    private int parseSendResult(String result) {
        int status = 2;
        try {
            JSONObject json = new JSONObject(result);
            if (json.has("error_code")) {
                if (json.getString("error_code").equals("20019")) {
                    status = 1;
                }
            } else {
                status = 0;
            }
        } catch (Exception e) {
        }

        return status;

    }

    // 截取微博内容到140字符
    private String truncateText(String content, int removeLength) {
        int length = content.length();
        StringBuilder sb = new StringBuilder();
        // The limit leaves room for the removeLength characters appended later. For example, 200
        // characters with removeLength 25 give a limit of 115, so 112 characters plus "..." are
        // kept.
        int tmpl = MAX_WEIBO_LENGTH - removeLength;

        if (length > tmpl) {
            int len = tmpl - 3;
            sb.append(content.substring(0, len));
            sb.append("...");
        } else {
            sb.append(content);
        }

        return sb.toString();
    }

    // 解析短链接
    private String parseShortUrl(String data) {
        // Reads only the first entry of urls. It returns url_short when that entry's result is
        // "true", null when it is not, and an empty string when the JSON lacks the expected
        // fields.
        String mShortUrl = null;
        try {
            JSONObject jObject = new JSONObject(data);
            JSONArray data_array = jObject.getJSONArray("urls");
            JSONObject jObject1 = data_array.getJSONObject(0);
            if ("true".equals(jObject1.getString("result"))) {
                mShortUrl = jObject1.getString("url_short");
            }

        } catch (JSONException e) {
            e.printStackTrace();
            mShortUrl = "";
        }

        return mShortUrl;
    }

    @Override public void author() {

        // The client is checked before binding too, so no OAuth flow starts without it.
        if (!isWeiboInstalled(context)) {
            onFail(2, APP.getString(R.string.tip_no_weibo));
            return;
        }

        BindAccountTask bundler = new BindAccountTask();
        bundler.setBundingCallback(bundCallback);
        bundler.setAccountChangeCallback(accountChangeCallback);
        OAuthBundler callbackBundler = new OAuthBundler(bundler);
        callbackBundler.tryAuthorBundler(context, "weibo");

    }

    private IAccountChangeCallback accountChangeCallback = new IAccountChangeCallback() {

        @Override public boolean onBeforeAccountChange(String oldUserName, String newUserName) {
            // Permits the bind unless a different user would replace an already signed-in one.
            return StringUtil.isEmpty(oldUserName) || (!StringUtil.isEmpty(oldUserName) && oldUserName.equals(newUserName));
        }

        @Override public boolean onAfterAccountChange(String oldUserName, String newUserName) {
            return true;
        }
    };

    private AccountBindCallback bundCallback = new AccountBindCallback() {

        @Override public void onBundStart() {
        }

        // Unlike the QQ handler, a bind reported successful while the session is still invalid
        // does nothing here.
        @Override public void onBundComplete(boolean success, int errno, String mErrorMsg) {
            if (!isSessionValid() && !success) {
                APP.showToast(R.string.authorize_failure);
            } else if (isSessionValid()) {
                if (!request.isHideEdit) {
                    onEdit();
                } else {
                    onShare();
                }
            }
        }

        @Override public void onBundCancel() {
        }
    };

    private void shareText() {
        shareUrl = (shareUrl == null) ? "" : shareUrl;
        boolean isUrl = !StringUtil.isEmptyNull(shareUrl);
        // The link length plus the fixed mention's length is reserved during truncation, so text,
        // mention and link together fit 140 characters.
        int removeLength = isUrl ? shareUrl.length() : 0;
        String URL_SHARE = "@示例应用 ";
        StringBuilder sb = new StringBuilder();
        String speaker = "";
        // The prefix is empty for the default web speaker, the request's speaker when one is set,
        // and otherwise the read_share_content string.
        if (ShareUtil.isDefaultWebSpeaker(request.mSpeaker)) {
            speaker = "";
        } else if (!StringUtil.isEmptyNull(request.mSpeaker)) {
            speaker = request.mSpeaker;
        } else {
            speaker = context.getString(R.string.read_share_content);
        }
        sb.append(speaker);
        if (request.mTitle.contains("正在听")) {
            sb.append(request.mTitle).append("，");
        }

        // Book-review titles with no content use the summary as the body.
        if (request.mTitle.contains("书评分享") && TextUtils.isEmpty(request.mContent)) {
            request.mContent = request.mSummary;
        }
        sb.append(request.mContent);
        // request.mContent is overwritten with the final status, so the request no longer holds
        // its original content afterwards.
        request.mContent = truncateText(sb.toString(), removeLength + URL_SHARE.length());// 截取微博内容
        request.mContent += URL_SHARE + shareUrl;

        String imageURL = "";
        // Only image requests attach a picture; other request types share text alone.
        if (request instanceof MessageReqImage) {
            MessageReqImage image = (MessageReqImage) request;
            imageURL = image.mImageURL;
        }

        openWeiboShare(request.mContent, imageURL);
    }

    private void openWeiboShare(String text, String imgPath) {
        Intent intent = new Intent();
        intent.setClass(context, WeiboShareActivity.class);
        // An empty text or image path leaves that extra out of the intent.
        if (!TextUtils.isEmpty(text)) {
            intent.putExtra(PARAMS_STATUS, text);
        }
        if (!TextUtils.isEmpty(imgPath)) {
            intent.putExtra(PARAMS_PIC, imgPath);
        }
        context.startActivity(intent);
    }

    public void handlerCallback(int responseCode) {
        // Codes other than 0 to 2 are ignored, leaving the share neither successful nor failed.
        switch (responseCode) {
            case 0: // 分享成功
                onSuccess();
                break;
            case 1: // 分享取消
                onFail(2,
                        context != null ? context.getString(R.string.user_cancel) : "已取消");
                break;
            case 2: // 分享失败
                onFail(2,
                        context != null ? context.getString(R.string.share_fail) : "分享失败");
                break;
            default:
                break;
        }
    }

    @Override protected void release() {
        super.release();
    }

    /**
     * Scans every installed package, lowercasing each name before comparing it with the Weibo
     * client package; any error while querying yields false.
     */
    public static boolean isWeiboInstalled(Context context) {
        boolean installed = false;
        try {
            PackageManager pm = context.getApplicationContext().getPackageManager();
            if (pm != null) {
                List<PackageInfo> installedPackages = pm.getInstalledPackages(0);
                for (PackageInfo info : installedPackages) {
                    String packageName = info.packageName.toLowerCase(Locale.ENGLISH);
                    if ("com.sina.weibo".equals(packageName)) {
                        installed = true;
                        break;
                    }
                }
            }
        } catch (Throwable e) {

        }
        return installed;
    }
}
