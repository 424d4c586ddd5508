// Stand-in for the network SDK's log: a message, the request's sequence number and key/value pairs, to the Android log.
package anet.channel.util;

import android.util.Log;

public class ALog {

    /** Levels as the SDK counts them: 0 verbose, 1 debug, 2 info, 3 warn, 4 error. */
    public static boolean isPrintLog(int level) {
        return Log.isLoggable("awcn", Log.VERBOSE + level);
    }

    public static void i(String tag, String msg, String seq, Object... keyValues) {
        Log.i(tag, format(msg, seq, keyValues));
    }

    public static void e(String tag, String msg, String seq, Object... keyValues) {
        Log.e(tag, format(msg, seq, keyValues));
    }

    private static String format(String msg, String seq, Object... keyValues) {
        StringBuilder sb = new StringBuilder();
        if (seq != null) {
            sb.append('[').append(seq).append("] ");
        }
        sb.append(msg);
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            sb.append(' ').append(keyValues[i]).append('=').append(keyValues[i + 1]);
        }
        return sb.toString();
    }
}
