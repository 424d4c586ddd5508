/*
 * Adapts the com.torbedor.net HTTP classes to the INetBinder interface. Each request method
 * creates a fresh HttpChannel, or a CachedHttpClient for onPost, and attaches an adapter that
 * turns the caller's IHttpListener into the library's listener type. It then starts the request
 * and stores a weak reference to it in a map keyed by its hashCode. That hashCode is the handle
 * returned to the caller, and cancelHttpChannel uses it to find and cancel the request. The
 * remaining methods delegate to URL and AccountLoginBase or return null.
 */
package com.torbedor.iReader.module.driver.net;

import android.os.Bundle;

import com.torbedor.iReader.account.AccountLoginBase;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.module.idriver.Callback;
import com.torbedor.iReader.module.idriver.net.IHttpListener;
import com.torbedor.iReader.module.idriver.net.INetBinder;
import com.torbedor.iReader.module.idriver.net.bean.DATA_ON_ERR_STATUS;
import com.torbedor.iReader.module.idriver.net.bean.DATA_ON_FILE;
import com.torbedor.iReader.module.idriver.net.bean.DATA_ON_RECV;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.FileDownloadInfo;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpConstants;
import com.torbedor.net.HttpEventListener;
import com.torbedor.net.HttpChannelListener;
import com.torbedor.net.HttpResult;
import com.torbedor.net.ProgressInfo;
import com.torbedor.net.CachedHttpClient;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@VersionCode(761)
public class NetBinder implements INetBinder {
    /**
     * Maps each returned handle to its request. The weak references mean this map never keeps a
     * request alive; once a request is collected, its handle cancels nothing. Entries are removed
     * only in cancelHttpChannel.
     */
    private ConcurrentHashMap<Integer, WeakReference<BaseHttpRequest>> channels = new ConcurrentHashMap<>();

    public NetBinder() {
    }

    @Override
    public int getUrlString(String url, byte[] request, int postWay, IHttpListener listener) {
        HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(createChannelListener(listener));
        // A null body selects the overload without one. In both branches postWay and the trailing
        // 0 pass through unchanged, and the URL goes through URL.appendURLParam.
        if (request == null) {
            channel.getUrlString(URL.appendURLParam(url), postWay, 0);
        } else {
            channel.getUrlString(URL.appendURLParam(url), request, postWay, 0);
        }
        // The int returned is the key the channel is stored under; passing it to cancelHttpChannel
        // stops this request.
        int hashCode = channel.hashCode();
        channels.put(hashCode, new WeakReference<BaseHttpRequest>(channel));
        return hashCode;
    }

    @Override
    public int getUrlString(String url, Map header, IHttpListener listener) {
        HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(createChannelListener(listener));
        // Unlike the other request methods, this URL is sent as given, without URL.appendURLParam,
        // and the header map is handed straight to the channel.
        channel.getUrlString(url, header);
        int hashCode = channel.hashCode();
        channels.put(hashCode, new WeakReference<BaseHttpRequest>(channel));
        return hashCode;
    }

    @Override
    public int getUrlByteArray(String url, byte[] request, IHttpListener listener) {
        HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(createChannelListener(listener));
        channel.getUrlByteArray(URL.appendURLParam(url), request);
        int hashCode = channel.hashCode();
        channels.put(hashCode, new WeakReference<BaseHttpRequest>(channel));
        return hashCode;
    }

    @Override
    public int getUrlFile(String url, String pathSave, IHttpListener listener) {
        HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(createChannelListener(listener));
        channel.getUrlFile(URL.appendURLParam(url), pathSave);
        int hashCode = channel.hashCode();
        channels.put(hashCode, new WeakReference<BaseHttpRequest>(channel));
        return hashCode;
    }

    @Override
    public int onPost(String postUrl, Map<String, String> ps, IHttpListener listener) {
        // onPost goes through CachedHttpClient rather than HttpChannel, so it takes the
        // HttpChannelListener form of the listener.
        CachedHttpClient client = new CachedHttpClient(createListener(listener));
        client.onPost(postUrl, ps);
        int hashCode = client.hashCode();
        // CachedHttpClient is stored as a BaseHttpRequest, so cancelHttpChannel handles it the
        // same way as an HttpChannel.
        channels.put(hashCode, new WeakReference<BaseHttpRequest>(client));
        return hashCode;
    }

    @Override
    public void cancelHttpChannel(int hashCode) {
        // Removing first drops the handle even when the request has already been collected. An
        // unknown or already cancelled handle finds null and returns with no effect.
        WeakReference<BaseHttpRequest> weakRef = channels.remove(hashCode);
        if (weakRef == null || weakRef.get() == null) {
            return;
        }
        BaseHttpRequest channel = weakRef.get();
        channel.cancel();
    }

