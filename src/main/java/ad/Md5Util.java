package ad;

import java.security.MessageDigest;

/**
 * MD5 of the ad module: names of cached ad files and hashed device ids.
 */
public class Md5Util {

    public static String getMD5(String text) {
        if (text == null) {
            return "";
        }
        try {
            return getMD5(text.getBytes("UTF-8"));
        } catch (Exception e) {
            return "";
        }
    }

    /** Lower-case hex of the bytes' MD5 */
    public static String getMD5(byte[] data) {
        if (data == null) {
            return "";
        }
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
