package util;

import android.util.Base64;

/**
 * The text form of binary push data: Base64.
 */
public class EncodeUtil {

    public static byte[] decode(String data) {
        return Base64.decode(data, Base64.DEFAULT);
    }
}
