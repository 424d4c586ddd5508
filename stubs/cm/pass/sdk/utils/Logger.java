// Part of the operator sign-in SDK's stand-in: the network state it asks about.
package cm.pass.sdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Logger {

    /** The active network's ConnectivityManager type, or -1 with none. */
    public static int getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() ? info.getType() : -1;
    }

    /** No operator network to bring up beforehand: the stand-in signs in nobody. */
    public static boolean needsWarmUp(Context context) {
        return false;
    }
}
