/*
 * Exception carrying an image-load failure's cause plus a public mCacheKey field that callers fill
 * in.
 */
package com.torbedor.iReader.cache.base;

/**
 * 图片加载的错误, mCacheKey为请求的缓存key(本地文件路径)
 */
public class ErrorVolley extends Exception {

    public String mCacheKey;

    public ErrorVolley(Throwable cause) {
        super(cause);
    }
}
