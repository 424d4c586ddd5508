/*
 * Helpers for the image caches: building memory cache keys and treating null or recycled bitmaps
 * alike.
 */
package com.torbedor.iReader.cache;

import android.graphics.Bitmap;

public class BitmapUtils {

    /**
     * 内存缓存的key: 名字加尺寸, 如"a.png"在0x0时为"a.png_0_0"; 名字为空时为空串
     */
    public static String getMemCachKey(String name, int width, int height) {
        // An empty key makes ZyImageLoader.load skip the memory cache lookup.
        if (isEmpty(name)) {
            return "";
        }
        return name + "_" + width + "_" + height;
    }

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * 空或已回收的图片均视为不可用
     */
    public static boolean isRecycled(Bitmap bitmap) {
        return bitmap == null || bitmap.isRecycled();
    }
}
