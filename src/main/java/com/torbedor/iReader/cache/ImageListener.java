/*
 * Callbacks for VolleyLoader's network requests, delivering either the ImageContainer or an
 * ErrorVolley.
 */
package com.torbedor.iReader.cache;

import com.torbedor.iReader.cache.base.ErrorVolley;

/**
 * 图片加载回调, 均在主线程. isImmediate为true时是请求发出时的立即回调, 图片可能为空
 */
public interface ImageListener {
    void onResponse(ImageContainer imageContainer, boolean isImmediate);

    void onErrorResponse(ErrorVolley error);
}
