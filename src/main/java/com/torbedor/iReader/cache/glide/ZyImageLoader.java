/*
 * Loads network images through a memory, disk and network chain and hands results back on the main
 * thread. Each get or downloadImage call ends in load, which first checks the memory cache shared
 * with VolleyLoader under a key of URL plus size. On a miss it uses a three-thread pool to reuse
 * or download the file, decode it with power-of-two sampling and store the bitmap in memory. get
 * builds the file path from the URL's MD5, while downloadImage takes it from the caller.
 * TargetListener shows results on views; for ImageViews it drops results for URLs the view no
 * longer wants.
 */
package com.torbedor.iReader.cache.glide;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.BitmapUtils;
import com.torbedor.iReader.cache.OkHttpGlideUrlLoader;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.glide.load.data.DataFetcher;
import com.torbedor.iReader.cache.glide.load.model.GenericLoaderFactory;
import com.torbedor.iReader.cache.glide.load.model.GlideUrl;
import com.torbedor.iReader.cache.glide.load.model.ModelLoader;
import com.torbedor.iReader.cache.glide.request.target.ZyImageTargetView;

import app.imagecache.BitmapCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 网络图片加载: 内存(与VolleyLoader共用的LRU) -> 磁盘(缓存目录下image/, 按地址MD5) -> 网络(OkHttp).
 * 下载与解码在后台线程, 回调在主线程.
 */
public class ZyImageLoader {

    /**
     * Subfolder of PATH.getCacheDir() for files named by URL hash.
     */
    private static final String DISK_DIR = "image/";
    private static volatile ZyImageLoader sInstance;

    private final ModelLoader<GlideUrl, InputStream> mUrlLoader;
    /**
     * At most three downloads or decodes run at once; further requests queue.
     */
    private final ExecutorService mExecutor = Executors.newFixedThreadPool(3);
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /** 每个ImageView最后请求的地址, 旧请求的结果不再显示 */
    private final Map<ImageView, String> mViewUrls = new WeakHashMap<ImageView, String>();

    private ZyImageLoader() {
        // The OkHttp-backed URL loader is built once and reused for each fetch.
        mUrlLoader = new OkHttpGlideUrlLoader.OkHttpGlideUrlLoaderFactory().build(null, new GenericLoaderFactory());
    }

    public static ZyImageLoader getInstance() {
        if (sInstance == null) {
            synchronized (ZyImageLoader.class) {
                if (sInstance == null) {
                    sInstance = new ZyImageLoader();
                }
            }
        }
        return sInstance;
    }

    public void get(String url, ZyImageLoaderListener listener) {
        get(url, listener, 0, 0, Bitmap.Config.RGB_565);
    }

    public void get(String url, ZyImageLoaderListener listener, int maxWidth, int maxHeight) {
        get(url, listener, maxWidth, maxHeight, Bitmap.Config.RGB_565);
    }

    /**
     * 加载图片, maxWidth/maxHeight为0时不缩放
     */
    public void get(String url, ZyImageLoaderListener listener, int maxWidth, int maxHeight, Bitmap.Config config) {
        // The file path comes from the URL, so repeated requests for one URL share one disk file.
        load(url, getDiskCachePath(url), listener, maxWidth, maxHeight, config);
    }

    public void get(ImageView targetView, String url, int maxWidth, int maxHeight, Bitmap.Config config) {
        get(targetView, url, maxWidth, maxHeight, 0, null, config);
    }

    public void get(ImageView targetView, String url, int maxWidth, int maxHeight, int placeHolderResId,
                    Drawable placeHolderDrawable, Bitmap.Config config) {
        // A non-zero resource id wins over the drawable; with neither, the view is cleared.
        if (placeHolderResId != 0) {
            targetView.setImageResource(placeHolderResId);
        } else {
            targetView.setImageDrawable(placeHolderDrawable);
        }
        synchronized (mViewUrls) {
            // Recorded before loading so TargetListener can compare a result's URL with the view's
            // latest one; weak keys let discarded views drop out of the map.
            mViewUrls.put(targetView, url);
        }
        load(url, getDiskCachePath(url), new TargetListener(targetView, null), maxWidth, maxHeight, config);
    }

    public void get(ZyImageTargetView targetView, String url, int maxWidth, int maxHeight, Bitmap.Config config) {
        get(targetView, url, maxWidth, maxHeight, 0, null, config);
    }

    public void get(ZyImageTargetView targetView, String url, int maxWidth, int maxHeight, int placeHolderResId,
                    Drawable placeHolderDrawable, Bitmap.Config config) {
        Drawable placeHolder = placeHolderDrawable;
        // A resource id can only be resolved when the target is also a View; otherwise the given
        // drawable is used.
        if (placeHolderResId != 0 && targetView instanceof android.view.View) {
            placeHolder = ((android.view.View) targetView).getResources().getDrawable(placeHolderResId);
        }
        targetView.setImageDrawable(placeHolder);
        load(url, getDiskCachePath(url), new TargetListener(null, targetView), maxWidth, maxHeight, config);
    }

    public void downloadImage(String url, String fileName, int maxWidth, int maxHeight, Bitmap.Config config) {
        downloadImage(url, fileName, null, maxWidth, maxHeight, config);
    }

    /**
     * 下载图片到fileName(已存在时直接使用), 再解码回调
     */
    public void downloadImage(String url, String fileName, ZyImageLoaderListener listener, int maxWidth, int maxHeight,
                              Bitmap.Config config) {
        // The caller picks the file path, so an existing file at fileName is decoded without
        // downloading.
        load(url, fileName, listener, maxWidth, maxHeight, config);
    }

