/*
 * Represents one cached HTTP fetch: its URL, response type, cache flags and an on-disk path built
 * from an MD5 hex digest of the URL. DiskCacheDispatcher takes it from a priority queue and hands
 * it a DiskCache through setDiskCache. It calls startNetRequest when the disk copy cannot be used.
 * setDiskCache must run before a network response arrives, because onNetData writes through that
 * cache. A network response is parsed into a CacheEntry, written to a ".ip" temp file, renamed
 * onto the cache path, then decoded and passed to the CacheEventListener that HttpCacheManager
 * sets.
 */
package com.torbedor.net.httpCache;

import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpConstants;
import com.torbedor.net.HttpEventListener;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

/**
 * 一个缓存请求
 */
class CacheRequest implements Comparable<CacheRequest> {

    private static final String filePrefix = "http_";
    String url;
    HttpCacheResponseType responseType;
    boolean enableDiskCache;
    boolean enableExpired;
    /**
     * The dispatcher reads the entry at this path, and it is also passed to UI listeners.
     */
    String cacheFilePath;
    private boolean canceled;
    private HttpChannel channel;
    private CacheEventListener listener;
    private UIHttpCacheEventListener uiListener;
    /**
     * Boxed so that compareTo unboxes it; setSequence must run before the request is queued or
     * compared.
     */
    private Integer sequence;
    private DiskCache diskCache;
    /**
     * The entry is written here first and then renamed onto cacheFilePath.
     */
    private String tempFilePath;

    CacheRequest(String url, String baseCacheDir, HttpCacheResponseType responseType) {
        this.responseType = responseType;
        this.url = url;
        enableDiskCache = true;
        enableExpired = true;

        // MD5 gives 16 bytes, so the name is 32 lowercase hex characters.
        String fileName = md5Hex(this.url);
        File folder = new File(baseCacheDir);
        if (!folder.exists() || !folder.isDirectory()) {
            folder.mkdir();
        }
        // For a base of "a/" the path is "a/<hex>"; for "a" it becomes "a/http_<hex>". The same
        // URL therefore maps to different names depending on how the folder is written.
        if (baseCacheDir.endsWith("/")) {
            cacheFilePath = baseCacheDir + fileName;
        } else {
            cacheFilePath = baseCacheDir + File.separator + filePrefix + fileName;
        }

        tempFilePath = cacheFilePath + ".ip";
    }

    /**
     * These flags replace the defaults of true set by the other constructor.
     */
    CacheRequest(String url, String baseCacheDir, boolean isEnableDiskCache, boolean isEnableExpired, HttpCacheResponseType responseType) {
        this(url, baseCacheDir, responseType);
        this.enableExpired = isEnableExpired;
        this.enableDiskCache = isEnableDiskCache;
    }

    void disableDiskCache() {
        this.enableDiskCache = false;
    }

    void disableExpired() {
        this.enableExpired = false;
    }

    synchronized void setListener(CacheEventListener listener) {
        this.listener = listener;
    }

    synchronized CacheEventListener getListener() {
        return listener;
    }

    synchronized void setUiListener(UIHttpCacheEventListener listener) {
        this.uiListener = listener;
    }

    synchronized UIHttpCacheEventListener getUiListener() {
        return uiListener;
    }

    void cancel() {
        if (channel != null) {
            channel.cancel();
        }

        channel = null;
        // Once set, onNetData skips decoding and delivery; an EVENT_ON_ERROR still reaches
        // deliverError.
        canceled = true;
    }

    boolean isCanceled() {
        return canceled;
    }

