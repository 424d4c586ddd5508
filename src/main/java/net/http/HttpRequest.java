/*
 * Builds and sends one HTTP request through chained calls: a static factory fixes the method and
 * URL, then header, param and body calls fill three maps that start() reads. start() turns the
 * param map into a query string with buildUrl() and opens an HttpURLConnection. For POST, PUT and
 * PATCH it writes the body map as form-encoded UTF-8 bytes from buildBody(). The whole reply is
 * read into memory and parsed as one JSON object, and every failure is rethrown as
 * NocketException.
 */
package net.http;

import com.torbedor.nocket.core.NocketException;

import static push.nocket.NocketConstants.DELETE;
import static push.nocket.NocketConstants.GET;
import static push.nocket.NocketConstants.HEAD;
import static push.nocket.NocketConstants.OPTIONS;
import static push.nocket.NocketConstants.PATCH;
import static push.nocket.NocketConstants.POST;
import static push.nocket.NocketConstants.PUT;
import static push.nocket.NocketConstants.UTF8;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class HttpRequest {

    private String url;
    private String method;
    /**
     * Each header name holds one value, so setting the same name twice keeps only the last value.
     */
    private Map<String, String> headers = new HashMap<String, String>();
    /**
     * Each query key keeps its values in the order added, so a key with values a and b yields
     * key=a&key=b; HashMap order means keys may appear in any order in the URL.
     */
    private Map<String, List<String>> params = new HashMap<String, List<String>>();
    private Map<String, List<String>> bodies = new HashMap<String, List<String>>();

    public HttpRequest(String method, String url) {
        this.method = method;
        this.url = url;
    }

    public static HttpRequest get(String url) {
        return new HttpRequest(GET, url);
    }

    public static HttpRequest post(String url) {
        return new HttpRequest(POST, url);
    }

    public static HttpRequest head(String url) {
        return new HttpRequest(HEAD, url);
    }

    public static HttpRequest delete(String url) {
        return new HttpRequest(DELETE, url);
    }

    public static HttpRequest put(String url) {
        return new HttpRequest(PUT, url);
    }

    public static HttpRequest options(String url) {
        return new HttpRequest(OPTIONS, url);
    }

    public static HttpRequest patch(String url) {
        return new HttpRequest(PATCH, url);
    }

    public HttpRequest header(String key, String value) {
        headers.put(key, value);
        return this;
    }

    /**
     * Appends to the key's list, creating it on first use, so repeated calls build a multi-valued
     * parameter instead of overwriting.
     */
    public HttpRequest param(String key, String value) {
        List<String> values = params.get(key);
        if (values == null) {
            values = new ArrayList<String>(1);
            params.put(key, values);
        }
        values.add(value);
        return this;
    }

    /**
     * Replaces any values already added for the key and stores the given list itself, so a later
     * param() call for this key adds to that list and fails if it is unmodifiable.
     */
    public HttpRequest params(String key, List<String> values) {
        params.put(key, values);
        return this;
    }

    public HttpRequest body(String key, String value) {
        List<String> values = bodies.get(key);
        if (values == null) {
            values = new ArrayList<String>(1);
            bodies.put(key, values);
        }
        values.add(value);
        return this;
    }

    /**
     * Like params(key, values), this replaces earlier values and keeps the caller's list, which
     * later body(key, value) calls append to.
     */
    public HttpRequest body(String key, List<String> values) {
        bodies.put(key, values);
        return this;
    }


    public String url() {
        return url;
    }

    public String method() {
        return method;
    }

    /**
     * These getters return the live maps, so changes made through them affect the next start().
     */
    public Map<String, String> headers() {
        return headers;
    }

    public Map<String, List<String>> params() {
        return params;
    }

    public Map<String, List<String>> body() {
        return bodies;
    }

    public JSONObject start() {
        try {
            URL url = new URL(buildUrl());
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            conn.setUseCaches(false);
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(30000);
            conn.setDoInput(true);
            conn.setRequestMethod(method);
            // Only these methods send a body; for GET, DELETE and the others, body() entries are
            // ignored.
            if (POST.equals(method) || PUT.equals(method) || PATCH.equals(method)) {
                conn.setDoOutput(true);
            } else {
                conn.setDoOutput(false);
            }

            // request properties must be set before connecting
            Iterator<Map.Entry<String, String>> hit = headers.entrySet().iterator();
            while (hit.hasNext()) {
                Map.Entry<String, String> entry = hit.next();
                conn.setRequestProperty(entry.getKey(), entry.getValue());
            }
            conn.connect();

            // Runs after connect(); with an empty body map, zero bytes are still written.
            if (conn.getDoOutput()) {
                OutputStream out = conn.getOutputStream();
                out.write(buildBody());
            }

            byte[] buffer = new byte[1024];
            ByteArrayOutputStream rb = new ByteArrayOutputStream();

            // HttpURLConnection throws here for 4xx and 5xx status codes, so an error reply
            // reaches the catch below instead of being parsed.
            InputStream in = conn.getInputStream();
            int n;
            while ((n = in.read(buffer)) != -1) {
                rb.write(buffer, 0, n);
            }
            conn.disconnect();
            // The reply must be a JSON object; an array or plain text makes the JSONObject
            // constructor throw, and that is wrapped like any other failure.
            return new JSONObject(new String(rb.toByteArray(), UTF8));
        } catch (Throwable t) {
            throw new NocketException("http client request failed", t);
        }

    }

    private String buildUrl() {
        if (params.isEmpty()) {
            return url;
        }
        StringBuilder ub = new StringBuilder(url);
        if (url.lastIndexOf("?") < 0) {
            ub.append('?');
        } else if (!url.endsWith("?") && !url.endsWith("&")) {
            ub.append('&');
        }
        Iterator<Map.Entry<String, List<String>>> eit = params.entrySet().iterator();
        while (eit.hasNext()) {
            Map.Entry<String, List<String>> e = eit.next();
            for (String v : e.getValue()) {
                ub.append(e.getKey()).append('=').append(encodeValue(v)).append('&');
            }
        }
        // Drops the '&' left after the last pair.
        return ub.substring(0, ub.length() - 1);
    }

    /**
     * Encodes the body map the same way as the query, so a=1 and b="x y" become a=1&b=x+y,
     * returned as UTF-8 bytes.
     */
    private byte[] buildBody() {
        if (bodies.isEmpty()) {
            return new byte[0];
        }
        StringBuilder bd = new StringBuilder();
        Iterator<Map.Entry<String, List<String>>> eit = bodies.entrySet().iterator();
        while (eit.hasNext()) {
            Map.Entry<String, List<String>> e = eit.next();
            for (String v : e.getValue()) {
                bd.append(e.getKey()).append('=').append(encodeValue(v)).append('&');
            }
        }
        return bd.substring(0, bd.length() - 1).getBytes(UTF8);
    }

    /**
     * Applies form-urlencoded escaping with UTF-8, where a space becomes '+' and reserved
     * characters become %XX escapes.
     */
    private String encodeValue(String value) {
        String v = "unknown";
        try {
            v = URLEncoder.encode(value, "utf-8");
        } catch (UnsupportedEncodingException e) {
        }
        return v;
    }
}
