// Part of the operator sign-in SDK's stand-in: it saves no token, so there is nothing to decrypt.
package cm.pass.sdk.utils;

import android.content.Context;

public class AuthEncryptUtil {

    private static final AuthEncryptUtil INSTANCE = new AuthEncryptUtil();

    public static AuthEncryptUtil getInstance(Context context) {
        return INSTANCE;
    }

    public String doDesrypt(String encrypted) {
        return null;
    }
}
