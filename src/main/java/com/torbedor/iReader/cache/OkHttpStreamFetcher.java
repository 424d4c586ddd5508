/*
 * Fetches an image over HTTP with OkHttp for one GlideUrl, copying the model's headers into the
 * request and running the call synchronously on the caller's thread. loadData opens the response
 * and keeps both the body and the wrapped stream in fields, and cleanup closes them afterwards, so
 * cleanup must follow every loadData call, including one that throws. The model's cache key serves
 * as the fetcher id.
 */
package com.torbedor.iReader.cache;

import com.torbedor.iReader.cache.glide.Priority;
import com.torbedor.iReader.cache.glide.load.data.DataFetcher;
import com.torbedor.iReader.cache.glide.load.model.GlideUrl;
import com.torbedor.iReader.cache.glide.util.ContentLengthInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class OkHttpStreamFetcher implements DataFetcher<InputStream> {
    private final OkHttpClient client;
    private final GlideUrl glideUrl;
    private InputStream stream;
    /**
     * Stored before the status check so cleanup can close it even when loadData throws.
     */
    private ResponseBody responseBody;

    public OkHttpStreamFetcher(OkHttpClient client, GlideUrl glideUrl) {
        this.client = client;
        this.glideUrl = glideUrl;
    }

    @Override
    public InputStream loadData(Priority priority) throws Exception {
        Request.Builder requestBuilder = new Request.Builder().url(glideUrl.toStringUrl());
        Map<String, String> headers = glideUrl.getHeaders();
        for (Map.Entry<String, String> headerEntry : headers.entrySet()) {
            requestBuilder.addHeader(headerEntry.getKey(), headerEntry.getValue());
        }
        Request request = requestBuilder.build();
        // execute blocks until the response headers arrive, so loadData must not run on the main
        // thread.
        Response response = client.newCall(request).execute();
        responseBody = response.body();
        if (!response.isSuccessful()) {
            // Any status outside 200 to 299 raises an IOException with the code, such as "Request
            // failed with code: 404".
            throw new IOException("Request failed with code: " + response.code());
        }

        // OkHttp reports -1 when the length is unknown; the value is passed on unchanged to the
        // wrapping stream.
        long contentLength = responseBody.contentLength();
        stream = ContentLengthInputStream.obtain(responseBody.byteStream(), contentLength);
        return stream;
    }

    @Override
    public void cleanup() {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
            }
        }
        if (responseBody != null) {
            responseBody.close();
        }
    }

    @Override
    public String getId() {
        // Requests with the same cache key share one id.
        return glideUrl.getCacheKey();
    }

    @Override
    public void cancel() {
    }
}
