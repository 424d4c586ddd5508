package chm;

/**
 * The bit stream of an LZX block: 16-bit little-endian words, read most significant bit first,
 * with Huffman symbols looked up in the tables that LzxDecompressor.makeDecodeTable builds.
 * Uncompressed blocks are read a byte at a time from {@link #inputPos}.
 */
class BitReader {

    private static final int BUFFER_BITS = 32;

    private byte[] data;
    /** The next byte of the input not yet in the bit buffer. */
    int inputPos;
    /** Unread bits, at the top of the low 32 bits. */
    private long bitBuffer;
    private int bitsLeft;

    void init(byte[] data) {
        this.data = data;
        inputPos = 0;
        reset();
    }

    /** Drops the buffered bits; reading goes on at inputPos. */
    void reset() {
        bitBuffer = 0;
        bitsLeft = 0;
    }

    private int byteAt(int pos) {
        return data != null && pos < data.length ? data[pos] & 0xFF : 0;
    }

    private void ensure(int count) {
        while (bitsLeft < count) {
            long word = (byteAt(inputPos + 1) << 8) | byteAt(inputPos);
            inputPos += 2;
            bitBuffer |= word << (BUFFER_BITS - 16 - bitsLeft);
            bitsLeft += 16;
        }
    }

    private long peek(int count) {
        return (bitBuffer & 0xFFFFFFFFL) >>> (BUFFER_BITS - count);
    }

    private void remove(int count) {
        bitBuffer = (bitBuffer << count) & 0xFFFFFFFFL;
        bitsLeft -= count;
    }

    long readBits(int count) {
        if (count == 0) {
            return 0;
        }
        ensure(count);
        long value = peek(count);
        remove(count);
        return value;
    }

    /** The next symbol of a Huffman code: the direct table first, then the tree of longer codes. */
    int readHuffSymTbl(int[] table, short[] lengths, int tableBits, int maxSymbols) {
        ensure(16);
        int symbol = table[(int) peek(tableBits)];
        if (symbol >= maxSymbols) {
            long mask = 1L << (BUFFER_BITS - tableBits);
            do {
                mask >>= 1;
                if (mask == 0) {
                    return 0;
                }
                symbol = (symbol << 1) | ((bitBuffer & mask) != 0 ? 1 : 0);
                symbol = table[symbol];
            } while (symbol >= maxSymbols);
        }
        remove(lengths[symbol]);
        return symbol;
    }

    /**
     * The first repeated offset of an uncompressed block: the stream is aligned to its next 16-bit
     * word first.
     */
    long getR0() {
        ensure(16);
        if (bitsLeft > 16) {
            inputPos -= 2;
        }
        reset();
        return readInt();
    }

    long getR1() {
        return readInt();
    }

    long getR2() {
        return readInt();
    }

    private long readInt() {
        long value = 0;
        for (int i = 0; i < 4; i++) {
            value |= (long) byteAt(inputPos++) << (8 * i);
        }
        return value;
    }

    byte getByte() {
        return (byte) byteAt(inputPos++);
    }
}
