/*
 * Holds one HTTP reply as a mutable pair of a status code and the body text, both changeable after
 * construction through their setters.
 */
package net.http;

public class HttpResponse {

    private short statusCode;

    private String result;

    public HttpResponse(short statusCode, String result) {
        this.statusCode = statusCode;
        this.result = result;
    }

    public short getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(short statusCode) {
        this.statusCode = statusCode;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

}
