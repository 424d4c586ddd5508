// Stand-in for the reader's native layout engine (not rebuilt here): the signature of a request's parameters.
package com.torbedor.iReader.JNI.runtime;

import java.security.MessageDigest;

public class Security {

    /** SHA-1 of the UTF-8 text in lower-case hex, "" when it can't be made. */
    public static String hash(String text) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-1").digest((text == null ? "" : text).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
