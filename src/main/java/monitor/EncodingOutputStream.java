/*
 * Wraps another stream and writes each incoming byte as its entry in a lookup table, so bytes
 * reach the target already substituted; flush and close pass straight through.
 */
package monitor;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Write数据前进行编码
 *
 */

public class EncodingOutputStream extends OutputStream {
    private OutputStream target;
    char[] table = {};

    public EncodingOutputStream(OutputStream out) {
        if (out == null) {
            throw new NullPointerException();
        }

        target = out;
    }


    @Override
    public void write(int oneByte) throws IOException {
        // The 0xff mask turns any int into an index from 0 to 255, and the table entry, not the
        // original byte, is what gets written.
        target.write(table[oneByte & 0xff]);
    }

    @Override
    public void close() throws IOException {
        target.close();
    }

    @Override
    public void flush() throws IOException {
        target.flush();
    }

}
