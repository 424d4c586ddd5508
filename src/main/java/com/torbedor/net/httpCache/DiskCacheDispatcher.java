/*
 * Background worker thread that takes queued requests one at a time and decides whether a disk
 * copy can answer each one. It gives each request the shared DiskCache and looks up the entry at
 * its cacheFilePath. It falls back to startNetRequest when the entry is absent, disk caching is
 * off, the entry has expired with expiry checking on, or the cached value is null. Otherwise it
 * delivers the cached value to the request's listener, marked From.Cache. The network path then
 * continues asynchronously inside the request.
 */
package com.torbedor.net.httpCache;

import android.os.Process;

import com.torbedor.iReader.tools.LOG;

import java.util.concurrent.BlockingQueue;

/**
 * <p/>
 * 磁盘缓存
 */
class DiskCacheDispatcher extends Thread {

    private final BlockingQueue<CacheRequest> queue;
    private final DiskCache diskCache;
    /**
     * Checked only after an interrupt, so the thread must also be interrupted for quit to end a
     * blocked take().
     */
    private boolean stopped;

    DiskCacheDispatcher(BlockingQueue<CacheRequest> queue) {
        super("Thread-PageDiskDispatcher");
        this.queue = queue;
        this.diskCache = new DiskCache();
    }

    void quit() {
        stopped = true;
    }

    @Override
    public void run() {
        // Background priority keeps disk reads from competing with the UI thread.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        for (; ; ) {
            try {
                // Blocks until a request arrives; the queue orders requests by
                // CacheRequest.compareTo.
                final CacheRequest request = queue.take();

                if (request == null) {
                    continue;
                }
                if (request.isCanceled()) {
                    continue;
                }

                // Must come before startNetRequest, because onNetData writes the fetched entry
                // through this cache.
                request.setDiskCache(diskCache);
                CacheEntry entry = diskCache.get(request.cacheFilePath);
                if (entry == null) {
                    request.startNetRequest(); // 当前文件不存在 走网络访问
                    continue;
                }

                // Checked after the lookup, so a request with caching disabled still reads the
                // file before going to the network.
                if (!request.enableDiskCache) {
                    request.startNetRequest(); // 不允许走缓存 走网络访问
                    continue;
                }

                Object cacheStr;
                if (request.responseType == HttpCacheResponseType.Strings) {
                    // decodeEntry never returns null, so for Strings a failed decode delivers an
                    // empty string and not a network fetch.
                    cacheStr = decodeEntry(entry);
                } else {
                    cacheStr = entry.data;
                }

                // With enableExpired false, an expired entry is still served from disk.
                if (request.enableExpired && entry.isExpired()) {
                    request.startNetRequest(); // 缓存 超时 走网络访问
                } else {
                    if (request.isCanceled()) {
                        continue;
                    }
                    if (cacheStr != null) {
                        deliverResult(request, cacheStr);
                    } else {
                        request.startNetRequest();
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                // An interrupt without quit only logs the stack trace and keeps looping.
                if (this.stopped) {
                    return;
                }
            }
        }
    }

    /**
     * Decodes the same way CacheRequest.onNetData does, but uses the headers stored with the
     * entry.
     */
    private Object decodeEntry(CacheEntry entry) {
        String str = "";
        try {
            boolean isGzip = (HttpCacheUtils.isGZip(entry.headers));
            LOG.I("HttpChannelCache", "Cache By Disk isGzip" + isGzip);
            byte[] responseBytes = entry.data;
            if (isGzip) {
                responseBytes = HttpCacheUtils.unGZip(responseBytes);
            }
            str = new String(responseBytes, HttpCacheUtils.parseCharset(entry.headers));
        } catch (Exception ignored) {
        }
        return str;
    }

    private void deliverResult(final CacheRequest request, final Object result) {
        final CacheEventListener listener = request.getListener();
        if (listener != null) {
            try {
                if (result != null) {
                    listener.onHttpEvent(request, request.responseType, result, UIHttpCacheEventListener.From.Cache);
                } else {
                    // Thrown so the catch turns a null result into an Error event; an exception
                    // thrown by the listener itself also leads to a second call, this time with
                    // Error.
                    throw new NullPointerException("---Result is Null---");
                }
            } catch (Exception e) {
                listener.onHttpEvent(request, HttpCacheResponseType.Error, null, UIHttpCacheEventListener.From.Cache);
            }
        }
    }
}
