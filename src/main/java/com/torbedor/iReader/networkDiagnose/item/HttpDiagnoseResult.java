package com.torbedor.iReader.networkDiagnose.item;

/**
 * An HTTP request: the body the server answered and how many milliseconds it took.
 */
public class HttpDiagnoseResult {

    private final long time;
    private final String response;

    public HttpDiagnoseResult(long time, String response) {
        this.time = time;
        this.response = response;
    }

    public long getTime() {
        return time;
    }

    public String getResponse() {
        return response;
    }
}
