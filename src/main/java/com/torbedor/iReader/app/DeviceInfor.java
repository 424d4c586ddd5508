/*
 * Reads facts about the device and its network on demand, mostly through the application context
 * that APP supplies, and keeps a few of them in static fields. init sorts the screen into phone or
 * pad by its configured size class and resolves the device id, which getIMEI then caches for the
 * rest of the process. Network queries go through activeNetwork, which counts only a connected
 * network, and getNetTypeImmediately records each answer so getLastNetType can reuse it.
 * getBaseParams bundles screen size, device id, model and network type into the map that report
 * requests start from.
 */
package com.torbedor.iReader.app;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.util.ArrayMap;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.util.UUID;

/**
 * 设备信息：型号、屏幕、设备标识、SIM 运营商与网络类型。
 */
public class DeviceInfor {

    public enum ScreenType {
        PHONE, PAD
    }

    /**
     * Read from Build when the class loads; public and non-final, so any code may overwrite them.
     */
    public static String mModelNumber = Build.MODEL;
    public static String mBrand = Build.BRAND;
    /**
     * Stays PHONE until init runs.
     */
    public static ScreenType mScreenType = ScreenType.PHONE;

    private static final String PREFS_NAME = "device_infor";
    private static final String KEY_DEVICE_ID = "device_id";
    /**
     * Filled by the first getIMEI call and only read or written inside that synchronized method.
     */
    private static String mDeviceId;

    static void init(Context context) {
        // The mask keeps only the size-class bits, so LARGE and XLARGE both give PAD, while SMALL,
        // NORMAL and UNDEFINED give PHONE.
        int layout = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        mScreenType = layout >= Configuration.SCREENLAYOUT_SIZE_LARGE ? ScreenType.PAD : ScreenType.PHONE;
        // Resolves and caches the id at start, so later callers skip the settings and preferences
        // lookups; the returned value is not needed here.
        getIMEI();
    }

    private static DisplayMetrics metrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    public static int DisplayWidth() {
        return DisplayWidth(APP.getAppContext());
    }

    public static int DisplayWidth(Context context) {
        return metrics(context).widthPixels;
    }

    public static int DisplayHeight() {
        return DisplayHeight(APP.getAppContext());
    }

    public static int DisplayHeight(Context context) {
        return metrics(context).heightPixels;
    }

    /** 屏幕规格，如 "720*1280" */
    public static String getLCDType() {
        int w = DisplayWidth();
        int h = DisplayHeight();
        // Width and height swap with orientation, so min and max give the same text either way:
        // 1280 wide by 720 high still gives "720*1280".
        return Math.min(w, h) + "*" + Math.max(w, h);
    }

    public static String getApkPackageName() {
        return APP.getPackageName();
    }

