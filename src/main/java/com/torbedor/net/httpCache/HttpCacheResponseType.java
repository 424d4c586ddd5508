package com.torbedor.net.httpCache;

/**
 * 缓存请求结果的类型: 字符串, 字节, 或出错
 */
public enum HttpCacheResponseType {
    Strings, Bytes, Error
}
