/*
 * Supplies the channel and version from the build config, the network type, and the device's base
 * request parameters joined into a query string. Device information is set up once through init,
 * and getUrlParam calls init itself, so callers need not call it first.
 */
package com.torbedor.iReader.app;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import app.build.BuildConfig;

/**
 * 渠道、版本与网络类型，以及随每个请求发送的设备参数。
 */
public class Device {

    /** 渠道号 (p2) */
    public static final String CUSTOMER_ID = BuildConfig.CUSTOMER_ID;
    /** 版本号 (p3) */
    public static final String APP_UPDATE_VERSION = BuildConfig.APP_VERSION;

    /**
     * Read and set only inside the synchronized init, so concurrent first calls set up device info
     * once.
     */
    private static boolean mInited;

    public static synchronized void init() {
        if (mInited) {
            return;
        }
        DeviceInfor.init(APP.getAppContext());
        mInited = true;
    }

    public static String getP2() {
        return CUSTOMER_ID;
    }

    public static String getP3() {
        return APP_UPDATE_VERSION;
    }

    public static String getApkPackage() {
        return APP.getPackageName();
    }

    /** -1 无网络，3 wifi，1 移动网络，0 经代理的移动网络 */
    public static int getNetType() {
        return getNetType(APP.getAppContext());
    }

    public static int getNetType(Context context) {
        return DeviceInfor.getNetType(context);
    }

    /** The device's request parameters, e.g. "p2=128011&p3=17100554&p5=720*1280&...". */
    public static String getUrlParam() {
        init();
        StringBuilder sb = new StringBuilder();
        // Pairs appear in the iteration order of the returned map.
        for (Map.Entry<String, String> entry : DeviceInfor.getBaseParams(APP.getAppContext()).entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            // Keys are written as they are; only values are URL-encoded, and a null value becomes
            // an empty one.
            sb.append(entry.getKey()).append('=').append(encode(entry.getValue()));
        }
        return sb.toString();
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }
}
