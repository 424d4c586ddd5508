/*
 * Declares the info and error log sinks that a request writes its tag and message to.
 */
package com.torbedor.net;

public interface HttpLogger {
    void I(String tag, String info);

    void E(String tag, String info);
}
