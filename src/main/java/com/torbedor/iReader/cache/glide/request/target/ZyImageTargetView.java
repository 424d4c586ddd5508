/*
 * Lets a loader hand its result to a view, either as a Drawable or as a Bitmap.
 */
package com.torbedor.iReader.cache.glide.request.target;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

/**
 * 显示加载结果的目标: 先显示占位图, 加载完成后显示图片
 */
public interface ZyImageTargetView {
    void setImageDrawable(Drawable drawable);

    void setImageBitmap(Bitmap bitmap);
}
