// Stand-in for the native engine's file helpers (not rebuilt here): saved data with a CRC-16 tail, and a keyed scramble.
package com.torbedor.iReader.JNI;

import java.io.FileInputStream;
import java.io.FileOutputStream;

public class Common {

    /** Writes the first length bytes and their CRC-16 (2 bytes); the length on success, -1 on failure. */
    public static int FileSaveDataCRC(String path, byte[] buffer, int length) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            out.write(buffer, 0, length);
            int crc = crc16(buffer, length);
            out.write(new byte[]{(byte) (crc >> 8), (byte) crc});
            return length;
        } catch (Exception e) {
            return -1;
        } finally {
            close(out);
        }
    }

    /** Reads length bytes into buffer; the length when the CRC-16 after them matches, else -1. */
    public static int FileLoadDataCRC(String path, byte[] buffer, int length) {
        FileInputStream in = null;
        try {
            in = new FileInputStream(path);
            byte[] tail = new byte[2];
            if (!readFully(in, buffer, length) || !readFully(in, tail, 2)) {
                return -1;
            }
            int crc = ((tail[0] & 0xff) << 8) | (tail[1] & 0xff);
            return crc == crc16(buffer, length) ? length : -1;
        } catch (Exception e) {
            return -1;
        } finally {
            close(in);
        }
    }

    /** XORs the bytes in place with a stream drawn from the key; DataDecode undoes it. */
    public static void DataEncode(byte[] buffer, int length, int key) {
        int s = key;
        for (int i = 0; i < length; i++) {
            s = s * 1103515245 + 12345;
            buffer[i] ^= (byte) (s >>> 16);
        }
    }

    public static void DataDecode(byte[] buffer, int length, int key) {
        DataEncode(buffer, length, key);
    }

    /** CRC-16/CCITT (polynomial 0x1021, start 0xFFFF). */
    static int crc16(byte[] data, int length) {
        int crc = 0xffff;
        for (int i = 0; i < length; i++) {
            crc ^= (data[i] & 0xff) << 8;
            for (int b = 0; b < 8; b++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xffff;
    }

    private static boolean readFully(FileInputStream in, byte[] buf, int length) throws Exception {
        int off = 0;
        while (off < length) {
            int n = in.read(buf, off, length - off);
            if (n < 0) {
                return false;
            }
            off += n;
        }
        return true;
    }

    private static void close(java.io.Closeable c) {
        try {
            if (c != null) c.close();
        } catch (Exception e) {
        }
    }
}
