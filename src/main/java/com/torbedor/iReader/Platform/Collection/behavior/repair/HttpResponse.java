package com.torbedor.iReader.Platform.Collection.behavior.repair;

/**
 * What a log upload got back: the HTTP status and the body as text.
 */
public class HttpResponse {

    public int mStatusCode;
    public String mDataString;

    public HttpResponse(int statusCode, String data) {
        mStatusCode = statusCode;
        mDataString = data;
    }
}
