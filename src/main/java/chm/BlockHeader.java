/*
 * Holds one block header and fills its numeric fields from a RandomAccessFile at the file's
 * current position. read takes CLENGTH (16) bytes and decodes four 4-byte ints with
 * ByteUtils.toInt32 in order: freeSpace, unknown0008, blockPrev, blockNext. The signature is not
 * read.
 */
package chm;

import java.io.IOException;
import java.io.RandomAccessFile;

public class BlockHeader {

    public static final String SIGNATURE = "";
    /**
     * LENGTH (20) is the 4-byte signature plus the 16 bytes of CLENGTH.
     */
    public static final int LENGTH = 4 + 4 + 4 + 4 + 4;
    public static final int CLENGTH = 4 + 4 + 4 + 4;

    public String signature;
    public int freeSpace;
    public int unknown0008;
    public int blockPrev;
    public int blockNext;

    public BlockHeader() {
        signature = new String(SIGNATURE);
        freeSpace = 0;
        unknown0008 = 0;
        blockPrev = 0;
        blockNext = 0;
    }

    public boolean read(RandomAccessFile in) {
        byte[] data = new byte[CLENGTH];
        try {
            // An IOException is recorded through ErrorLog and makes read return false.
            in.read(data, 0, CLENGTH);
            int offset = 0;
            freeSpace = ByteUtils.toInt32(data, offset);
            offset += 4;
            unknown0008 = ByteUtils.toInt32(data, offset);
            offset += 4;
            blockPrev = ByteUtils.toInt32(data, offset);
            offset += 4;
            blockNext = ByteUtils.toInt32(data, offset);
        } catch (IOException ioe) {
            ErrorLog errlog = ErrorLog.getInstance();
            errlog.set(1, SIGNATURE, "read", ioe.getLocalizedMessage());
            return false;
        }
        return true;
    }
}
