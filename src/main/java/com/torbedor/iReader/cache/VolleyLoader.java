/*
 * Wraps a single LowMemoryImageCache behind a lazily built singleton and reaches it through many
 * get overloads. Resource images are keyed by the current skin name or a caller prefix plus the
 * resource id, local files by name, and each network overload ends in loadImageWithOptions, using
 * RGB_565 unless a config is given. The cache is registered for component callbacks at
 * construction, so system memory events reach it. ZyImageLoader reads the same memory cache
 * through getImageLoader.
 */
package com.torbedor.iReader.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.torbedor.iReader.app.APP;

import app.imagecache.LowMemoryImageCache;
import app.imagecache.WeakBitmapCache;

/**
 * 应用的图片入口: 资源图, 本地文件与网络图片, 共用一个按字节计量的内存LRU(最大内存的1/8).
 * 网络图片存到调用方给的本地文件, 再次请求时先读该文件.
 */
public class VolleyLoader {

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance.
     */
    private static volatile VolleyLoader sInstance;

    private final LowMemoryImageCache mImageLoader;
    private String mSkinName = "";

    private VolleyLoader() {
        // Example: a 256 MB heap limit gives a 32 MB cache; the min keeps the cast within int
        // range.
        int cacheSize = (int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE);
        mImageLoader = new LowMemoryImageCache(new WeakBitmapCache(cacheSize));
        Context context = APP.getAppContext();
        if (context != null) {
            // Skipped when the app context is not available yet.
            context.registerComponentCallbacks(mImageLoader);
        }
    }

    public static VolleyLoader getInstance() {
        if (sInstance == null) {
            synchronized (VolleyLoader.class) {
                if (sInstance == null) {
                    sInstance = new VolleyLoader();
                }
            }
        }
        return sInstance;
    }

    public BitmapLoader getImageLoader() {
        return mImageLoader;
    }

    /**
     * 资源图, 以皮肤名加资源id为key缓存, 换肤后重新解码
     */
    public Bitmap get(Context context, int resId) {
        // With skin "night" and id 123 the key is "night123"; after switchSkinName lookups use the
        // new prefix, so entries cached under the old skin are not hit.
        return mImageLoader.loadResourceBitmapWithKey(context, resId, mSkinName + resId);
    }

    /**
     * 资源图, key区分来源(如插件名), 与资源id一起作缓存key
     */
    public Bitmap get(Context context, int resId, String key) {
        return mImageLoader.loadResourceBitmapByKey(context, key + resId, resId);
    }

    /**
     * 本地文件或/assets/, /res/raw/下的图片
     */
    public Bitmap get(Context context, String fileName) {
        return mImageLoader.loadBitmap(context, fileName);
    }

    public Bitmap get(Context context, String fileName, int width, int height) {
        return mImageLoader.get(context, fileName, width, height);
    }

    public Bitmap get(String fileName, int width, int height) {
        return mImageLoader.get(APP.getAppContext(), fileName, width, height);
    }

    /**
     * 网络图片, 须在主线程调用; 回调在主线程
     */
    public ImageContainer get(String url, String filePath, ImageListener listener) {
        // No size limit (0, 0) and RGB_565 by default; the same true flag is passed by each
        // network overload.
        return mImageLoader.loadImageWithOptions(url, filePath, true, listener, 0, 0, Bitmap.Config.RGB_565);
    }

    public ImageContainer get(String url, String filePath, ImageListener listener, Bitmap.Config config) {
        return get(url, filePath, listener, 0, 0, config);
    }

    public ImageContainer get(String url, String filePath, ImageListener listener, int maxWidth, int maxHeight) {
        return get(url, filePath, listener, maxWidth, maxHeight, Bitmap.Config.RGB_565);
    }

    public ImageContainer get(String url, String filePath, ImageListener listener, int maxWidth, int maxHeight,
                              Bitmap.Config config) {
        return mImageLoader.loadImageWithOptions(url, filePath, true, listener, maxWidth, maxHeight, config);
    }

    /**
     * 同{@link #get(String, String, ImageListener)}, view为发起请求的控件
     */
    public ImageContainer get(View view, String url, String filePath, ImageListener listener) {
        // The view is not used; this is the three-argument form.
        return get(url, filePath, listener);
    }

    /**
     * 同{@link #get(String, String, ImageListener, int, int)}, view为发起请求的控件, tag为其在控件中的位置
     */
    public ImageContainer get(View view, String url, String filePath, ImageListener listener, int maxWidth,
                              int maxHeight, int tag) {
        // view and tag are not used.
        return get(url, filePath, listener, maxWidth, maxHeight);
    }

    /**
     * 已在内存中的本地文件图片, 没有时为空
     */
    public Bitmap getCachedBitmap(String filePath) {
        return mImageLoader.getCachedBitmap(filePath);
    }

    public Bitmap getCachedBitmap(String filePath, int width, int height) {
        return mImageLoader.getCachedBitmapSized(filePath, width, height);
    }

    public void addCache(String key, Bitmap bitmap) {
        // Stored under the 0x0 key, so "cover.jpg" becomes "cover.jpg_0_0".
        mImageLoader.putMemoryBitmap(BitmapUtils.getMemCachKey(key, 0, 0), bitmap);
    }

    public boolean isCached(String key) {
        // True only when getCachedBitmap(key) returns a bitmap that is not recycled.
        return !BitmapUtils.isRecycled(getCachedBitmap(key));
    }

    public void switchSkinName(String skinName) {
        // Null is stored as an empty prefix, so resource keys fall back to the bare id.
        mSkinName = skinName == null ? "" : skinName;
    }
}
