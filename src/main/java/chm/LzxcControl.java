/*
 * Parses LZXC control data from 28 bytes, read from a file or passed in: a size at offset 0, the
 * signature at 4, then version, reset interval, window size and windows per reset as 32-bit
 * values. Version 2 values are scaled, zero or unusable sizes are refused, and blockReset is
 * derived for locating reset points. getWindowSize() turns windowSize into a bit count.
 */
package chm;


import java.io.IOException;
import java.io.RandomAccessFile;

public class LzxcControl {
    public static final String SIGNATURE = "LZXC";

    public static final int MIN_LENGTH = 24;
    public static final int V2_LENGTH = 28;

    public int size = 0;
    public String signature = new String("");
    public int version = 0;
    public int resetInterval = 0;
    public int windowSize = 0;
    public int windowsPerReset = 0;
    public int unknown18 = 0;

    /**
     * Derived as (resetInterval / (windowSize / 2)) * windowsPerReset; with version 2 values 2, 2
     * and 1, that is (65536 / 32768) * 1 = 2.
     */
    public int blockReset = 0;

    public LzxcControl() {
    }

    public boolean read(RandomAccessFile in) {
        byte[] bytes = new byte[V2_LENGTH];
        try {
            in.read(bytes, 0, V2_LENGTH);
        } catch (IOException e) {
            ErrorLog.getInstance().set(ErrorLog.FAIL, "LZXCControl", "read", e.getLocalizedMessage());
            return false;
        }
        return read(bytes);
    }

    public boolean read(byte[] bytes) {
        int index = 0;

        size = ByteUtils.toInt32(bytes, index);

        signature = new String(bytes, 4, 4);
        if (!signature.equals(SIGNATURE)) {
            ErrorLog.getInstance().set(ErrorLog.FAIL, "LZXCControl", "read", "signature error:" + signature);
            return false;
        }
        index = 8;

        version = ByteUtils.toInt32(bytes, index);
        index += 4;

        resetInterval = ByteUtils.toInt32(bytes, index);
        index += 4;

        windowSize = ByteUtils.toInt32(bytes, index);
        index += 4;

        windowsPerReset = ByteUtils.toInt32(bytes, index);
        if (size >= V2_LENGTH) {
            unknown18 = ByteUtils.toInt32(bytes, 0);
        }
        else {
            unknown18 = 0;
        }

        // version 2 stores sizes in units of 32 KB
        if (version == 2) {
            resetInterval *= 0x8000;
            windowSize *= 0x8000;
        }

        if (resetInterval == 0 || windowSize == 0) {
            ErrorLog.getInstance().set(ErrorLog.FAIL, "LZXCControl", "read",
                "resetInterval or windowSize is 0:" + resetInterval + "," + windowSize);
            return false;
        }

        // A windowSize of 1 would make windowSize / 2 zero and the modulo below would divide by
        // zero.
        if (windowSize == 1) {
            ErrorLog.getInstance().set(ErrorLog.FAIL, "LZXCControl", "read", "windowSize is 1");
            return false;
        } else {
            // A reset interval that is not a multiple of half the window is only logged; parsing
            // continues.
            if ((resetInterval % (windowSize / 2)) != 0) {
                ErrorLog.getInstance().set(ErrorLog.FAIL, "LZXCControl", "read", "resetInterval%(windowSize/2) is not 0");
            }
        }

        blockReset = (resetInterval / (windowSize / 2)) * windowsPerReset;

        return true;
    }


    /**
     * Returns the position of the lowest set bit of windowSize, which is log2 for a power of two:
     * 65536 gives 16. For 0 the bit shifts out after 32 steps and the result is 0.
     */
    public int getWindowSize() {
        int bit = 1, ret = 1;
        while(bit != 0 &&(windowSize&bit)==0) {
            bit = bit << 1;
            ret++;
        }
        return bit == 0 ? 0 : ret - 1;
    }

}
