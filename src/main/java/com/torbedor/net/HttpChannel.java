/*
 * Adapts the base request to the app's logging, network type and URL rewriting, and adds a string
 * cache around GET, POST and byte requests. requestWithCache installs a CacheSavingListener in
 * front of the caller's listener, so finished network results are written to a FileResponseCache
 * keyed by the trimmed URL and a version. Depending on the CacheMode, it then either runs the
 * network request directly or first checks the cache on a TaskExecutor thread. The saver removes
 * itself when a request finishes or fails, and cancel both stops pending cache checks and restores
 * the caller's listener.
 */
package com.torbedor.net;

import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.tools.LOG;

import java.util.Map;

/**
 * 应用内的http请求通道: 日志走LOG, 网络状态取自Device, url经UrlTransformer转换.
 * getUrlString(url, requestType, version)按{@link CacheMode}先读本地缓存, 缓存内容交给
 * {@link HttpCacheAvailableListener}判断是否可用, 网络返回的字符串按version存为缓存.
 */
public class HttpChannel extends BaseHttpRequest {

    /**
     * 缓存模式, getRequstType()为getUrlString的requestType; 其它取值均为仅网络
     */
    public enum CacheMode {
        /** 只请求网络 */
        NET_ONLY(10),
        /** 先读缓存, 再请求网络 */
        CACHE_THEN_NET(11),
        /** 只读缓存 */
        CACHE_ONLE(12),
        /** 缓存可用时不再请求网络 */
        CACHE_ELSE_NET(13);

        private final int mRequestType;

        CacheMode(int requestType) {
            mRequestType = requestType;
        }

        public int getRequstType() {
            return mRequestType;
        }

        /**
         * Maps a getUrlString requestType back to its mode; any unknown number, for example 0 or
         * 99, falls back to NET_ONLY.
         */
        static CacheMode valueOf(int requestType) {
            for (CacheMode mode : values()) {
                if (mode.mRequestType == requestType) {
                    return mode;
                }
            }
            return NET_ONLY;
        }
    }

    private HttpCacheAvailableListener mCacheAvailableListener;
    private boolean mIgnoreHttpsConf;
    /**
     * Volatile because cancel sets it on the caller's thread while the cache task reads it on a
     * TaskExecutor thread.
     */
    private volatile boolean mCacheTaskCanceled;

    public HttpChannel() {
        super();
    }

