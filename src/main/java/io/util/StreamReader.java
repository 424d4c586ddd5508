/*
 * Pull-style byte source: read fills a buffer from an offset, close releases it.
 */
package io.util;

import java.io.IOException;

public interface StreamReader {
    int read(byte[] buffer, int offset, int length) throws IOException;
    void close();
}
