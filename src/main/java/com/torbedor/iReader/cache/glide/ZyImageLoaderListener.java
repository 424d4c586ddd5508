/*
 * Result callback for ZyImageLoader, invoked from its deliver step; the loader always passes null
 * as the errorDrawable.
 */
package com.torbedor.iReader.cache.glide;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

/**
 * 网络图片加载回调, 在主线程; isCache表示来自内存或磁盘缓存
 */
public interface ZyImageLoaderListener {
    void onResponse(Bitmap bitmap, String url, boolean isCache);

    void onError(Exception e, String url, Drawable errorDrawable);
}
