/*
 * Holds a request URL with an optional timeout, retry count and three string maps for headers,
 * body fields and query parameters, for a caller to read back; it sends nothing itself.
 */
package app.dns.parse;

import android.support.v4.util.ArrayMap;

public class HttpRequestParams {

    private String url;
    /**
     * timeOut and retryCount stay 0 until set.
     */
    private int timeOut;
    private int retryCount;
    /**
     * Each map is created on its first add, so its getter returns null until then; adding an
     * existing key replaces its value.
     */
    private ArrayMap<String, String> head;
    private ArrayMap<String, String> body;
    private ArrayMap<String, String> params;

    public HttpRequestParams(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void addHead(String key, String value) {
        if (head == null) {
            head = new ArrayMap<>();
        }
        head.put(key, value);
    }

    public void addBody(String key, String value) {
        if (body == null) {
            body = new ArrayMap<>();
        }
        body.put(key, value);
    }

    public void addParams(String key, String value) {
        if (params == null) {
            params = new ArrayMap<>();
        }
        params.put(key, value);
    }

    public ArrayMap<String, String> getHead() {
        return head;
    }

    public ArrayMap<String, String> getBody() {
        return body;
    }

    public ArrayMap<String, String> getParams() {
        return params;
    }

    public void setTimeOut(int time) {
        this.timeOut = time;
    }

    public int getTimeOut() {
        return timeOut;
    }

    public void setRetryCount(int count) {
        this.retryCount = count;
    }

    public int getRetryCount() {
        return retryCount;
    }

}
