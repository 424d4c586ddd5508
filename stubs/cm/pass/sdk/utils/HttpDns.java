// Part of the operator sign-in SDK's stand-in: the operator issues no client id here, so it is empty.
package cm.pass.sdk.utils;

import android.content.Context;

public class HttpDns {

    private static final HttpDns INSTANCE = new HttpDns();

    public static HttpDns getInstance(Context context) {
        return INSTANCE;
    }

    public String getClientId() {
        return "";
    }
}
