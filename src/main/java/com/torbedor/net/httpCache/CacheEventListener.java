/*
 * Callback through which a request reports its result, response type and source.
 */
package com.torbedor.net.httpCache;

interface CacheEventListener {
    void onHttpEvent(CacheRequest cacheRequest, HttpCacheResponseType responseType, Object data, UIHttpCacheEventListener.From fromType);
}