    /**
     * The device's id: the system's Android id, or else one made once and kept in the app's
     * preferences, so that it stays the same across starts.
     */
    public static synchronized String getIMEI() {
        // Once cached, the id never changes for the life of the process.
        if (mDeviceId != null) {
            return mDeviceId;
        }
        Context context = APP.getAppContext();
        String id = null;
        try {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Throwable e) {
            id = null;
        }
        // An empty id counts as missing too.
        if (id == null || id.length() == 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, APP.getPreferenceMode());
            id = prefs.getString(KEY_DEVICE_ID, null);
            if (id == null) {
                // A random UUID's 36 characters lose their four dashes, leaving 32 hex digits.
                id = UUID.randomUUID().toString().replace("-", "");
                // apply writes in the background; the cached field below keeps this process
                // consistent even before the write lands.
                prefs.edit().putString(KEY_DEVICE_ID, id).apply();
            }
        }
        // The method is synchronized, so two threads racing here cannot each make a different
        // UUID.
        mDeviceId = id;
        return mDeviceId;
    }

    /** The phone's own id where the system still gives it, else {@link #getIMEI()}. */
    public static String getOriginIMEI() {
        try {
            TelephonyManager tm = (TelephonyManager) APP.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
            // Reading the telephony id can be refused without permission; the catch below turns
            // that into the fallback.
            String id = tm == null ? null : tm.getDeviceId();
            if (id != null && id.length() > 0) {
                return id;
            }
        } catch (Throwable e) {
            // no permission
        }
        return getIMEI();
    }

    public static String getDeviceId() {
        // Same value as getIMEI, not the telephony id; getOriginIMEI is the one that asks
        // telephony first.
        return getIMEI();
    }

    public static String getLocalMacAddress() {
        try {
            WifiManager wifi = (WifiManager) APP.getAppContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
            String mac = info == null ? null : info.getMacAddress();
            // Any failure or missing info gives an empty string, never null.
            return mac == null ? "" : mac;
        } catch (Throwable e) {
            return "";
        }
    }

    /** SIM 运营商：0 移动，1 联通，3 电信，未知为空串 */
    public static String getSimType() {
        String op;
        try {
            TelephonyManager tm = (TelephonyManager) APP.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
            // Operator code as the SIM reports it; a missing SIM or service, or any failure, ends
            // as an empty result.
            op = tm == null ? null : tm.getSimOperator();
        } catch (Throwable e) {
            op = null;
        }
        if (op == null) {
            return "";
        }
        // Exact string matches only, so "46001" gives "1" and any code not listed gives ""; "2" is
        // never returned.
        if (op.equals("46000") || op.equals("46002") || op.equals("46004") || op.equals("46007")) {
            return "0";
        }
        if (op.equals("46001") || op.equals("46006") || op.equals("46009")) {
            return "1";
        }
        if (op.equals("46003") || op.equals("46005") || op.equals("46011")) {
            return "3";
        }
        return "";
    }

    /**
     * -2 means never queried, kept apart from -1, which means no network.
     */
    private static int mLastNetType = -2;

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // A network that exists but is not connected counts as none.
        return info != null && info.isConnected() ? info : null;
    }

    /** -1 无网络，3 wifi，1 移动网络，0 经代理的移动网络 */
    public static int getNetTypeImmediately(Context context) {
        int type;
        // A null context gives -1 instead of throwing.
        NetworkInfo info = context == null ? null : activeNetwork(context);
        if (info == null) {
            type = -1;
        } else if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            // Every non-mobile type, not only wifi, reports 3.
            type = 3;
        } else {
            String proxy = Proxy.getDefaultHost();
            // A mobile network with a default proxy host set reports 0; with no or an empty host,
            // 1.
            type = proxy != null && proxy.length() > 0 ? 0 : 1;
        }
        // Stored even when the answer is -1, so the next getLastNetType sees no network.
        mLastNetType = type;
        return type;
    }

    public static int getNetType(Context context) {
        return getNetTypeImmediately(context);
    }

    /** The type seen by the last query, or a new query when there was none. */
    public static int getLastNetType(Context context) {
        // Only the first call queries; afterwards the stored value is returned even if the network
        // has changed, until getNetType or getNetTypeImmediately runs again.
        return mLastNetType == -2 ? getNetTypeImmediately(context) : mLastNetType;
    }

    /** The network's name with its access point, e.g. "WIFI" or "MOBILE_cmnet". */
    public static String getNetAndApnType(Context context) {
        // Unlike getNetTypeImmediately, a null context is not checked here.
        NetworkInfo info = activeNetwork(context);
        if (info == null) {
            return "NONE";
        }
        String extra = info.getExtraInfo();
        // Extra info is joined only for mobile networks; a wifi network gives just its type name
        // even when extra info is present.
        return extra == null || extra.length() == 0 || info.getType() != ConnectivityManager.TYPE_MOBILE
                ? info.getTypeName() : info.getTypeName() + "_" + extra;
    }

    /** -1 不可用，1 wifi，2 2G，3 3G，4 4G */
    public static int parserNetType() {
        NetworkInfo info = activeNetwork(APP.getAppContext());
        if (info == null) {
            return -1;
        }
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            // Codes differ from getNetTypeImmediately: here any non-mobile network is 1, not 3.
            return 1;
        }
        // The subtypes listed are 2 and LTE is 4; every other subtype, including ones added to
        // later Android releases or unknown ones, falls to 3.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return 2;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return 4;
            default:
                return 3;
        }
    }

    /** The device's common report parameters; callers add the user's. */
    public static ArrayMap<String, String> getBaseParams(Context context) {
        ArrayMap<String, String> params = new ArrayMap<String, String>();
        params.put("p2", Device.CUSTOMER_ID);
        params.put("p3", Device.APP_UPDATE_VERSION);
        params.put("p5", getLCDType());
        params.put("p7", getIMEI());
        params.put("p16", mModelNumber);
        // Uses getNetType's codes (-1, 0, 1, 3) and also updates the value getLastNetType returns.
        params.put("p21", String.valueOf(getNetType(context)));
        return params;
    }

    public static int getNavigationBarHeight(Context context) {
        Resources res = context.getResources();
        // getIdentifier returns 0 when the resource is absent, which gives a height of 0.
        int id = res.getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    public static boolean isLowMemory(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        // getMemoryClass is in megabytes, so a heap limit of 64 MB or less counts as low even when
        // the system is not short of memory.
        return info.lowMemory || am.getMemoryClass() <= 64;
    }

    public static boolean hasNavigationBar(Context context) {
        Resources res = context.getResources();
        int id = res.getIdentifier("config_showNavigationBar", "bool", "android");
        // Without the resource, or with it set false, there is no navigation bar.
        return id > 0 && res.getBoolean(id);
    }

    /** Immersive mode hides the navigation bar, so it needs one and Android 4.4 or later. */
    public static boolean isCanImmersive(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && hasNavigationBar(context);
    }
}
