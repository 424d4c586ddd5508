/*
 * IOException that carries an optional numeric code and an optional underlying throwable. The code
 * stays -1 unless a constructor sets it.
 */
package com.torbedor.net;

import java.io.IOException;

class HttpException extends IOException {

    private int code = -1;

    private Throwable originException;


    public HttpException() {
    }

    public HttpException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * Only this constructor stores the underlying throwable, and it leaves the message null.
     */
    public HttpException(int code, Throwable originException) {
        this.code = code;
        this.originException = originException;
    }

    public HttpException(int code) {
        this.code = code;
    }

    public HttpException(String detailMessage, int code) {
        super(detailMessage);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public Throwable getOriginException() {
        return originException;
    }
}
