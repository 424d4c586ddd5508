/*
 * Resolves bitmaps for the reader from an in-memory BitmapCache, falling back to decoding app
 * resources, assets, classpath resources or files, and, for remote images, to an existing disk
 * copy or a ZyImageLoader download. Every decode path stores its usable result back into
 * memoryCache through putMemoryBitmap, so later calls with the same key return the cached object.
 * Sized lookups key the cache with BitmapUtils.getMemCachKey(name, width, height), while
 * loadBitmap and the resource loaders key it with the bare file name or resource id. The
 * listener-based load path must run on the main thread; it reports a placeholder at once and
 * delivers the decoded bitmap later, while downloaded images are also written to disk on the
 * thread pool. As a ComponentCallbacks, low-memory events empty the cache.
 */
package com.torbedor.iReader.cache;

import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Looper;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.cache.glide.ZyImageLoader;
import com.torbedor.iReader.cache.glide.ZyImageLoaderListener;
import com.torbedor.iReader.threadpool.ThreadPool;
import com.torbedor.iReader.tools.BitmapDecoder;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.StringUtil;
import app.imagecache.BitmapCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class BitmapLoader implements ComponentCallbacks {
    /**
     * Shared with subclasses and exposed by getMemoryCache; holds every bitmap this loader decodes
     * or downloads.
     */
    protected BitmapCache memoryCache;

    protected BitmapLoader(BitmapCache memoryCache) {
        this.memoryCache = memoryCache;
    }

    protected boolean isFileCached(String fileName) {
        // Always reports false, whatever the name.
        return false;
    }

    protected Bitmap getCachedBitmap(String name) {
        // A size of 0 by 0 is the key used for unsized entries; an empty key yields null without
        // touching the cache.
        String cacheKey = BitmapUtils.getMemCachKey(name, 0, 0);
        if (BitmapUtils.isEmpty(cacheKey)) {
            return null;
        } else {
            return memoryCache.get(cacheKey);
        }
    }

    protected Bitmap getCachedBitmapSized(String name, int wid, int hei) {
        String cacheKey = BitmapUtils.getMemCachKey(name, wid, hei);
        if (BitmapUtils.isEmpty(cacheKey)) {
            return null;
        } else {
            return memoryCache.get(cacheKey);
        }
    }

    protected Bitmap loadResourceBitmap(Context ctx, int resId) {
        Bitmap bitmap = null;
        try {
            // The resource id becomes the key as a decimal string, so resId 42 is stored under
            // "42".
            String cacheKey = String.valueOf(resId);
            bitmap = memoryCache.get(cacheKey);
            // A decode happens only when isRecycled rejects the cached entry.
            if (BitmapUtils.isRecycled(bitmap)) {
                bitmap = BitmapFactory.decodeResource(ctx.getResources(), resId, null);
                putMemoryBitmap(cacheKey, bitmap);
            }
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
            System.gc();
        }
        return bitmap;
    }

    /**
     * Same flow as loadResourceBitmap, but the caller chooses the cache key, so one resource can
     * be cached under several keys.
     */
    protected Bitmap loadResourceBitmapWithKey(Context ctx, int resId, String cacheKey) {
        Bitmap bitmap = null;
        try {
            bitmap = memoryCache.get(cacheKey);
            if (BitmapUtils.isRecycled(bitmap)) {
                bitmap = BitmapFactory.decodeResource(ctx.getResources(), resId, null);
                putMemoryBitmap(cacheKey, bitmap);
            }
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
            System.gc();
        }
        return bitmap;
    }

    /**
     * Identical to loadResourceBitmapWithKey except for the argument order.
     */
    protected Bitmap loadResourceBitmapByKey(Context ctx, String key, int resId) {
        Bitmap bitmap = null;
        try {
            bitmap = memoryCache.get(key);
            if (BitmapUtils.isRecycled(bitmap)) {
                bitmap = BitmapFactory.decodeResource(ctx.getResources(), resId, null);
                putMemoryBitmap(key, bitmap);
            }
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
            System.gc();
        }
        return bitmap;
    }

    protected Bitmap loadBitmap(Context ctx, String fileName) {
        // The raw file name is the cache key here, with no size added.
        Bitmap bitmap = memoryCache.get(fileName);
        if (BitmapUtils.isRecycled(bitmap)) {
            try {
                BitmapDecoder bitmapDecoder = new BitmapDecoder();
                InputStream inputStream;
                if (fileName.startsWith("/assets/")) {
                    // The "/assets/" prefix is stripped before opening, so "/assets/cover.png" is
                    // read as asset "cover.png".
                    inputStream = ctx.getResources().getAssets().open(fileName.substring("/assets/".length()));
                    bitmap = bitmapDecoder.decodeBitmap(inputStream, Bitmap.Config.RGB_565, 0, 0);
                } else if (fileName.startsWith("/res/raw/")) {
                    // A classpath resource is tried first; only when it is absent is the path,
                    // minus "/res/raw/", opened as an asset.
                    inputStream = getClass().getResourceAsStream(fileName);
                    if (inputStream == null) {
                        inputStream =
                                ctx.getResources().getAssets().open(fileName.substring("/res/raw/".length()));
                    }
                    bitmap = bitmapDecoder.decodeBitmap(inputStream, Bitmap.Config.RGB_565, 0, 0);
                } else {
                    // decodeFileBitmap also caches its result under its own sized key, so a file
                    // can end up stored under two keys.
                    bitmap = decodeFileBitmap(fileName, 0, 0);
                }
            } catch (Exception e) {
            } catch (OutOfMemoryError e) {
            }
            // Runs even when decoding failed; putMemoryBitmap skips bitmaps that fail isRecycled.
            putMemoryBitmap(fileName, bitmap);
        }
        return bitmap;
    }

    /**
     *返回图片，默认为RGB565高效省内存模式
     *
     * @param ctx      当前页面或者应用
     * @param fileName 文件名
     * @param wid      设置图片的大小
     * @param hei      设置图片的大小
     */
    public Bitmap get(Context ctx, String fileName, int wid, int hei) {
        // Unlike loadBitmap, the key includes the requested size, so the same file at different
        // sizes is cached separately.
        final String memMemeCacheKey = BitmapUtils.getMemCachKey(fileName, wid, hei);
        Bitmap bitmap = memoryCache.get(memMemeCacheKey);
        if (BitmapUtils.isRecycled(bitmap)) {
            try {
                BitmapDecoder bitmapDecoder = new BitmapDecoder();
                InputStream inputStream = null;
                if (fileName.startsWith("/assets/")) {
                    inputStream =
                            ctx.getResources().getAssets().open(fileName.substring("/assets/".length()));
                    bitmap = bitmapDecoder.decodeBitmap(inputStream, Bitmap.Config.RGB_565, wid, hei);
                } else if (fileName.startsWith("/res/raw/")) {
                    inputStream = getClass().getResourceAsStream(fileName);
                    if (inputStream == null) {
                        inputStream =
                                ctx.getResources().getAssets().open(fileName.substring("/res/raw/".length()));
                    }
                    bitmap = bitmapDecoder.decodeBitmap(inputStream, Bitmap.Config.RGB_565, wid, hei);
                } else {
                    // For plain paths the lookup in decodeFileBitmap uses the same key as above.
                    bitmap = decodeFileBitmap(fileName, wid, hei);
                }
            } catch (Exception e) {
            } catch (OutOfMemoryError e) {
            }
            putMemoryBitmap(memMemeCacheKey, bitmap);
        }
        return bitmap;
    }

    protected Bitmap decodeFileBitmap(String fileName, int wid, int hei) {
        final String memMemeCacheKey = BitmapUtils.getMemCachKey(fileName, wid, hei);
        Bitmap bitmap = memoryCache.get(memMemeCacheKey);
        if (BitmapUtils.isRecycled(bitmap)) {
            // A missing file leaves bitmap as it came from the cache, and putMemoryBitmap then
            // stores nothing.
            File file = new File(fileName);
            if (file.exists()) {
                BitmapDecoder bitmapDecoder = new BitmapDecoder();
                bitmap = bitmapDecoder.decodeBitmap(fileName, Bitmap.Config.RGB_565, wid, hei);
            }
            putMemoryBitmap(memMemeCacheKey, bitmap);
        }
        return bitmap;
    }

    /**
     *@see #loadImageWithOptions(String, String, boolean, ImageListener, int, int, Bitmap.Config)
     */
    protected ImageContainer loadImage(
            String uri, String url, final ImageListener listener, int maxWidth, int maxHeight, Bitmap.Config config
    ) {
        // The uri argument becomes requestUrl and url becomes filePath, both for the download and
        // for the cache key; the disk copy is never reused on this path.
        return loadImageWithOptions(uri, url, false, listener, maxWidth, maxHeight, config);
    }

    /**
     * 加载图片
     *
     * @param useOldDiskCache 是否使用之前的文件缓存
     * @param listener        callback接口。获取回调信息
     */
    protected ImageContainer loadImageWithOptions(
            final String requestUrl, final String filePath, boolean useOldDiskCache,
            final ImageListener listener, int maxWidth, int maxHeight, Bitmap.Config decodeConfig
    ) {
        // Throws IllegalStateException off the main thread, before any cache access or callback.
        checkMainThread();
        // The key comes from the local file path and size, not the request URL, so two URLs saved
        // to one path share an entry.
        final String taskCacheKey = BitmapUtils.getMemCachKey(filePath, maxWidth, maxHeight);
        Bitmap cachedBitmap = memoryCache.get(taskCacheKey);
        ImageContainer imageContainer;
        ImageListener imageListener;
        if (listener != null) {
            imageListener = listener;
        } else {
            // A no-op listener lets the code below call onResponse without null checks.
            imageListener = createEmptyListener();
        }
        if (!BitmapUtils.isRecycled(cachedBitmap)) {
            imageContainer = new ImageContainer(cachedBitmap, requestUrl, filePath, taskCacheKey, null);
            // Cache hit: the listener is called synchronously with isImmediate false and no
            // further callback follows.
            imageListener.onResponse(imageContainer, false);
        } else {
            imageContainer = new ImageContainer(null, requestUrl, filePath, taskCacheKey, imageListener);
            // Cache miss: the listener first gets a container without a bitmap and isImmediate
            // true, then a second callback once loading finishes.
            imageListener.onResponse(imageContainer, true);
            if (useOldDiskCache && FILE.isExist(filePath)) {
                final ImageListener finalImageListener1 = imageListener;
                ThreadPool.submit(new Runnable() {
                    @Override
                    public void run() {
                        // The existing disk file is decoded on a pool thread; the result is posted
                        // to the application handler so the cache and listener are touched on that
                        // handler's thread.
                        final Bitmap bitmap = BitmapUtil.decode(filePath, null);
                        // If the application has no handler, the decoded bitmap is neither cached
                        // nor delivered.
                        if (IreaderApplication.getInstance().getHandler() != null) {
                            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    putMemoryBitmap(taskCacheKey, bitmap);
                                    ImageContainer imageContainer =
                                            new ImageContainer(bitmap, requestUrl, filePath, taskCacheKey, null);
                                    finalImageListener1.onResponse(imageContainer, false);
                                }
                            });
                        }
                    }
                });
            } else {
                ImageListener finalImageListener = imageListener;
                ZyImageLoaderListener zyImageLoaderListener = new ZyImageLoaderListener() {
                    @Override
                    public void onResponse(Bitmap bitmap, String url, boolean isCache) {
                        putMemoryBitmap(taskCacheKey, bitmap);
                        // The downloaded bitmap is cached, then saved to filePath in the
                        // background so a later call with useOldDiskCache can read it from disk.
                        saveBitmapToFile(filePath, bitmap);
                        ImageContainer imageContainer =
                                new ImageContainer(bitmap, requestUrl, filePath, taskCacheKey, null);
                        finalImageListener.onResponse(imageContainer, false);
                    }

                    @Override
                    public void onError(Exception e, String url, Drawable errorDrawable) {
                        ErrorVolley errorVolley = new ErrorVolley(e);
                        // The error carries the file path as its cache key, not the request URL.
                        errorVolley.mCacheKey = filePath;
                        finalImageListener.onErrorResponse(errorVolley);
                    }
                };
                ZyImageLoader.getInstance().get(requestUrl, zyImageLoaderListener, maxWidth, maxHeight, decodeConfig);
            }
        }
        return imageContainer;
    }

    /**
     * 保存图片到本地文件
     */
    private void saveBitmapToFile(final String filePath, final Bitmap bitmap) {
        // Empty paths and null or recycled bitmaps are ignored, so nothing is queued.
        if (StringUtil.isEmptyNull(filePath) || bitmap == null || BitmapUtil.isRecycle(bitmap)) {
            return;
        }
        ThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                File f = new File(filePath);
                if (f.exists()) {
                    // Any previous file at the path is deleted before the new image is written.
                    f.delete();
                }
                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(f);
                    // PNG is lossless, so the quality value 100 has no effect on the output.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                    out.close();
                } catch (Throwable e) {
                    e.printStackTrace();
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    protected ImageContainer loadImageWithListener(
            String uri, String url, final ImageListener listener
    ) {
        // A size of 0 by 0 is passed as the maximum width and height.
        return loadImageWithSize(uri, url, listener, 0, 0);
    }

    protected ImageContainer loadImageWithSize(
            String uri, String url, final ImageListener listener, int maxWidth, int maxHeight
    ) {
        // All requests through this path decode as RGB_565.
        return loadImage(uri, url, listener, maxWidth, maxHeight, Bitmap.Config.RGB_565);
    }

    protected void putMemoryBitmap(String memMemKey, Bitmap bitmap) {
        // Only bitmaps that pass isRecycled are stored, so callers can pass failed decodes without
        // checking.
        if (!BitmapUtils.isRecycled(bitmap)) {
            memoryCache.put(memMemKey, bitmap);
        }
    }

    /**
     * Empty hook for subclasses.
     */
    protected void onContainerReady(ImageContainer imageContainer) {
    }

    protected void onPrepare() {
    }

    /**
     * 检查是否是主线程
     */
    private void checkMainThread() {
        // Compares the calling thread's looper with the main looper; threads without a looper also
        // fail.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("ImageLoader must be invoked from the main thread.");
        }
    }

    /**
     * 创建一个空的监听
     */
    private ImageListener createEmptyListener() {
        return new ImageListener() {
            @Override
            public void onResponse(ImageContainer response, boolean isImmediate) {
            }

            @Override
            public void onErrorResponse(ErrorVolley error) {
            }
        };
    }

    public void resume() {
    }

    public void pause() {
    }

    /**
     * Returns the live cache, not a copy.
     */
    public BitmapCache getMemoryCache() {
        return memoryCache;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onLowMemory() {
        // Cache errors during cleanup are swallowed so the system callback never throws.
        try {
            if (memoryCache != null)
                memoryCache.clearMemory();
        } catch (Throwable e) {
        }
    }
}
