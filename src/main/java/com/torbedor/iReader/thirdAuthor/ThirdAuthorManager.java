package com.torbedor.iReader.thirdAuthor;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

/**
 * Third-party platforms ("weixin", "qq", "weibo", "youdao"...): the app's keys for them and the
 * tokens their authorizations gave, kept per platform.
 *
 * The keys are settings, read from the system properties ireader.key.PLATFORM,
 * ireader.secret.PLATFORM and ireader.redirect.PLATFORM. Only WeChat's authorization can be
 * asked for here (through its open API); the other platforms' sign-in SDKs are not part of this
 * build, so asking them fails at once.
 */
public class ThirdAuthorManager {

    private static final String PREFS = "third_author";
    private static final String KEY_TOKEN = "token_";
    private static final String KEY_UID = "uid_";
    private static final String KEY_EXPIRES = "expires_";
    private static final String WEIXIN = "weixin";

    /** The WeChat authorization waiting for its answer in WXEntryActivity. */
    private static IAuthorCallback pendingWeixin;
    private static Context pendingContext;

    public static String platformKey(Context context, String platform) {
        return setting("ireader.key.", platform);
    }

    public static String getClientID(Context context, String platform) {
        return platformKey(context, platform);
    }

    public static String getClientSecret(Context context, String platform) {
        return setting("ireader.secret.", platform);
    }

    public static String getClientRedirect(Context context, String platform) {
        return setting("ireader.redirect.", platform);
    }

    private static String setting(String prefix, String platform) {
        String value = System.getProperty(prefix + platform);
        return value == null ? "" : value;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static String getToken(Context context, String platform) {
        return prefs(context).getString(KEY_TOKEN + platform, "");
    }

    /** A token is kept for the platform and has not expired. */
    public static boolean isSessionValid(Context context, String platform) {
        SharedPreferences sp = prefs(context);
        if (TextUtils.isEmpty(sp.getString(KEY_TOKEN + platform, ""))) {
            return false;
        }
        long expires = sp.getLong(KEY_EXPIRES + platform, 0);
        return expires == 0 || System.currentTimeMillis() < expires;
    }

    public static void clear(Context context, String platform) {
        prefs(context).edit().remove(KEY_TOKEN + platform).remove(KEY_UID + platform)
                .remove(KEY_EXPIRES + platform).apply();
    }

    private static void save(Context context, String platform, AuthToken token) {
        long expires = token.mExpiresIn > 0 ? System.currentTimeMillis() + token.mExpiresIn * 1000 : 0;
        prefs(context).edit().putString(KEY_TOKEN + platform, token.mAccessToken)
                .putString(KEY_UID + platform, token.mUid).putLong(KEY_EXPIRES + platform, expires).apply();
    }

    /** Asks the platform to authorize the app; the callback is told how it ended. */
    public static void thirdAuthor(Context context, String platform, IAuthorCallback callback) {
        if (WEIXIN.equals(platform)) {
            com.tencent.mm.opensdk.openapi.IWXAPI api = WXApiHelper.registerWx(context);
            if (!api.isWXAppInstalled()) {
                callback.onAuthorCallback(platform, 0, null, "weixin is not installed");
                return;
            }
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = String.valueOf(System.currentTimeMillis());
            pendingWeixin = callback;
            pendingContext = context.getApplicationContext();
            if (!api.sendReq(req)) {
                pendingWeixin = null;
                callback.onAuthorCallback(platform, 0, null, "weixin request failed");
            }
            return;
        }
        callback.onAuthorCallback(platform, 0, null, platform + " sign-in is not available");
    }

    /**
     * Hands WeChat's answer to a waiting authorization. Returns false when the answer is not an
     * authorization's (a share's), which the caller then handles.
     */
    public static boolean weixinResultCallBack(BaseResp resp) {
        if (!(resp instanceof SendAuth.Resp)) {
            return false;
        }
        IAuthorCallback callback = pendingWeixin;
        Context context = pendingContext;
        pendingWeixin = null;
        pendingContext = null;
        if (callback == null) {
            return true;
        }
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            AuthToken token = new AuthToken();
            token.mUid = resp.openId;
            token.mAccessToken = ((SendAuth.Resp) resp).code;
            save(context, WEIXIN, token);
            callback.onAuthorCallback(WEIXIN, 1, token, "");
        } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            callback.onAuthorCallback(WEIXIN, 2, null, resp.errStr);
        } else {
            callback.onAuthorCallback(WEIXIN, 0, null, resp.errStr);
        }
        return true;
    }
}
