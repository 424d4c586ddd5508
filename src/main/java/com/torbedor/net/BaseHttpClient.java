/*
 * Adapts the request engine inherited from BaseHttpRequest to a simpler callback. bindListener
 * wraps an HttpChannelListener in an HttpEventListener that drops the request argument and
 * forwards only the message and payload. Most post methods first rewrite the URL with
 * DnsManager.getFixedUrl, then hand it to an inherited fetch routine. Subclasses supply the logger
 * through createLogger, which the constructor calls before any listener is bound.
 */
package com.torbedor.net;

import app.dns.DnsManager;

import java.util.Map;

@Deprecated
public abstract class BaseHttpClient extends BaseHttpRequest {

    private static final String CHANNEL_TAG = "httpschannel";

    private HttpChannelListener listener;

    /**
     * The constructor calls the createLogger hook, so an override runs before the subclass's own
     * field initialisers have run.
     */
    public BaseHttpClient(final HttpChannelListener httpEventListener) {
        super();

        logger = createLogger();
        bindListener(httpEventListener);

    }

    /**
     * The adapter reads the listener field on each event. Calling this again therefore sends every
     * later event to the new listener.
     */
    protected void bindListener(final HttpChannelListener httpEventListener) {
        listener = httpEventListener;
        final HttpEventListener clientListener = new HttpEventListener() {

            @Override
            public void onHttpEvent(BaseHttpRequest httpClient, int message, Object param1) {

                listener.onHttpEvent(message, param1);
            }

        };
        this.setOnHttpEventListener(clientListener);
    }

    public void onPostImageFile(String url, String fileName, Map<String, String> paramArray,
                                boolean isClearFile) {
        url = DnsManager.getInstance().getFixedUrl(url);
        getUrlFilePost(url, paramArray, fileName, isClearFile);
    }

    /**
     * Passes url to getUrlFilePost as given, with isClearFile set to true.
     */
    public void onPostImageFile(String url, String fileName, Map<String, String> paramArray) {

        getUrlFilePost(url, paramArray, fileName, true);
    }

    public void onPostSync(String url, Map<String, String> paramArray) {

        url = DnsManager.getInstance().getFixedUrl(url);
        getUrlStringSync(url, paramArray);
    }

    public void onPost(String url, Map<String, String> paramArray) {
        url = DnsManager.getInstance().getFixedUrl(url);
        getUrlString(url, paramArray);
    }
    /**
     * Headers are set before getUrlString so that they apply to this request.
     */
    public void onPostByFormData(String url, Map<String, String> headerParams, Map<String, String> paramArray) {
        url = DnsManager.getInstance().getFixedUrl(url);
        setRequestProperty(headerParams);
        getUrlString(url, paramArray);
    }
}
