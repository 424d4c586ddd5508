/*
 * Wraps a response stream and reverses a per-byte transform keyed by a running seed. The
 * single-byte read checks the first byte: 0x01 introduces a frame header whose flags may supply
 * the seed and mark the body encrypted. Each ZyHttpPacketCodec.decrypt call returns the seed for
 * the following bytes, so decoding must follow stream order. The bulk read never inspects the
 * header, so header detection depends on a single-byte read coming first.
 */
package com.torbedor.net;

import java.io.IOException;
import java.io.InputStream;

class FrameInputStream extends InputStream {

    private InputStream source;
    private byte[] singleByte = new byte[1];
    /**
     * Running key; zero means no decoding is applied.
     */
    private int seed;
    private boolean headerRead;
    /**
     * Index 0 stands for the marker byte already consumed; readHeader fills indexes 1 to 7.
     */
    private byte[] headerBuf = new byte[8];
    private boolean encrypted;
    private boolean bodyStarted;
    private int current;

    public FrameInputStream(InputStream s) {
        source = s;
    }

    /**
     * After this call, single-byte reads pass bytes through unchanged unless the header marked the
     * body encrypted.
     */
    public void bodyRecvStart() {
        bodyStarted = true;
    }

    @Override
    public int read() throws IOException {
        int res = -1;
        current = source.read();
        if (current != -1) {
            if (!headerRead) {
                headerRead = true;
                if (current == 0x01) {
                    seed = readHeader(source);
                    // The marker and header are consumed here, so the next byte is the first one
                    // returned to the caller.
                    current = source.read();
                }
            }
            if (bodyStarted && !encrypted) {
                res = current;
            } else {
                if (seed != 0) {
                    singleByte[0] = (byte) current;
                    seed = ZyHttpPacketCodec.decrypt(singleByte, 0, 1, seed);
                    current = singleByte[0] & 0xFF;
                }
                res = current;
            }
        }
        return res;
    }

    @Override
    public int read(byte[] buf, int start, int count) throws IOException {
        int res = source.read(buf, start, count);
        // Decodes only the bytes actually read, and only when a seed exists and the body is
        // encrypted.
        if (seed != 0 && res > 0 && encrypted) {
            seed = ZyHttpPacketCodec.decrypt(buf, start, res, seed);
        }
        return res;
    }

    // Reads the rest of the 8-byte frame header; bit 2 of the flags carries a key, bit 4 marks an encrypted body.
    private int readHeader(InputStream s) throws IOException {
        int res = 0;
        int count = 7;
        int size = 0;
        int n;
        // Loops because read may return fewer bytes than requested. A short header ends with
        // IOException("protocol").
        while (size < count && (n = s.read(headerBuf, 1 + size, count - size)) > 0) {
            size += n;
        }
        if (size != count) {
            throw new IOException("protocol");
        }
        short mask = ZyHttpPacketCodec.readShort(headerBuf, 2);
        if ((mask & 2) == 2) {
            res = ZyHttpPacketCodec.readInt(headerBuf, 4);
        }
        if ((mask & 4) == 4) {
            encrypted = true;
        }
        return res;
    }

}