    void startNetRequest() {
        channel = new HttpChannel();
        channel.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(BaseHttpRequest httpClient, int event, Object param) {
                // An error event reports Error. A finished byte-array event with a null body also
                // reports Error. Other events are ignored.
                switch (event) {
                    case HttpConstants.EVENT_ON_ERROR: // request failed
                        deliverError();
                        break;
                    case HttpConstants.EVENT_ON_FINISH_BYTE_ARRAY: // response body received
                        if (!canceled) {
                            if (param == null) {
                                deliverError();
                                return;
                            }
                            // The response header map is passed on to drive gzip detection and
                            // charset choice.
                            onNetData((byte[]) param, UIHttpCacheEventListener.From.Net, channel.getResponseProperty());
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        // Compressed bodies are unzipped in onNetData when the headers say gzip.
        channel.enableGZip();
        channel.getUrlByteArray(url);
    }

    final void setSequence(int sequence) {
        this.sequence = sequence;
    }

    /**
     * With every request NORMAL, compareTo falls through to the sequence number.
     */
    Priority getPriority() {
        return Priority.NORMAL;
    }

    @Override
    public int compareTo(CacheRequest other) {
        Priority left = getPriority();
        Priority right = other.getPriority();
        // A higher ordinal sorts first: HIGH against NORMAL gives 1-2=-1, so HIGH goes first.
        // Equal priorities go in arrival order: sequence 3 against 5 gives -2.
        return left == right ? this.sequence - other.sequence : right.ordinal() - left.ordinal();
    }

    protected void setDiskCache(DiskCache diskBaseCache) {
        this.diskCache = diskBaseCache;
    }

    protected boolean cacheFileExists() {
        return new File(cacheFilePath).exists();
    }

    private void onNetData(byte[] data, UIHttpCacheEventListener.From fromType, Map<String, String> cookies) {
        CacheEntry entry = CacheEntry.parse(data, cookies);
        // A body that does not parse is not stored, but it is still decoded and delivered below.
        if (enableDiskCache && entry != null) {
            diskCache.put(tempFilePath, entry);
            moveTempToCache();
        }
        // Runs after every network response, canceled or not, so the folder is pulled back to 50
        // files.
        CacheDirectory.getInstance().trimCache();
        // A canceled request may still have written its entry to disk, but it delivers nothing.
        if (!isCanceled()) {
            Object result = null;
            boolean isGzip = (HttpCacheUtils.isGZip(cookies));
            LOG.I("HttpChannelCache", "Cache By Http isGzip" + isGzip);
            byte[] responseBytes = data;
            if (isGzip) {
                responseBytes = HttpCacheUtils.unGZip(responseBytes);
            }

            try {
                switch (responseType) {
                    case Strings:
                        result = new String(responseBytes, HttpCacheUtils.parseCharset(cookies));
                        break;
                    case Bytes:
                        result = responseBytes;
                        break;
                    // Any other response type delivers a null result.
                    default:
                        break;
                }

                if (listener != null) {
                    listener.onHttpEvent(this, responseType, result, fromType);
                }
            } catch (Exception e) {
                // A failure to build the String, for example an unsupported charset, becomes an
                // Error event.
                deliverError();
            }
        }
    }

    private void deliverError() {
        if (listener != null) {
            listener.onHttpEvent(this, HttpCacheResponseType.Error, null, UIHttpCacheEventListener.From.Net);
        }
    }

    private boolean moveTempToCache() {
        File tempFile = new File(tempFilePath);
        File finalFile = new File(cacheFilePath);
        if (tempFile.exists()) {
            // deleteOnExit deletes nothing now; it only marks finalFile for removal when the VM
            // exits.
            finalFile.deleteOnExit();
        }
        return tempFile.renameTo(finalFile);
    }

    /**
     * Encodes with the platform default charset. Returns the empty string for a null value or when
     * MD5 is unavailable.
     */
    private String md5Hex(String val) {
        String result = "";
        if (val != null) {
            MessageDigest md5 = null;
            try {
                md5 = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                return result;
            }
            md5.update(val.getBytes());
            byte[] m = md5.digest();
            result = toHex(m);
        }
        return result;
    }

    private String toHex(byte buffer[]) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < buffer.length; i++) {
            // Formatter treats a negative byte as unsigned: -1 prints as "ff" and 10 prints as
            // "0a", so each byte always gives two characters.
            sb.append(String.format("%02x", buffer[i]));
        }
        return sb.toString();
    }

    /**
     * Declaration order sets the ordinal, so IMMEDIATE is highest and LOW is lowest in compareTo.
     */
    enum Priority {
        LOW, NORMAL, HIGH, IMMEDIATE;
        Priority() {
        }
    }
}
