/*
 * Declares the callback that delivers a cached or network result along with its cache file path,
 * url and result type.
 */
package com.torbedor.net.httpCache;

/**
 * 缓存请求的结果回调, data的类型由responseType决定, from表示来自缓存还是网络
 */
public interface UIHttpCacheEventListener {

    enum From {
        Cache, Net
    }

    void onUIHttpEvent(String cacheFilePath, String url, HttpCacheResponseType responseType, Object data, From from);
}