    /**
     * The adapter drops the request argument and calls the listener only when it is non-null.
     */
    public HttpChannel(final HttpChannelListener listener) {
        super();
        setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(BaseHttpRequest httpClient, int eventType, Object data) {
                if (listener != null) {
                    listener.onHttpEvent(eventType, data);
                }
            }
        });
    }

    @Override
    protected HttpLogger createLogger() {
        return new HttpLogger() {
            @Override
            public void I(String tag, String info) {
                LOG.I(tag, info);
            }

            @Override
            public void E(String tag, String info) {
                LOG.E(tag, info);
            }
        };
    }

    @Override
    protected NetWork createNetworkInfo() {
        return new NetWork() {
            @Override
            public int getNetWorkType() {
                return Device.getNetType();
            }
        };
    }

    @Override
    protected String filterUrl(String originUrl) {
        // UrlTransformer is skipped once isIgnoreHttpsConf(true) has been called.
        return mIgnoreHttpsConf ? originUrl : UrlTransformer.transformUrl(originUrl);
    }

    /**
     * 为true时不按下发的https配置改写地址
     */
    public void isIgnoreHttpsConf(boolean ignore) {
        mIgnoreHttpsConf = ignore;
    }

    /**
     * 表单POST, 结果为字符串
     */
    public void onPost(String url, Map<String, String> params) {
        getUrlString(url, params);
    }

    public void setOnHttpCacheAvailableListener(HttpCacheAvailableListener listener) {
        mCacheAvailableListener = listener;
    }

    /**
     * GET字符串, 按requestType({@link CacheMode#getRequstType()})读缓存, 网络结果均按version存为缓存;
     * version不同的缓存互不相用. 读缓存与判断在后台线程进行
     */
    public void getUrlString(final String url, int requestType, int version) {
        requestWithCache(url, requestType, version, new Runnable() {
            @Override
            public void run() {
                getUrlString(url);
            }
        });
    }

    /**
     * POST字符串, 缓存规则同{@link #getUrlString(String, int, int)}
     */
    public void getUrlString(final String url, final byte[] postData, int requestType, int version) {
        requestWithCache(url, requestType, version, new Runnable() {
            @Override
            public void run() {
                getUrlString(url, postData);
            }
        });
    }

    /**
     * GET字节, 缓存规则同{@link #getUrlString(String, int, int)}, 字节按UTF-8存为缓存
     */
    public void getUrlByteArray(final String url, int requestType, int version) {
        requestWithCache(url, requestType, version, new Runnable() {
            @Override
            public void run() {
                getUrlByteArray(url);
            }
        });
    }

    private void requestWithCache(final String url, int requestType, int version, final Runnable netRequest) {
        final CacheMode mode = CacheMode.valueOf(requestType);
        mCacheTaskCanceled = false;
        // A null url skips both cache reading and saving; the request runs with whatever listener
        // is currently set.
        if (url == null) {
            netRequest.run();
            return;
        }
        final CacheFile cacheFile = new FileResponseCache(cacheKey(url) + "#" + version);
        HttpEventListener current = mHttpEventListener;
        // If a saver from an earlier request is still installed, the listener it wraps is taken
        // instead, so savers never wrap each other.
        final HttpEventListener origin = current instanceof CacheSavingListener ? ((CacheSavingListener) current).mOrigin : current;
        final CacheSavingListener saver = new CacheSavingListener(origin, cacheFile);
        // The saver is installed before any request runs, so every mode that reaches the network,
        // NET_ONLY included, writes its result to the cache.
        setOnHttpEventListener(saver);
        if (mode == CacheMode.NET_ONLY) {
            netRequest.run();
            return;
        }
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (mCacheTaskCanceled) {
                    return;
                }
                boolean available = false;
                HttpCacheAvailableListener cacheListener = mCacheAvailableListener;
                // Without an availability listener the cache is never usable; the loaded text goes
                // only to that listener, not to the event listener.
                if (cacheListener != null && cacheFile.exists()) {
                    String cache = cacheFile.load();
                    available = cache != null && cacheListener.isCacheAvailable(cache);
                }
                // CACHE_ONLE never touches the network and sends an error event when the cache is
                // unusable; CACHE_THEN_NET always continues to the network; CACHE_ELSE_NET does so
                // only when the cache is unusable. Example: CACHE_ELSE_NET with a usable cache
                // skips the request and falls through to remove the saver.
                if (mode == CacheMode.CACHE_ONLE) {
                    if (!available && origin != null) {
                        origin.onHttpEvent(HttpChannel.this, HttpConstants.EVENT_ON_ERROR, "cache invalid");
                    }
                } else if (!mCacheTaskCanceled && (mode == CacheMode.CACHE_THEN_NET || !available)) {
                    // Returning here keeps the saver installed, so the network result is cached
                    // and the saver unhooks itself on finish or error.
                    netRequest.run();
                    return;
                }
                // Reached when no network request follows (cache only, usable cache, or
                // cancelled), so the caller's listener is put back.
                detachCacheSaving(saver);
            }
        });
    }

    /**
     * Restores the wrapped listener only while this saver is still the current one, so an older
     * saver never replaces a newer request's saver.
     */
    private void detachCacheSaving(HttpEventListener saver) {
        if (saver instanceof CacheSavingListener && mHttpEventListener == saver) {
            setOnHttpEventListener(((CacheSavingListener) saver).mOrigin);
        }
    }

    /**
     * 网络返回的字符串存为缓存, 再交给业务的回调
     */
    private static class CacheSavingListener implements HttpEventListener {
        /**
         * The caller's listener, which may be null; events are forwarded to it after saving.
         */
        private final HttpEventListener mOrigin;
        private final CacheFile mCacheFile;

        CacheSavingListener(HttpEventListener origin, CacheFile cacheFile) {
            mOrigin = origin;
            mCacheFile = cacheFile;
        }

        @Override
        public void onHttpEvent(BaseHttpRequest httpClient, int eventType, Object data) {
            // Byte results are turned into a UTF-8 string before saving, so binary bodies are
            // stored as text.
            if (eventType == HttpConstants.EVENT_ON_FINISH_STRING && data instanceof String) {
                mCacheFile.save((String) data);
            } else if (eventType == HttpConstants.EVENT_ON_FINISH_BYTE_ARRAY && data instanceof byte[]) {
                mCacheFile.save(new String((byte[]) data, java.nio.charset.StandardCharsets.UTF_8));
            }
            // Finish and error events end the request, so the saver unhooks itself before
            // forwarding; progress and other events pass through with the saver still installed.
            if ((eventType == HttpConstants.EVENT_ON_FINISH_STRING || eventType == HttpConstants.EVENT_ON_FINISH_BYTE_ARRAY
                    || eventType == HttpConstants.EVENT_ON_ERROR) && httpClient instanceof HttpChannel) {
                ((HttpChannel) httpClient).detachCacheSaving(this);
            }
            // Saving happens before forwarding, so the cache file is already written when the
            // caller's listener sees the finish event.
            if (mOrigin != null) {
                mOrigin.onHttpEvent(httpClient, eventType, data);
            }
        }
    }

    /**
     * 也取消尚未发出的读缓存任务
     */
    @Override
    public void cancel() {
        // Setting the flag first stops a cache task that has not yet reached its checks from
        // starting the network request.
        mCacheTaskCanceled = true;
        detachCacheSaving(mHttpEventListener);
        super.cancel();
    }

    /**
     * 缓存key: 去掉随会话与网络变化的参数及签名
     */
    private static String cacheKey(String url) {
        // Drops any query parameter starting with rgt, zysid or zyeid, and those named exactly p1,
        // p3, p21 or zysign; kept parameters are joined with a trailing '&'. Example:
        // "h/a?b=1&p1=x&p10=y" becomes "h/a?b=1&p10=y&". A URL without '?' is returned unchanged.
        int index = url.indexOf('?');
        if (index < 0) {
            return url;
        }
        StringBuilder sb = new StringBuilder(url.substring(0, index + 1));
        for (String param : url.substring(index + 1).split("&")) {
            if (!param.startsWith("rgt") && !param.startsWith("zysid")
                    && !param.startsWith("zyeid") && !param.startsWith("p1=") && !param.startsWith("p3=")
                    && !param.startsWith("p21=") && !param.startsWith("zysign=")) {
                sb.append(param).append('&');
            }
        }
        return sb.toString();
    }
}
