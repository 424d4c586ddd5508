/*
 * RequestContext.body creates it over the socket stream once the headers are read; next is its
 * single byte source and stops at Content-Length. files finds parts by scanning for the boundary
 * delimiter with readUntil, reads each part's headers with RequestContext.readLine, and asks the
 * listener whether to go on and where file bytes go.
 */
package com.torbedor.iReader.wifi.liteserver;

import com.torbedor.iReader.wifi.http.FileItem;
import com.torbedor.iReader.wifi.http.FileItemHeaders;
import com.torbedor.iReader.wifi.http.UploadListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The body of a request, read at most to its Content-Length: as text, or as the parts of a
 * multipart/form-data upload.
 */
public class RequestBody {

    private final InputStream mIn;
    private final FileItemHeaders mHeaders;
    private final long mContentLength;
    private long mRead;

    RequestBody(InputStream in, FileItemHeaders headers) {
        mIn = in;
        mHeaders = headers;
        long length = 0;
        try {
            length = Long.parseLong(headers.getHeader("Content-Length"));
        } catch (Exception e) {
            // no length: no body
        }
        mContentLength = length;
    }

    private int next() throws IOException {
        // Once Content-Length bytes are read it reports the end without touching the socket, which
        // stays open for the answer, so no read waits for bytes the client never sends.
        if (mRead >= mContentLength) {
            return -1;
        }
        int c = mIn.read();
        if (c != -1) {
            mRead++;
        }
        return c;
    }

    public String string() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int c;
        while ((c = next()) != -1) {
            out.write(c);
        }
        return out.toString("UTF-8");
    }

    /**
     * Reads every part; file parts go to the listener's streams, form fields are kept. Stops early
     * when the listener refuses a part's headers.
     */
    public List<FileItem> files(UploadListener listener) throws Exception {
        List<FileItem> items = new ArrayList<>();
        // Example: Content-Type multipart/form-data; boundary=XyZ gives the delimiter \r\n--XyZ;
        // without a boundary no part is read.
        String boundary = param(mHeaders.getHeader("Content-Type"), "boundary");
        if (boundary == null) {
            return items;
        }
        byte[] delimiter = ("\r\n--" + boundary).getBytes("ISO-8859-1");
        InputStream body = new BufferedInputStream(new InputStream() {
            @Override
            public int read() throws IOException {
                return next();
            }
        });
        // the first boundary has no line break before it
        InputStream in = new SequenceInputStream(new ByteArrayInputStream(new byte[]{'\r', '\n'}), body);
        // Skips the preamble up to the first delimiter; a body without one yields no items.
        if (!readUntil(in, delimiter, null)) {
            return items;
        }
        while (true) {
            int a = in.read();
            int b = in.read();
            // Two dashes right after a delimiter mark the closing boundary; otherwise these two
            // bytes are the line break ending the boundary line.
            if (a == '-' && b == '-' || a == -1) {
                break;
            }
            FileItemHeaders partHeaders = new FileItemHeaders();
            String line;
            while ((line = RequestContext.readLine(in)) != null && line.length() > 0) {
                partHeaders.addLine(line);
            }
            // The items read so far are returned; this part is not added.
            if (listener.onParseHeader(partHeaders)) {
                return items;
            }
            String disposition = partHeaders.getHeader("Content-Disposition");
            FileItem item = new FileItem(param(disposition, "name"), param(disposition, "filename"), partHeaders);
            items.add(item);
            boolean found;
            // A part with no filename in its Content-Disposition is kept in memory as UTF-8 text.
            if (item.isFormField()) {
                ByteArrayOutputStream value = new ByteArrayOutputStream();
                found = readUntil(in, delimiter, value);
                item.setString(value.toString("UTF-8"));
            } else {
                OutputStream target = listener.getOutputStream(item);
                // With no stream from the listener the bytes are still read and dropped, so
                // parsing reaches the next delimiter.
                OutputStream out = target == null ? null : new BufferedOutputStream(target);
                try {
                    found = readUntil(in, delimiter, out);
                } finally {
                    if (out != null) {
                        // The listener's stream is closed here through the buffer, even when
                        // reading fails.
                        out.close();
                    }
                }
            }
            listener.onProgress(mRead, mContentLength, items.size());
            // The body ended before another delimiter; the last item holds only what arrived.
            if (!found) {
                return items;
            }
        }
        // Draining to Content-Length lets the last progress report cover the whole body.
        while (in.read() != -1) {
            // the epilogue
        }
        listener.onProgress(mRead, mContentLength, items.size());
        return items;
    }

    /** Copies bytes to out (if any) up to the delimiter, which is consumed; false at the end. */
    private static boolean readUntil(InputStream in, byte[] delimiter, OutputStream out) throws IOException {
        // fail[i] is the length of the longest proper prefix of the delimiter that also ends at i,
        // as in Knuth-Morris-Pratt, so a mismatch resumes without rereading input.
        int[] fail = new int[delimiter.length];
        for (int i = 1, k = 0; i < delimiter.length; i++) {
            while (k > 0 && delimiter[i] != delimiter[k]) {
                k = fail[k - 1];
            }
            if (delimiter[i] == delimiter[k]) {
                k++;
            }
            fail[i] = k;
        }
        int matched = 0;
        int c;
        while ((c = in.read()) != -1) {
            while (matched > 0 && (byte) c != delimiter[matched]) {
                int k = fail[matched - 1];
                if (out != null) {
                    // Bytes that can no longer begin the delimiter are data: the first matched-k
                    // are written and the last k stay as a partial match. Example with \r\n--AB:
                    // after \r\n- a \r arrives, k is 0, so \r\n- is written and \r starts a new
                    // match.
                    out.write(delimiter, 0, matched - k);
                }
                matched = k;
            }
            if ((byte) c == delimiter[matched]) {
                if (++matched == delimiter.length) {
                    return true;
                }
            } else if (out != null) {
                out.write(c);
            }
        }
        if (out != null) {
            // A partial match cut off by the end of the stream was data after all.
            out.write(delimiter, 0, matched);
        }
        return false;
    }

    /** A parameter of a header value, as in: form-data; name="file"; filename="a.txt". */
    private static String param(String value, String name) {
        if (value == null) {
            return null;
        }
        for (String part : value.split(";")) {
            part = part.trim();
            // Each part is tested from its start, so looking up name doesn't match filename=; one
            // pair of surrounding quotes is stripped, and length > 1 leaves a lone quote as it is.
            if (part.startsWith(name + "=")) {
                String v = part.substring(name.length() + 1);
                return v.startsWith("\"") && v.endsWith("\"") && v.length() > 1 ? v.substring(1, v.length() - 1) : v;
            }
        }
        return null;
    }
}
