/*
 * Public entry point: callers ask for a URL and receive the result on a UIHttpCacheEventListener.
 * The singleton's constructor starts one DiskCacheDispatcher on a shared priority queue. Requests
 * for the same URL are merged. Only the first request for a URL enters the queue, later ones wait
 * in waitingRequests, and when the queued request reports, every waiting request gets the same
 * data and source. All reads and writes of waitingRequests happen under its own monitor.
 */
package com.torbedor.net.httpCache;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * HTTP缓存调度
 */
public class HttpCacheManager {

    private HttpCacheManager() {
        // Field initializers run before the constructor body, so requestQueue already exists when
        // the dispatcher receives it.
        final DiskCacheDispatcher diskCacheDispatcher = new DiskCacheDispatcher(requestQueue);
        diskCacheDispatcher.start();
    }

    public static HttpCacheManager getInstance() {
        if (instance == null) {
            synchronized (HttpCacheManager.class) {
                if (instance == null) {
                    instance = new HttpCacheManager();
                }
            }
        }
        return instance;
    }

    private static HttpCacheManager instance;
    private final Map<String, LinkedList<CacheRequest>> waitingRequests = new HashMap<String, LinkedList<CacheRequest>>();
    private final PriorityBlockingQueue<CacheRequest> requestQueue = new PriorityBlockingQueue<CacheRequest>();
    private final AtomicInteger sequence = new AtomicInteger();

    /**
     * 读取缓存的http请求
     * cacheBaseDir 缓存目录
     */
    public final void get(String url, String cacheaBaseDir, HttpCacheResponseType responseType, UIHttpCacheEventListener listener) {
        get(url, CacheDirectory.getInstance().getCacheBaseDir(), true, true, responseType, listener);
    }

    /**
     * 控制读取缓存的http请求
     */
    public final void get(String url, String cacheaBaseDir, boolean enableCache, boolean enableExpired, HttpCacheResponseType responseType, UIHttpCacheEventListener listener) {
        // The folder always comes from CacheDirectory; the cacheaBaseDir argument is not used.
        final String cacheBaseDir = CacheDirectory.getInstance().getCacheBaseDir();
        final CacheRequest cacheRequest = new CacheRequest(url, cacheBaseDir, enableCache, enableExpired, responseType);
        cacheRequest.setUiListener(listener);
        enqueue(cacheRequest);
    }

    /**
     * 取消请求
     */
    public final void cancel(String url) {
        synchronized (waitingRequests) {
            final LinkedList<CacheRequest> cacheRequests = waitingRequests.remove(url);
            if (cacheRequests != null) {
                // The first request in the list is the one that went into the queue, so only it is
                // canceled. The rest are dropped, and their UI listeners are never called.
                final CacheRequest lastRequest = cacheRequests.getFirst();
                cacheRequests.clear();
                lastRequest.cancel();
            }
        }
    }

    private void enqueue(final CacheRequest request) {
        request.setListener(createListener());
        request.setSequence(nextSequence());

        synchronized (waitingRequests) {
            // The URL is already pending, so the request only waits for the queued one's result.
            if (waitingRequests.containsKey(request.url)) {
                LinkedList<CacheRequest> stagedRequests = waitingRequests.get(request.url);
                // Values are never stored as null, so this branch only guards against a missing
                // list.
                if (stagedRequests == null) {
                    stagedRequests = new LinkedList<CacheRequest>();
                }
                stagedRequests.add(request);
                waitingRequests.put(request.url, stagedRequests);
            } else {
                LinkedList<CacheRequest> stagedRequests = new LinkedList<CacheRequest>();
                stagedRequests.add(request);
                waitingRequests.put(request.url, stagedRequests);
                // Only the first request for a URL reaches the dispatcher.
                requestQueue.add(request);
            }
        }
    }

    /**
     * Each request gets its own listener, but all of them share waitingRequests.
     */
    private CacheEventListener createListener() {
        return new CacheEventListener() {
            @Override
            public void onHttpEvent(CacheRequest cacheRequest, HttpCacheResponseType responseType, Object data, UIHttpCacheEventListener.From fromType) {
                synchronized (waitingRequests) {
                    // Removing the list first means a later event for the same URL finds nothing,
                    // and a new get for that URL starts a fresh fetch.
                    final LinkedList<CacheRequest> cacheRequests = waitingRequests.remove(cacheRequest.url);
                    if (cacheRequests != null) {
                        // Every request staged for the url has its UI listener called.
                        for (CacheRequest request : cacheRequests) {
                            final UIHttpCacheEventListener uiListener = request.getUiListener();
                            if (uiListener != null) {
                                uiListener.onUIHttpEvent(request.cacheFilePath, request.url, responseType, data, fromType);
                            }
                            // Cleared after one delivery so the request stops holding the caller's
                            // listener.
                            request.setUiListener(null);
                        }
                        cacheRequests.clear();
                    }
                }
            }
        };
    }

    private int nextSequence() {
        // Starts at 1 and increases, giving FIFO order among requests of equal priority.
        return sequence.incrementAndGet();
    }
}
