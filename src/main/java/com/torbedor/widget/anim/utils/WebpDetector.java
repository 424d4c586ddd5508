package com.torbedor.widget.anim.utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Tells WebP data by its RIFF header: "RIFF", four bytes of length, then "WEBP".
 */
public class WebpDetector {

    private static final int HEADER_SIZE = 12;

    public static boolean isWebp(byte[] header) {
        return header != null && header.length >= HEADER_SIZE
                && header[0] == 'R' && header[1] == 'I' && header[2] == 'F' && header[3] == 'F'
                && header[8] == 'W' && header[9] == 'E' && header[10] == 'B' && header[11] == 'P';
    }

    /**
     * Reads the header of a stream that supports mark; unless consume is set, the stream is reset
     * to where it was.
     */
    public static boolean isWebp(InputStream in, boolean consume) throws IOException {
        byte[] header = new byte[HEADER_SIZE];
        in.mark(HEADER_SIZE);
        int read = 0;
        int n;
        while (read < HEADER_SIZE && (n = in.read(header, read, HEADER_SIZE - read)) != -1) {
            read += n;
        }
        if (!consume) {
            in.reset();
        }
        return read == HEADER_SIZE && isWebp(header);
    }
}
