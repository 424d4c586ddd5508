/*
 * Reader that hands out one char for each byte read from the wrapped InputStream, so it never
 * consumes bytes beyond those it returns. Closing it releases the decoder and closes the stream.
 */
package app.wifi;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

public class DecodingInputReader extends Reader {

    private InputStream inputStream;

    private CharsetDecoder decoder;

    public DecodingInputReader(InputStream stream) {
        this(stream, Charset.defaultCharset());
    }

    public DecodingInputReader(InputStream stream, Charset charSet) {
        // The stream is the lock object, so close and the locking done by Reader synchronize on
        // it.
        super(stream);

        this.inputStream = stream;
        this.decoder = charSet.newDecoder();

        // The decoder is set to replace bad input, but read below never uses it.
        decoder.onMalformedInput(CodingErrorAction.REPLACE);
        decoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
    }

    @Override
    public void close() throws IOException {
        // After the first close both fields are null, so a second close does nothing.
        synchronized (lock) {
            if (decoder != null) {
                decoder.reset();
            }
            decoder = null;
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
        }
    }

    @Override
    public int read(char[] cbuf, int offset, int length) throws IOException {
        // One byte a char and no read-ahead: the caller counts the header in bytes and then
        // reads the body straight from the stream.
        if (length == 0) {
            return 0;
        }
        int b = inputStream.read();
        if (b == -1) {
            return -1;
        }
        // The byte value 0 to 255 becomes that char code whatever charset was given, and only one
        // char is filled even when length is larger.
        cbuf[offset] = (char) b;
        return 1;
    }
}
