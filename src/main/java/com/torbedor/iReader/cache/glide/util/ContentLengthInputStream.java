/*
 * Wraps a stream and counts the bytes that pass through both read methods. If the inner stream
 * reports end of data before the expected length is reached, check throws an IOException. A
 * negative expected length turns the check off.
 */
package com.torbedor.iReader.cache.glide.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 长度已知时, 读完前流结束即报错, 防止把截断的数据当作完整图片
 */
public class ContentLengthInputStream extends FilterInputStream {

    private final long mContentLength;
    private long mReadSoFar;

    private ContentLengthInputStream(InputStream in, long contentLength) {
        super(in);
        mContentLength = contentLength;
    }

    public static InputStream obtain(InputStream other, long contentLength) {
        return new ContentLengthInputStream(other, contentLength);
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        // A single-byte read counts as one byte, and -1 is passed on so that check can test for an
        // early end.
        check(b == -1 ? -1 : 1);
        return b;
    }

    @Override
    public int read(byte[] buffer, int offset, int count) throws IOException {
        return check(super.read(buffer, offset, count));
    }

    private int check(int read) throws IOException {
        if (read >= 0) {
            mReadSoFar += read;
        } else if (mContentLength >= 0 && mReadSoFar < mContentLength) {
            throw new IOException("Failed to read all expected data, expected: " + mContentLength
                    + ", but read: " + mReadSoFar);
        }
        return read;
    }
}
