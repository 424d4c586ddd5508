/*
 * Parses an LZXC reset table: the version must be 2, followed by four 32-bit fields, three 64-bit
 * lengths and then 8-byte block addresses filling everything after the 0x28-byte header. The file
 * overload raises len to at least 0x28 before reading.
 */
package chm;


import java.io.IOException;
import java.io.RandomAccessFile;

public class LzxcResetTable {

    public static final int V1_LENGTH = 0x28;

    public int version = 0;
    public int blockCount = 0;
    public int unknown = 0;
    public int tableOffset = 0;
    public long uncompressedLen = 0;
    public long compressedLen = 0;
    public long blockLen = 0;
    public long[] blockAddress = null;

    public LzxcResetTable() {
    }

    public boolean read(RandomAccessFile in, int len) {
        if(len < V1_LENGTH)len = V1_LENGTH;
        byte[] bytes = new byte[len];
        try {
            in.read(bytes, 0, len);
        } catch(IOException e) {
            ErrorLog.getInstance().set(ErrorLog.FAIL, "LZXCResetTable", "read", e.getLocalizedMessage());
            return false;
        }
        return read(bytes);
    }

    public boolean read(byte[] bytes) {
        int index = 0;

        version = ByteUtils.toInt32(bytes, index);
        if(version != 2) {
            ErrorLog.getInstance().set(ErrorLog.FAIL, "LZXCResetTable", "read", "version error:" + version);
            return false;
        }
        index += 4;

        blockCount = ByteUtils.toInt32(bytes, index);
        index += 4;

        unknown = ByteUtils.toInt32(bytes, index);
        index += 4;

        tableOffset = ByteUtils.toInt32(bytes, index);
        index += 4;

        uncompressedLen = ByteUtils.toInt64(bytes, index);
        index += 8;

        compressedLen = ByteUtils.toInt64(bytes, index);
        index += 8;

        blockLen = ByteUtils.toInt64(bytes, index);
        index += 8;

        // The number of addresses comes from the array length, not from blockCount; 72 bytes give
        // (72 - 40) / 8 = 4 addresses.
        int cnt = (bytes.length - V1_LENGTH)/8;
        blockAddress = new long[cnt];
        for(int i = 0; i < cnt; i++) {
            blockAddress[i] = ByteUtils.toInt64(bytes, index);
            index += 8;
        }
        return true;
    }
}
