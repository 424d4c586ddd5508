package com.torbedor.iReader.Platform.Collection.behavior.repair;

import android.content.Context;

import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.tools.MD5;

import java.util.Map;
import java.util.TreeMap;

/**
 * The app's identity in uploaded logs (package name, device id) and the MD5 sign of the log
 * agent's parameters.
 */
public class PackageUtils {

    public static String getPackageName(Context context) {
        return context == null ? "" : context.getPackageName();
    }

    public static String getDeviceId(Context context) {
        return DeviceInfor.getDeviceId();
    }

    /**
     * The MD5 of the parameters sorted by name as "k1=v1&k2=v2...", salted with the value of the
     * parameter saltKey (the log topic), so that the sign holds for that topic only.
     */
    public static String doSign(Map<String, String> params, String saltKey) {
        TreeMap<String, String> sorted = new TreeMap<String, String>(params);
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : sorted.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(e.getKey()).append('=').append(e.getValue() == null ? "" : e.getValue());
        }
        String salt = params.get(saltKey);
        sb.append(salt == null ? "" : salt);
        return MD5.getMD5(sb.toString());
    }
}
