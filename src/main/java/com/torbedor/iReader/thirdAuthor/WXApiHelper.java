package com.torbedor.iReader.thirdAuthor;

import android.content.Context;

import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * The app's handle on the WeChat open API, under the app id that ThirdAuthorManager holds for
 * "weixin".
 */
public class WXApiHelper {

    private static String appId(Context context) {
        return ThirdAuthorManager.platformKey(context, "weixin");
    }

    public static IWXAPI createIWXAPI(Context context) {
        return WXAPIFactory.createWXAPI(context, appId(context), true);
    }

    /** Creates the API and registers the app with WeChat, which WeChat needs before any request. */
    public static IWXAPI registerWx(Context context) {
        IWXAPI api = createIWXAPI(context);
        api.registerApp(appId(context));
        return api;
    }

    public static boolean isWXAppInstalled(Context context, IWXAPI api) {
        return api.isWXAppInstalled();
    }

    /** WeChat is new enough for the open API at all. */
    public static boolean isWXSupportAPI(Context context, IWXAPI api) {
        return api.getWXAppSupportAPI() > 0;
    }

    /** WeChat is new enough to share to the moments timeline. */
    public static boolean isWXSupportAPITimeLine(Context context, IWXAPI api) {
        return api.getWXAppSupportAPI() >= Build.TIMELINE_SUPPORTED_SDK_INT;
    }
}
