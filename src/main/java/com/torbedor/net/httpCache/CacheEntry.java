/*
 * Builds an in-memory cache entry from a body and its headers, computing the expiry moment once,
 * at creation.
 */
package com.torbedor.net.httpCache;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 一条磁盘缓存: 响应体, 响应头(小写key), 以及按Cache-Control/Expires算出的过期时间
 */
class CacheEntry {

    byte[] data;
    Map<String, String> headers;
    long expiresTime;

    /**
     * An entry whose expiry equals the current time already counts as expired, so no-cache headers
     * give an entry that is stale at once.
     */
    boolean isExpired() {
        return System.currentTimeMillis() >= expiresTime;
    }

    static CacheEntry parse(byte[] data, Map<String, String> headers) {
        if (data == null) {
            return null;
        }
        CacheEntry entry = new CacheEntry();
        entry.data = data;
        // Headers are copied into a new map, with null becoming an empty map, because
        // parseExpiresTime needs a non-null map.
        entry.headers = headers == null ? new LinkedHashMap<String, String>() : new LinkedHashMap<String, String>(headers);
        entry.expiresTime = HttpCacheUtils.parseExpiresTime(entry.headers);
        return entry;
    }
}
