/*
 * Holds an image address together with the request headers to send; the one-argument constructor
 * uses an empty header map, and the cache key is the address alone, so two GlideUrls with
 * different headers share one key.
 */
package com.torbedor.iReader.cache.glide.load.model;

import java.util.Collections;
import java.util.Map;

/**
 * 一个图片地址及请求它时附带的请求头
 */
public class GlideUrl {

    private final String mUrl;
    private final Map<String, String> mHeaders;

    public GlideUrl(String url) {
        this(url, Collections.<String, String>emptyMap());
    }

    public GlideUrl(String url, Map<String, String> headers) {
        mUrl = url;
        mHeaders = headers;
    }

    public String toStringUrl() {
        return mUrl;
    }

    public Map<String, String> getHeaders() {
        return mHeaders;
    }

    public String getCacheKey() {
        return mUrl;
    }
}
