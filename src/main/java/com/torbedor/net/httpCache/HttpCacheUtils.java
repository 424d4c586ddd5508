/*
 * Helpers for lowercase-keyed response headers: detect gzip encoding, inflate a gzip body, take
 * the charset from content-type, and compute when an entry expires from Cache-Control or Expires.
 * Every lookup uses a lowercase key, so the header map must already be lowercased.
 */
package com.torbedor.net.httpCache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import okhttp3.internal.http.HttpDate;

final class HttpCacheUtils {

    private static final String DEFAULT_CHARSET = "UTF-8";

    private HttpCacheUtils() {
    }

    static boolean isGZip(Map<String, String> headers) {
        // Only a gzip value matches, with case ignored; a list such as "gzip, br" does not.
        return headers != null && "gzip".equalsIgnoreCase(headers.get("content-encoding"));
    }

    /**
     * 解压gzip数据, 失败时为空
     */
    static byte[] unGZip(byte[] data) {
        GZIPInputStream in = null;
        try {
            in = new GZIPInputStream(new ByteArrayInputStream(data));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * content-type中的charset, 没有时为UTF-8
     */
    static String parseCharset(Map<String, String> headers) {
        String contentType = headers == null ? null : headers.get("content-type");
        if (contentType != null) {
            // Example: "text/html; charset=GBK" splits into "text/html" and "charset=GBK", giving
            // GBK; a content-type without a charset gives UTF-8.
            for (String param : contentType.split(";")) {
                String[] pair = param.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equalsIgnoreCase("charset")) {
                    return pair[1].trim();
                }
            }
        }
        return DEFAULT_CHARSET;
    }

    /**
     * 按max-age, 否则按Expires计算过期时刻; no-cache/no-store或都没有时立即过期
     */
    static long parseExpiresTime(Map<String, String> headers) {
        long now = System.currentTimeMillis();
        // headers must be non-null here; CacheEntry.parse always passes a map.
        String cacheControl = headers.get("cache-control");
        if (cacheControl != null) {
            // Directives are taken in order, and the first no-cache, no-store or max-age decides.
            // Example: "public, max-age=60" gives now plus 60000 ms, while "max-age=abc" gives now
            // and expires at once.
            for (String directive : cacheControl.split(",")) {
                directive = directive.trim().toLowerCase();
                if (directive.equals("no-cache") || directive.equals("no-store")) {
                    return now;
                }
                if (directive.startsWith("max-age=")) {
                    try {
                        return now + Long.parseLong(directive.substring(8).trim()) * 1000L;
                    } catch (NumberFormatException e) {
                        return now;
                    }
                }
            }
        }
        String expires = headers.get("expires");
        if (expires != null) {
            // The Expires value is parsed with OkHttp's HTTP date parser; a value it cannot parse
            // falls through to now.
            Date date = HttpDate.parse(expires);
            if (date != null) {
                return date.getTime();
            }
        }
        return now;
    }
}
