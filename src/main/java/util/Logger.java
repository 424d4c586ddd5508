/*
 * Writes info and error lines to the Android log under one fixed tag; String.valueOf makes a null
 * message print as "null".
 */
package util;

import android.util.Log;

/**
 * Log of the push client, under one tag.
 */
public class Logger {

    private static final String TAG = "nocket";

    public static void i(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void e(Throwable tr) {
        Log.e(TAG, "", tr);
    }

    public static void e(String msg, Throwable tr) {
        Log.e(TAG, String.valueOf(msg), tr);
    }
}