    /**
     * Returns null when no listener is given, so the channel gets no listener and its events are
     * not forwarded. EVENT_ON_RECV, EVENT_ON_FINISH_FILE and EVENT_ON_HTTPS_ERR_STATUS are copied
     * into idriver bean types so callers never see com.torbedor.net classes; every other event
     * passes msg through unchanged.
     */
    private HttpEventListener createChannelListener(final IHttpListener listener) {
        return listener == null ? null : new HttpEventListener() {
            @Override
            public void onHttpEvent(BaseHttpRequest channel, int event, Object msg) {
                Object tmpVal = msg;
                switch (event) {
                    case HttpConstants.EVENT_ON_RECV: // received data progress
                        // The cast inside the converter assumes EVENT_ON_RECV always carries a
                        // ProgressInfo; any other type throws ClassCastException on the network
                        // callback.
                        tmpVal = convertRecvData(msg);
                        break;
                    case HttpConstants.EVENT_ON_FINISH_FILE: // file data
                        tmpVal = convertFileData(msg);
                        break;
                    case HttpConstants.EVENT_ON_HTTPS_ERR_STATUS: // error status
                        tmpVal = convertErrData(msg);
                        break;
                }
                // Unlisted events reach the caller with msg untouched, and the three listed ones
                // arrive converted; the event number is the same in every case.
                listener.onHttpEvent(event, tmpVal);
            }
        };
    }

    /**
     * Makes the same conversions as createChannelListener, but for CachedHttpClient, whose
     * listener gets no request argument, and returns null for a null listener. When an event is
     * added, keep both switch blocks in step.
     */
    private HttpChannelListener createListener(final IHttpListener listener) {
        return listener == null ? null : new HttpChannelListener() {
            @Override
            public void onHttpEvent(int event, Object msg) {
                Object tmpVal = msg;
                switch (event) {
                    case HttpConstants.EVENT_ON_RECV: // received data progress
                        tmpVal = convertRecvData(msg);
                        break;
                    case HttpConstants.EVENT_ON_FINISH_FILE: // file data
                        tmpVal = convertFileData(msg);
                        break;
                    case HttpConstants.EVENT_ON_HTTPS_ERR_STATUS: // error status
                        tmpVal = convertErrData(msg);
                        break;
                }
                listener.onHttpEvent(event, tmpVal);
            }
        };
    }

    /**
     * Copies the progress counts from the library's ProgressInfo into a new DATA_ON_RECV. A null
     * msg throws NullPointerException at the first field read.
     */
    private DATA_ON_RECV convertRecvData(Object data) {
        DATA_ON_RECV recv = new DATA_ON_RECV();
        recv.contentLength = ((ProgressInfo) data).contentLength;
        recv.recvLength = ((ProgressInfo) data).recvLength;
        return recv;
    }

    /**
     * Builds a DATA_ON_FILE from a FileDownloadInfo, copying path, size, written length and
     * last-modified time. Any other msg type throws ClassCastException.
     */
    private DATA_ON_FILE convertFileData(Object data) {
        DATA_ON_FILE file = new DATA_ON_FILE();
        file.lastModified = ((FileDownloadInfo) data).lastModified;
        file.filePathName = ((FileDownloadInfo) data).filePathName;
        file.fileSize = ((FileDownloadInfo) data).fileSize;
        file.fileWriteLength = ((FileDownloadInfo) data).fileWriteLength;
        return file;
    }

    /**
     * Copies the status code and body into DATA_ON_ERR_STATUS. The data field is assigned by
     * reference, so both objects share it.
     */
    private DATA_ON_ERR_STATUS convertErrData(Object data) {
        DATA_ON_ERR_STATUS err = new DATA_ON_ERR_STATUS();
        err.statusCode = ((HttpResult) data).statusCode;
        err.data = ((HttpResult) data).data;
        return err;
    }

    /**
     * This method and the next two delegate unchanged to AccountLoginBase.addSignParam,
     * URL.appendURLParamNoSign and URL.URL_BASE_PHP.
     */
    @Override
    public void addSignParam(Map<String, String> urlSign) {
        AccountLoginBase.addSignParam(urlSign);
    }

    @Override
    public String appendURLParamNoSign(String urlString) {
        return URL.appendURLParamNoSign(urlString);
    }

    @Override
    public String getPhpBaseUrl() {
        return URL.URL_BASE_PHP;
    }

    @Override
    public Bundle transact(Bundle data, Callback callback) {
        return null;
    }

    @Override
    public Object transactObject(int 方法_id, Object data, Callback callback) {
        return null;
    }
}
