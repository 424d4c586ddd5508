/*
 * Holds one image request's result, URL and keys for VolleyLoader's network calls; the public
 * fields are filled only by the constructor here.
 */
package com.torbedor.iReader.cache;

import android.graphics.Bitmap;

/**
 * 一次图片请求的结果: 图片(未加载完时为空), 请求地址, 缓存key(即本地文件路径)与内存缓存key
 */
public class ImageContainer {

    public Bitmap mBitmap;
    public String mRequestUrl;
    public String mCacheKey;
    public String mMemCacheKey;
    /**
     * Package-private with no getter, so only code in this package reaches the listener.
     */
    ImageListener mListener;

    public ImageContainer(Bitmap bitmap, String requestUrl, String cacheKey, String memCacheKey, ImageListener listener) {
        mBitmap = bitmap;
        mRequestUrl = requestUrl;
        mCacheKey = cacheKey;
        mMemCacheKey = memCacheKey;
        mListener = listener;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }
}
