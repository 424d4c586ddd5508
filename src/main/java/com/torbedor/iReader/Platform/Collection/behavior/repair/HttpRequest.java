/*
 * Sends one blocking request through HttpURLConnection and reads the whole reply into text. Set
 * the body with setPostParams or setPostEntry before calling performRequest; the last setter
 * called decides both the body and the content type. A GET sends no body even if one was set.
 */
package com.torbedor.iReader.Platform.Collection.behavior.repair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * A blocking HTTP request of the log uploaders: form parameters or a raw body, posted (method 1)
 * or fetched (method 0).
 */
public class HttpRequest {

    public static final int METHOD_GET = 0;
    public static final int METHOD_POST = 1;

    /**
     * The same 15-second limit applies to connecting and to reading.
     */
    private static final int TIMEOUT = 15000;

    private final int mMethod;
    private byte[] mPostEntry;
    private String mContentType = "application/octet-stream";

    public HttpRequest(int method) {
        mMethod = method;
    }

    public void setPostParams(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        try {
            // Pairs follow the map's iteration order. For example, a=1 2 and b=null encode as
            // a=1+2&b=, since URLEncoder turns a space into + and a null value is sent as empty.
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
            }
            mPostEntry = sb.toString().getBytes("UTF-8");
        } catch (IOException e) {
            // An encoding failure leaves an empty body, but the form content type is still set.
            mPostEntry = new byte[0];
        }
        mContentType = "application/x-www-form-urlencoded";
    }

    public void setPostEntry(byte[] entry) {
        mPostEntry = entry;
        mContentType = "application/octet-stream";
    }

    public HttpResponse performRequest(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            if (mMethod == METHOD_POST) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", mContentType);
                OutputStream out = conn.getOutputStream();
                // With no body set, the output stream is still opened and closed, so the POST goes
                // out empty.
                if (mPostEntry != null) {
                    out.write(mPostEntry);
                }
                out.close();
            }
            int code = conn.getResponseCode();
            // From status 400 upward the reply is read from the error stream, which can be null;
            // that is why there is a check before reading.
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            if (in != null) {
                byte[] b = new byte[4096];
                int n;
                while ((n = in.read(b)) != -1) {
                    buf.write(b, 0, n);
                }
                in.close();
            }
            // The body is always decoded as UTF-8. An error status is returned in the response
            // rather than thrown.
            return new HttpResponse(code, buf.toString("UTF-8"));
        } finally {
            // The connection is released even when writing or reading throws.
            conn.disconnect();
        }
    }
}
