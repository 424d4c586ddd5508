/*
 * Frames a byte payload behind an 8-byte header and scrambles it with a reversible per-byte
 * transform. encodePacket writes the version, the header length, a little-endian flag short and a
 * little-endian key int, then the payload, enciphered when requested. encrypt and decrypt are
 * exact inverses for the same starting key, and each returns the advanced key, so a buffer split
 * into chunks can carry on with it.
 */
package com.torbedor.net;

class ZyHttpPacketCodec {

    public static final short ZY_HTTP_PROTOCOL_VER_1 = 1;
    public static final short ZY_HTTP_PROTOCOL_HEAD_LEN = 8;
    public static final short ZY_HTTP_FLAG_IN_ENCODED = 1;
    public static final short ZY_HTTP_FLAG_OUT_HEADER_ENCODED = (1 << 1);
    /**
     * Equals 4, so the three flags occupy separate bits with values 1, 2 and 4.
     */
    public static final short ZY_HTTP_FLAG_OUT_BODY_ENCODED = (2 << 1);
    private boolean mHeaderParsed;
    private byte[] mHeadBuf = new byte[ZY_HTTP_PROTOCOL_HEAD_LEN];
    private int mDataLength;

    void reset() {
        mDataLength = 0;
    }

    static byte[] encodePacket(byte[] srcBuf, boolean encrypte) {
        int srcBufLen = srcBuf.length;
        byte[] data = new byte[ZY_HTTP_PROTOCOL_HEAD_LEN + srcBuf.length];

        data[0] = (byte) ZY_HTTP_PROTOCOL_VER_1;
        data[1] = (byte) ZY_HTTP_PROTOCOL_HEAD_LEN;                                                                         //head len
        writeShort(data, 2, encrypte ? ZY_HTTP_FLAG_IN_ENCODED : 0);                                                        //flag
        writeInt(data, 4, 572146543);                                                                                       //key

        System.arraycopy(srcBuf, 0, data, ZY_HTTP_PROTOCOL_HEAD_LEN, srcBufLen);
        if (encrypte) {
            encrypt(data, ZY_HTTP_PROTOCOL_HEAD_LEN, srcBufLen, 572146543);
        } else {
            System.arraycopy(srcBuf, 0, data, ZY_HTTP_PROTOCOL_HEAD_LEN, srcBufLen);
        }

        return data;
    }

    /**
     * Little-endian order: 0x01020304 is stored as 04 03 02 01, and readInt reverses this.
     */
    protected static void writeInt(byte[] dest, int offset, int num) {
        dest[offset + 0] = (byte) (num & 0xFF);
        dest[offset + 1] = (byte) (num >>> 8 & 0xFF);
        dest[offset + 2] = (byte) (num >>> 16 & 0xFF);
        dest[offset + 3] = (byte) (num >>> 24);
    }

    protected static void writeShort(byte[] dest, int offset, short num) {
        dest[offset + 0] = (byte) (num & 0xFF);
        dest[offset + 1] = (byte) (num >>> 8 & 0xFF);
    }

    protected static int readInt(byte[] buf, int offset) {
        return (buf[offset + 3] & 0xff) << 24 | (buf[offset + 2] & 0xff) << 16 | (buf[offset + 1] & 0xff) << 8 | (buf[offset] & 0xff);
    }

    protected static short readShort(byte[] buf, int offset) {
        return (short) ((buf[offset + 1] & 0xff) << 8 | (buf[offset] & 0xff));
    }

    /**
     * Regroups each byte's bits (bits 0-1 move to 6-7, bits 2-4 to 3-5, bits 5-7 to 0-2), inverts
     * the result, then XORs it with bits 16-23 of a key that is advanced by a linear congruential
     * step once per byte.
     */
    protected static int encrypt(byte[] buf, int offset, int size, int key) {
        for (int i = offset; i < (size + offset); ++i) {
            byte c = buf[i];
            byte ch = (byte) (c & 0xe0);
            byte cm = (byte) (c & 0x1c);
            byte cl = (byte) (c & 0x03);

            key = key * 215065 + 6623931;
            byte r = (byte) ((key >>> 16) & 0xff);

            c = (byte) ~((byte) ((cl & 0xFF) << 6 | (cm & 0xFF) << 1
                    | (ch & 0xFF) >>> 5));
            buf[i] = (byte) (c ^ r);
        }
        return key;
    }

    /**
     * Undoes encrypt: XOR with the same key byte sequence, invert, then move bits 6-7 back to 0-1,
     * bits 3-5 to 2-4 and bits 0-2 to 5-7.
     */
    protected static int decrypt(byte[] buf, int offset, int size, int key) {
        for (int i = offset; i < (size + offset); ++i) {
            byte c = buf[i];

            key = key * 215065 + 6623931;
            byte r = (byte) ((key >>> 16) & 0xff);

            c = (byte) ~((byte) (c ^ r));
            byte ch = (byte) (c & 0xc0);
            byte cm = (byte) (c & 0x38);
            byte cl = (byte) (c & 0x07);

            c = (byte) ((cl & 0xFF) << 5 | (cm & 0xFF) >>> 1 | (ch & 0xFF) >>> 6);
            buf[i] = c;
        }
        return key;
    }
}
