package com.torbedor.nocket.core;

/**
 * A failure of the push connection: connecting, routing or reading.
 */
public class NocketException extends RuntimeException {

    public NocketException(String message) {
        super(message);
    }

    public NocketException(String message, Throwable cause) {
        super(message, cause);
    }
}