    private void load(final String url, final String filePath, final ZyImageLoaderListener listener,
                      final int maxWidth, final int maxHeight, final Bitmap.Config config) {
        final String cacheKey = BitmapUtils.getMemCachKey(url, maxWidth, maxHeight);
        final BitmapCache memoryCache = VolleyLoader.getInstance().getImageLoader().getMemoryCache();
        // An empty URL gives an empty key and skips the lookup.
        Bitmap cached = BitmapUtils.isEmpty(cacheKey) ? null : memoryCache.get(cacheKey);
        if (!BitmapUtils.isRecycled(cached)) {
            // A memory hit is delivered without using the pool, with isCache true.
            deliver(listener, cached, url, true, null);
            return;
        }
        if (BitmapUtils.isEmpty(url)) {
            // Reported through onError with isCache false.
            deliver(listener, null, url, false, new IOException("url is empty"));
            return;
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // An existing file counts as a disk hit and is decoded without a network call.
                    boolean fromDisk = new File(filePath).exists();
                    if (!fromDisk) {
                        fetchToFile(url, filePath);
                    }
                    Bitmap bitmap = decode(filePath, maxWidth, maxHeight, config);
                    if (bitmap == null) {
                        // A file that cannot be decoded is removed so the next request downloads
                        // it again.
                        new File(filePath).delete();
                        throw new IOException("decode failed: " + url);
                    }
                    memoryCache.put(cacheKey, bitmap);
                    // isCache is true here only for a disk hit.
                    deliver(listener, bitmap, url, fromDisk, null);
                } catch (Exception e) {
                    // Any download, rename or decode failure reaches onError, and nothing is put
                    // in memory.
                    deliver(listener, null, url, false, e);
                }
            }
        });
    }

    private void fetchToFile(String url, String filePath) throws Exception {
        DataFetcher<InputStream> fetcher = mUrlLoader.getResourceFetcher(new GlideUrl(url), 0, 0);
        File file = new File(filePath);
        // The thread id in the name keeps concurrent downloads of the same URL out of one temp
        // file.
        File temp = new File(filePath + "." + Thread.currentThread().getId() + ".tmp");
        FileOutputStream out = null;
        try {
            InputStream in = fetcher.loadData(Priority.NORMAL);
            File dir = file.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            out = new FileOutputStream(temp);
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            // Closed before the rename so all bytes are written; clearing out stops the finally
            // block closing it twice.
            out.close();
            out = null;
            // Only a complete download is moved to the final path, so a partial file never looks
            // like a disk hit.
            if (!temp.renameTo(file)) {
                throw new IOException("rename failed: " + filePath);
            }
        } finally {
            if (out != null) {
                out.close();
            }
            // After a successful rename the temp file no longer exists; after a failure this
            // removes the partial data.
            temp.delete();
            fetcher.cleanup();
        }
    }

    /**
     * 按最大宽高取2的幂次采样解码
     */
    private static Bitmap decode(String filePath, int maxWidth, int maxHeight, Bitmap.Config config) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = config == null ? Bitmap.Config.RGB_565 : config;
        // A zero or negative bound decodes at full size.
        if (maxWidth > 0 && maxHeight > 0) {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);
            int sample = 1;
            // Doubles the sample while the next halving keeps both sides at or above the bounds.
            // Example: 1000x800 with bounds 200x200 stops at 4, giving 250x200, since 8 would give
            // 125x100.
            while (options.outWidth / (sample * 2) >= maxWidth && options.outHeight / (sample * 2) >= maxHeight) {
                sample *= 2;
            }
            options.inSampleSize = sample;
            options.inJustDecodeBounds = false;
        }
        return BitmapFactory.decodeFile(filePath, options);
    }

    private void deliver(final ZyImageLoaderListener listener, final Bitmap bitmap, final String url,
                         final boolean isCache, final Exception error) {
        if (listener == null) {
            return;
        }
        Runnable callback = new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    listener.onResponse(bitmap, url, isCache);
                } else {
                    listener.onError(error, url, null);
                }
            }
        };
        // On the main thread the callback runs inline; from a worker it is posted to the main
        // looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            callback.run();
        } else {
            mMainHandler.post(callback);
        }
    }

    private static String getDiskCachePath(String url) {
        // A null URL is hashed like an empty one, so the path is never built from null.
        return PATH.getCacheDir() + DISK_DIR + md5(url == null ? "" : url);
    }

    private static String md5(String str) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Two lowercase hex digits per byte give a 32-character name.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            // If MD5 or UTF-8 is unavailable, the string's hashCode is used instead.
            return String.valueOf(str.hashCode());
        }
    }

    /**
     * 把结果显示到目标上; ImageView在加载期间换了地址时不再显示
     */
    private class TargetListener implements ZyImageLoaderListener {
        private final ImageView mImageView;
        private final ZyImageTargetView mTarget;

        TargetListener(ImageView imageView, ZyImageTargetView target) {
            mImageView = imageView;
            mTarget = target;
        }

        @Override
        public void onResponse(Bitmap bitmap, String url, boolean isCache) {
            if (mImageView != null) {
                String latest;
                synchronized (mViewUrls) {
                    latest = mViewUrls.get(mImageView);
                }
                // Shows the bitmap only while this view's latest request is still this URL.
                if (url.equals(latest)) {
                    mImageView.setImageBitmap(bitmap);
                }
            } else {
                // A ZyImageTargetView target gets every result, with no URL check.
                mTarget.setImageBitmap(bitmap);
            }
        }

        @Override
        public void onError(Exception e, String url, Drawable errorDrawable) {
        }
    }
}
