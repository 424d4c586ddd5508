package io.util;

import com.torbedor.iReader.tools.MD5;

/**
 * Names of cached video files: the MD5 of the video's URL, so that each URL has its own files.
 */
public class CacheKeys {

    public static String getMD5(String url) {
        return MD5.getMD5(url == null ? "" : url);
    }
}
