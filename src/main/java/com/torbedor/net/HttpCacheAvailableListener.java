/*
 * Declares the callback that decides from its text whether a loaded cache entry may be used.
 */
package com.torbedor.net;

/**
 * 读到缓存内容时回调, 返回true表示缓存可用
 */
public interface HttpCacheAvailableListener {
    boolean isCacheAvailable(String data);
}
