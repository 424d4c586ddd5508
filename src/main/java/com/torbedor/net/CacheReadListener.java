package com.torbedor.net;

/**
 * {@link HttpCacheAvailableListener}的别名
 */
public interface CacheReadListener extends HttpCacheAvailableListener {
}
