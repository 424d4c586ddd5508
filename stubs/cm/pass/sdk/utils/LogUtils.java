// Part of the operator sign-in SDK's stand-in: its log, written to the Android log.
package cm.pass.sdk.utils;

import android.util.Log;

public class LogUtils {

    public static void log(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }
}
