/*
 * Static short-named wrappers that pass info and error messages to android.util.Log.
 */
package io.util;

import android.util.Log;

public class Logger {

    public static void I(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void E(String tag, String msg) {
        Log.e(tag, msg);
    }
}
