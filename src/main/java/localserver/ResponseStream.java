/*
 * Supplies content for the local server: open state, range support and byte-range writes.
 */
package localserver;

import java.io.IOException;
import java.io.OutputStream;

public interface ResponseStream {
    boolean writeStream(OutputStream out, String url, int start, int end) throws IOException;

    boolean isOpen();

    boolean acceptRange();
}
