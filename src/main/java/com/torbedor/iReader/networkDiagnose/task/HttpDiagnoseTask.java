/*
 * Opens an HttpURLConnection with connect and read timeouts and caching off, then requires status
 * 200. It reads the whole body into memory in 4 KB chunks and decodes it as UTF-8. Any exception,
 * including the status failure or a timeout, propagates and becomes a DiagnoseException.
 */
package com.torbedor.iReader.networkDiagnose.task;

import com.torbedor.iReader.networkDiagnose.item.HttpDiagnoseResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a URL and keeps the body; a status other than 200 fails the check.
 */
public class HttpDiagnoseTask extends DiagnoseTask<HttpDiagnoseResult> {

    /**
     * Sets 15000 ms each for connecting and for every read wait.
     */
    private static final int TIMEOUT = 15000;

    private final String url;

    public HttpDiagnoseTask(DiagnoseCallback<HttpDiagnoseResult> callback, String url) {
        super(callback);
        this.url = url;
    }

    @Override
    protected HttpDiagnoseResult diagnose() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        // Caching is turned off so the check reaches the server instead of a stored copy.
        connection.setUseCaches(false);
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // For example, a 404 fails here with the message "HTTP 404".
                throw new IOException("HTTP " + code);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            // The time is taken after the full body is read, so it covers the download.
            return new HttpDiagnoseResult(getTime(), out.toString("UTF-8"));
        } finally {
            // Runs on both success and failure, releasing the connection either way.
            connection.disconnect();
        }
    }
}
