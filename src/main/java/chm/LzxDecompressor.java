/*
 * Decodes an LZX stream one output frame at a time into a circular window. decompress() reads each
 * LZX block header, rebuilds the Huffman decode tables through readLengths() and
 * makeDecodeTable(), then decodes literals and matches with decompressVerbatim() or
 * decompressAligned(), or copies raw bytes. When the frame is full it copies the frame's bytes out
 * of the window into content and may undo E8 translation on them. The window, repeated offsets,
 * tree lengths and bytes left in the current block persist between calls, so one LZX block may
 * span several frames. init() must run first to allocate the window and tables, and reset()
 * restores the start-of-stream state at a reset point.
 */
package chm;


import java.math.BigInteger;
import java.util.Arrays;

public final class LzxDecompressor {

    /**
     * Extra bits read after a position slot, indexed by slot number.
     */
    public static final byte[] EXTRA_BITS = {
        0, 0, 0, 0, 1, 1, 2, 2,
        3, 3, 4, 4, 5, 5, 6, 6,
        7, 7, 8, 8, 9, 9, 10, 10,
        11, 11, 12, 12, 13, 13, 14, 14,
        15, 15, 16, 16, 17, 17, 17, 17,
        17, 17, 17, 17, 17, 17, 17, 17,
        17, 17, 17};

    /**
     * Base offset for each position slot; the decoders subtract 2 from it because slots 0 to 2
     * stand for the repeated offsets.
     */
    public static final long[] POSITION_BASE = {
        0x00000l, 0x00001l, 0x00002l, 0x00003l, 0x00004l, 0x00006l, 0x00008l, 0x0000cl, 
        0x00010l, 0x00018l, 0x00020l, 0x00030l, 0x00040l, 0x00060l, 0x00080l, 0x000c0l, 
        0x00100l, 0x00180l, 0x00200l, 0x00300l, 0x00400l, 0x00600l, 0x00800l, 0x00c00l, 
        0x01000l, 0x01800l, 0x02000l, 0x03000l, 0x04000l, 0x06000l, 0x08000l, 0x0c000l, 
        0x10000l, 0x18000l, 0x20000l, 0x30000l, 0x40000l, 0x60000l, 0x80000l, 0xa0000l, 
        0xc0000l, 0xe0000l, 0x100000l, 0x120000l, 0x140000l, 0x160000l, 0x180000l, 0x1a0000l, 
        0x1c0000l, 0x1e0000l, 0x200000l};

    public static final short BLOCKTYPE_INVALID = 0;
    public static final short BLOCKTYPE_VERBATIM = 1;
    public static final short BLOCKTYPE_ALIGNED = 2;
    public static final short BLOCKTYPE_UNCOMPRESSED = 3;

    /**
     * Added to every decoded length, so a length header of 0 gives a 2-byte match.
     */
    public static final short MIN_MATCH = 2;
    public static final short MAX_MATCH = 257;
    public static final short NUM_CHARS = 256;
    public static final short PRETREE_NUM_ELEMENTS = 20;
    public static final short ALIGNED_NUM_ELEMENTS = 8;
    public static final short NUM_PRIMARY_LENGTHS = 7;
    public static final short NUM_SECONDARY_LENGTHS = 249;

    public static final short PRETREE_MAXSYMBOLS = PRETREE_NUM_ELEMENTS;
    public static final short PRETREE_TABLEBITS = 6;
    /**
     * 256 literal symbols plus up to 400 match symbols, eight per position slot.
     */
    public static final short MAINTREE_MAXSYMBOLS = NUM_CHARS + 400;
    public static final short MAINTREE_TABLEBITS = 12;
    public static final short LENGTH_MAXSYMBOLS = NUM_SECONDARY_LENGTHS + 1;
    public static final short LENGTH_TABLEBITS = 12;
    public static final short ALIGNED_MAXSYMBOLS = ALIGNED_NUM_ELEMENTS;
    public static final short ALIGNED_TABLEBITS = 7;

    /**
     * Extra entries in each length array beyond its symbol count, so a run in readLengths may pass
     * its end index.
     */
    public static final short LENTABLE_SAFETY = 64;

    protected BitReader bits;
    protected byte[] window;
    public int windowSize;
    /**
     * The three most recently used match offsets; each starts at 1.
     */
    protected long repOffset0;
    protected long repOffset1;
    protected long repOffset2;
    /**
     * Count of output bytes in earlier frames, used as the stream position of a frame's first byte
     * in E8 translation.
     */
    protected long pendingOffset;

    protected int[] preTreeTable;
    protected short[] preTreeLengths;
    protected int[] mainTreeTable;
    protected short[] mainTreeLengths;
    protected int[] lengthTreeTable;
    protected short[] lengthTreeLengths;
    protected int[] alignedTable;
    protected short[] alignedLengths;

    /**
     * Next write position in the window; masked with windowSize - 1 before each chunk so it wraps.
     */
    public int windowPos;

    /**
     * 24-bit size from the current LZX block header; its low bit decides the padding skip after an
     * uncompressed block.
     */
    protected int blockSizeField;
    protected int blockType;
    /**
     * Bytes of the current LZX block still to produce; 0 means the next call must read a new block
     * header.
     */
    protected int blockBytesLeft;
    protected int blockNo;
    protected int blockLength;
    protected int bytesDone;
    /**
     * End index of the main tree lengths: 256 plus eight per position slot.
     */
    protected int numSecondaryLengths;

    /**
     * Set by an uncompressed block and cleared when the main tree gives byte 0xe8 a code.
     */
    protected boolean skipE8;
    protected long frameCount;
    protected boolean headerRead;
    /**
     * Read from the stream header; zero turns E8 translation off.
     */
    protected long e8FileSize;

    /**
     * Output of the latest decompress call; spareBuffer holds the one before it, since the two
     * swap each call.
     */
    protected byte[] content;
    protected byte[] spareBuffer;

    public LzxDecompressor() {
        bits = new BitReader();
        blockNo = -1;
        content = null;
        spareBuffer = null;
    }

    public int getBlockNo() {
        return blockNo;
    }

    public byte[] getContent() {
        return content;
    }

    /**
     * Sizes the window to 1 << wSize, reusing the array if it is already large enough, and resets
     * every piece of decoding state.
     */
    public boolean init(int wSize) {
        int i = 1 << wSize;
        int j;
        if (wSize < 15 || wSize > 21)wSize = 16;
        if (window == null || window.length < i) {
            window = new byte[i];
        }
        windowSize = i;
        // j is the number of position slots: 42 for wSize 20, 50 for 21, otherwise 2 * wSize; with
        // wSize 16, j is 32 and numSecondaryLengths becomes 32 * 8 + 256 = 512.
        if (wSize == 20) {
            j = 42;
        } else {
            if (wSize == 21) {
                j = 50;
            } else
                j = wSize << 1;
        }
        repOffset2 = 1L;
        repOffset1 = 1L;
        repOffset0 = 1L;
        numSecondaryLengths = (j << 3) + 256;
        headerRead = false;
        frameCount = 0L;
        blockBytesLeft = 0;
        blockType = 0;
        pendingOffset = 0L;
        skipE8 = false;
        windowPos = 0;
        blockSizeField = 0;
        content = null;
        blockNo = -1;
        // direct lookup part plus room for the tree of longer codes
        preTreeTable = new int[(1 << PRETREE_TABLEBITS) + (PRETREE_MAXSYMBOLS << 1)];
        preTreeLengths = new short[PRETREE_MAXSYMBOLS + LENTABLE_SAFETY];
        mainTreeTable = new int[(1 << MAINTREE_TABLEBITS) + (MAINTREE_MAXSYMBOLS << 1)];
        mainTreeLengths = new short[MAINTREE_MAXSYMBOLS + LENTABLE_SAFETY];
        lengthTreeTable = new int[(1 << LENGTH_TABLEBITS) + (LENGTH_MAXSYMBOLS << 1)];
        lengthTreeLengths = new short[LENGTH_MAXSYMBOLS + LENTABLE_SAFETY];
        alignedTable = new int[(1 << ALIGNED_TABLEBITS) + (ALIGNED_MAXSYMBOLS << 1)];
        alignedLengths = new short[ALIGNED_MAXSYMBOLS + LENTABLE_SAFETY];
        return true;
    }

    /**
     * Restores the start-of-stream state for a reset point but keeps the window and the allocated
     * tables.
     */
    public void reset(int blockNo) {
        repOffset2 = 1L;
        repOffset1 = 1L;
        repOffset0 = 1L;
        headerRead = false;
        frameCount = 0L;
        blockBytesLeft = 0;
        blockType = 0;
        pendingOffset = 0L;
        skipE8 = false;
        windowPos = 0;
        content = null;
        bytesDone = 0;
        this.blockNo = blockNo;
        // Main and length tree lengths are cleared because readLengths encodes each new length as
        // a difference from the previous one; pretree and aligned lengths are read directly and
        // need no clearing.
        Arrays.fill(mainTreeLengths, (short)0);
        Arrays.fill(lengthTreeLengths, (short)0);
        if (content != null) {
            Arrays.fill(content, (byte)0);
        }
        if (spareBuffer != null) {
            Arrays.fill(spareBuffer, (byte)0);
        }
    }

    /**
     * Builds a canonical Huffman lookup table: a code no longer than tableBits fills 2^(tableBits
     * - length) consecutive direct entries, placed in order of length and then symbol. Longer
     * codes hang from the direct entries as a binary tree whose nodes take two slots each past
     * tableMask.
     */
    protected boolean makeDecodeTable(int symbolCount, int tableBits, short[] length, int table[]) {
        int bitNum = 1;
        int pos = 0;
        long tableMask = 1 << tableBits;
        // For tableBits 6, tableMask is 64 and a length-1 code fills 32 entries, a length-2 code
        // 16, and so on, halving per length.
        long tableInc = tableMask >> 1;
        long nextSymbol = tableInc;
        int sym;

        // codes short enough to be looked up directly
        for (; bitNum <= tableBits; bitNum++) {
            for (sym = 0; sym < symbolCount; sym++) {
                if (length[sym] == bitNum) {
                    int fillStart = pos;
                    pos = (int)(pos + tableInc);

                    if (pos > tableMask)return true;

                    for (long fillXfer = tableInc; fillXfer > 0; fillXfer--) {
                        table[fillStart++] = sym;
                    }
                }
            }
            tableInc >>= 1;
        }
        // Unfilled direct entries are zeroed so the tree builder below can tell that no node hangs
        // there yet.
        if (pos != tableMask) {
            for (sym = pos; sym < tableMask; sym++)
                table[sym] = 0;

            // longer codes are placed in a binary tree behind the direct entries
            pos <<= 16;
            tableMask <<= 16;
            tableInc = (1 << 15);
            // For each longer code, walks length - tableBits bits below its direct entry, creating
            // a node wherever one is missing and choosing the left or right slot from the next bit
            // of pos.
            for (; bitNum <= 16; bitNum++) {
                for (sym = 0; sym < symbolCount; sym++) {
                    if (length[sym] == bitNum) {
                        int fillStart = pos >> 16;
                        for (long fillXfer = 0; fillXfer < bitNum - tableBits; fillXfer++) {
                            if (table[fillStart] == 0) {
                                table[(int)(nextSymbol << 1)] = 0;
                                table[(int)(nextSymbol << 1) + 1] = 0;
                                table[fillStart] = (int)nextSymbol++;
                            }
                            fillStart = table[fillStart] << 1;
                            if (((pos >> (int)(15 - fillXfer)) & 1) != 0)fillStart++;
                        }
                        table[fillStart] = sym;
                        pos = (int)(pos + tableInc);
                        if (pos > tableMask) {
                            ErrorLog.getInstance().set(ErrorLog.FAIL, "LZXBlock", "makeDecodeTable", "table overflow");
                            return false;
                        }
                    }
                }
                tableInc >>= 1;
            }
        }
        // A complete code set ends exactly at tableMask.
        if (pos == tableMask)return true;

        for (sym = 0; sym < symbolCount; sym++)
            if (length[sym] != 0) {
                ErrorLog.getInstance().set(ErrorLog.FAIL, "LZXBlock", "makeDecodeTable", "length table not 0");
            }
        return true;
    }

    /**
     * Reads 20 4-bit pretree lengths, builds the pretree, then decodes the lengths for entries
     * first to last - 1 from pretree symbols.
     */
    protected boolean readLengths(short[] lenTbl, int first, int last) {
        int x, y;
        int z;

        for (x = 0; x < 20; x++) {
            y = (int)bits.readBits(4);
            preTreeLengths[x] = (short)y;
        }

        if (!makeDecodeTable(PRETREE_MAXSYMBOLS, PRETREE_TABLEBITS, preTreeLengths, preTreeTable))return false;

        x = first;
        while (x < last) {
            z = bits.readHuffSymTbl(preTreeTable, preTreeLengths, PRETREE_TABLEBITS, PRETREE_MAXSYMBOLS);
            // Symbol 17 writes a run of 4 to 19 zeros; the bounds check refuses a run that would
            // pass the array end.
            if (17 == z) {
                y = (int)bits.readBits(4);
                y += 4;
                if (x + y > lenTbl.length)return false;
                while (y-- != 0)lenTbl[x++] = 0;
            } else {
                // Symbol 18 writes a run of 20 to 51 zeros.
                if (18 == z) {
                    y = (int)bits.readBits(5);
                    y += 20;
                    if (x + y > lenTbl.length)return false;
                    while (y-- != 0)lenTbl[x++] = 0;
                } else {
                    // Symbol 19 writes 4 or 5 copies of one length, decoded from the next pretree
                    // symbol as a difference from the run's first old length.
                    if (19 == z) {
                        y = (int)bits.readBits(1);
                        y += 4;
                        z = bits.readHuffSymTbl(preTreeTable, preTreeLengths, PRETREE_TABLEBITS, PRETREE_MAXSYMBOLS);
                        z = lenTbl[x] - z;
                        if (z < 0)z += 17;
                        if (x + y > lenTbl.length)return false;
                        while (y-- != 0)
                            lenTbl[x++] = (short)z;
                    } else {
                        // Symbols 0 to 16 give the new length as (old - z) mod 17; for example old
                        // 3 and z 5 give -2 + 17 = 15.
                        z = lenTbl[x] - z;
                        if (z < 0)z += 17;
                        lenTbl[x++] = (short)z;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Decodes len output bytes of a verbatim block into the window, working on local copies of the
     * repeated offsets and storing them back at the end.
     */
    protected boolean decompressVerbatim(int len) {
        int matchOffset, matchLength, extra, leftOver, rundest, runsrc;
        int element;
        long rep0 = repOffset0;
        long rep1 = repOffset1;
        long rep2 = repOffset2;
        while (len > 0) {
            if ((element = bits.readHuffSymTbl(mainTreeTable, mainTreeLengths, MAINTREE_TABLEBITS, MAINTREE_MAXSYMBOLS)) < 256) {
                if (windowPos >= windowSize) {
                    ErrorLog.getInstance().set(ErrorLog.FAIL,
                        "LZXBlock", "decompressVerbatim", "wPos:" + windowPos + " >= wSize:" + windowSize);
                    return false;
                }
                window[windowPos++] = (byte)element;
                len--;
                continue;
            }
            // A match symbol packs a length header in its low 3 bits and a position slot above
            // them; element 256 + (5 << 3) + 2 means slot 5 and length 2 + 2 = 4.
            element -= 256;
            matchLength = element & 7;
            if (matchLength == 7)matchLength += bits.readHuffSymTbl(lengthTreeTable, lengthTreeLengths, LENGTH_TABLEBITS, LENGTH_MAXSYMBOLS);
            matchLength += MIN_MATCH;
            // Slot 5 reads 1 extra bit and gives 6 - 2 + bit, so offset 4 or 5; slot 3 always
            // means offset 1. Each new offset pushes the older ones down the three-entry list.
            if ((matchOffset = (element >>> 3)) > 2) {
                if (matchOffset != 3) {
                    extra = EXTRA_BITS[matchOffset];
                    leftOver = (int)bits.readBits(extra);
                    matchOffset = (int)(POSITION_BASE[matchOffset] - 2 + leftOver);
                } else matchOffset = 1;
                rep2 = rep1;
                rep1 = rep0;
                rep0 = matchOffset;
            } else
                if (matchOffset == 0)matchOffset = (int)rep0;
                else if (1 == matchOffset) {
                    matchOffset = (int)rep1;
                    rep1 = rep0;
                    rep0 = matchOffset;
                } else {
                    matchOffset = (int)rep2;
                    rep2 = rep0;
                    rep0 = matchOffset;
                }
            // A negative runsrc means the match starts before index 0 and its first bytes come
            // from the end of the window.
            runsrc = rundest = windowPos;
            runsrc -= matchOffset;

            windowPos += matchLength;
            if (windowPos > windowSize) {
                ErrorLog.getInstance().set(ErrorLog.FAIL,
                    "LZXBlock", "decompressVerbatim", "wPos:" + windowPos + " > wSize:" + windowSize);
                return false;
            }
            if (matchOffset < 0 || matchOffset > windowSize) {
                ErrorLog.getInstance().set(ErrorLog.FAIL,
                    "LZXBlock", "decompressVerbatim", "offset:" + matchOffset + " > wSize:" + windowSize);
                return false;
            }

            // len can go below zero when a match runs past the requested count.
            len -= matchLength;
            // source wraps around to the end of the window
            while (runsrc < 0) {
                if (matchLength-- <= 0)break;
                window[rundest++] = window[windowSize + runsrc++];

            }
            // Bytes are copied one at a time so overlapping matches repeat freshly written output;
            // offset 1 with length 5 repeats one byte five times.
            while (matchLength-- > 0) {
                window[rundest++] = window[runsrc++];
            }
        }
        // bytesDone receives what is left of len, zero or negative.
        bytesDone = len;
        repOffset0 = rep0;
        repOffset1 = rep1;
        repOffset2 = rep2;
        return true;
    }

    /**
     * Decodes an aligned block exactly like decompressVerbatim() except for how a new offset's
     * extra bits are read.
     */
    protected boolean decompressAligned(int len) {
        int matchOffset, matchLength, extra, leftOver, rundest, runsrc, readAlign;
        int element;
        long rep0 = repOffset0;
        long rep1 = repOffset1;
        long rep2 = repOffset2;
        while (len > 0) {
            if ((element = bits.readHuffSymTbl(mainTreeTable, mainTreeLengths, MAINTREE_TABLEBITS, MAINTREE_MAXSYMBOLS)) < 256) {
                if (windowPos >= windowSize) {
                    ErrorLog.getInstance().set(ErrorLog.FAIL,
                        "LZXBlock", "decompressAlignedBlk", "wPos:" + windowPos + " >= wSize:" + windowSize);
                    return false;
                }
                window[windowPos++] = (byte)element;
                len--;
                continue;
            }
            element -= 256;
            matchLength = element & 7;
            if (matchLength == 7)matchLength += bits.readHuffSymTbl(lengthTreeTable, lengthTreeLengths, LENGTH_TABLEBITS, LENGTH_MAXSYMBOLS);
            matchLength += MIN_MATCH;
            if ((matchOffset = (element >>> 3)) > 2) {
                extra = EXTRA_BITS[matchOffset];
                matchOffset = (int)(POSITION_BASE[matchOffset] - 2);
                // With more than 3 extra bits, the high extra - 3 bits are read raw and shifted
                // left by 3, and the low 3 bits come from the aligned tree; slot 10, for example,
                // reads 1 raw bit and one aligned symbol.
                if (extra > 3) {
                    extra -= 3;
                    leftOver = (int)bits.readBits(extra);
                    matchOffset += leftOver << 3;
                    readAlign = bits.readHuffSymTbl(alignedTable, alignedLengths, ALIGNED_TABLEBITS, 250);
                    matchOffset += readAlign;
                } else if (3 == extra) {
                    readAlign = bits.readHuffSymTbl(alignedTable, alignedLengths, ALIGNED_TABLEBITS, 250);
                    matchOffset += readAlign;
                } else if (extra > 0) {
                    leftOver = (int)bits.readBits(extra);
                    matchOffset += leftOver;
                } else {
                    matchOffset = 1;
                }
                rep2 = rep1;
                rep1 = rep0;
                rep0 = matchOffset;
            } else
                if (matchOffset == 0)matchOffset = (int)rep0;
                else if (1 == matchOffset) {
                    matchOffset = (int)rep1;
                    rep1 = rep0;
                    rep0 = matchOffset;
                } else {
                    matchOffset = (int)rep2;
                    rep2 = rep0;
                    rep0 = matchOffset;
                }
            runsrc = rundest = windowPos;
            runsrc -= matchOffset;

            windowPos += matchLength;
            if (windowPos > windowSize) {
                ErrorLog.getInstance().set(ErrorLog.FAIL,
                    "LZXBlock", "decompressAlignedBlk", "wPos:" + windowPos + " > wSize:" + windowSize);
                return false;
            }
            if (matchOffset < 0 || matchOffset > windowSize) {
                ErrorLog.getInstance().set(ErrorLog.FAIL,
                    "LZXBlock", "decompressAlignedBlk", "offset:" + matchOffset + " > wSize:" + windowSize);
                return false;
            }

            len -= matchLength;
            // source wraps around to the end of the window
            while (runsrc < 0) {
                if (matchLength-- <= 0)break;
                window[rundest++] = window[windowSize + runsrc++];

            }
            while (matchLength-- > 0) {
                window[rundest++] = window[runsrc++];
            }
        }
        bytesDone = len;
        repOffset0 = rep0;
        repOffset1 = rep1;
        repOffset2 = rep2;
        return true;
    }

    /**
     * Undoes E8 translation on content in place: each 0xe8 byte is followed by a 4-byte
     * little-endian signed value that is turned back from an absolute into a relative value.
     * pendingOffset advances by the frame length even when the frame is skipped.
     */
    public void intelE8Decoding() {
        int p;
        long absoff;
        long index;

        if (blockLength <= 6 || skipE8) {
            pendingOffset += blockLength;
            return;
        }
        else index = pendingOffset;
        pendingOffset += blockLength;
        p = 0;
        while (p < blockLength - 10) {
            if ((content[p++] & 0xff) != 0xe8) {
                ++index;
                continue;
            }
            // Reversing the four bytes into BigInteger reads them as a little-endian signed 32-bit
            // value.
            absoff = new BigInteger(new byte[]{
                    content[p + 3], content[p + 2], content[p + 1], content[p + 0]}).longValue();
            // Values in [-index, e8FileSize) are changed: non-negative ones become abs - index,
            // negative ones abs + e8FileSize; with index 100, a stored 300 becomes 200.
            if (absoff >= -index && absoff < e8FileSize) {
                if (absoff >= 0)absoff -= index;
                else absoff += e8FileSize;
                content[p + 0] = (byte)(int)(absoff);
                content[p + 1] = (byte)(int)(absoff >>> 8);
                content[p + 2] = (byte)(int)(absoff >>> 16);
                content[p + 3] = (byte)(int)(absoff >>> 24);
            }
            // The four operand bytes are skipped, so index moves by five for the 0xe8 byte and its
            // operand.
            p += 4;
            index += 5;
        }
        return;
    }

    /**
     * Produces one output frame of blockLen bytes from data, reading new LZX block headers
     * whenever the current block runs out. Returns false on an unknown block type, a table error
     * or a window overrun.
     */
    public boolean decompress(int blockNo, byte[] data, int blockLen) {
        int decLength = 0, t, leftOver, i;
        byte[] swap = null;

        if (spareBuffer == null)spareBuffer = new byte[blockLen];
        if (content == null)content = new byte[blockLen];
        // content and spareBuffer swap, so the previous frame's output survives in spareBuffer;
        // content is reallocated when its length differs from blockLen.
        swap = spareBuffer;
        spareBuffer = content;

        content = swap;
        if (content.length != blockLen)content = new byte[blockLen];
        boolean rc;

        bytesDone = 0;
        blockLength = blockLen;
        this.blockNo = blockNo;
        bits.init(data);
        // Only the first frame after init() or reset() carries the 1-bit flag and the 32-bit E8
        // file size, read as two 16-bit halves.
        if (!headerRead) {
            headerRead = true;

            if (1 == bits.readBits(1)) {
                e8FileSize = bits.readBits(16) << 16;
                e8FileSize |= bits.readBits(16);
            }
        }

        for (leftOver = blockLength; leftOver > 0; ) {
            reset_block:
            {
                if (blockBytesLeft == 0) {
                    if (blockType == BLOCKTYPE_UNCOMPRESSED) {
                        // skip the padding byte after an odd-sized uncompressed block
                        if ((blockSizeField & 1) == 1)bits.inputPos++;
                        bits.reset();
                    }
                    // An LZX block header is a 3-bit type followed by a 24-bit size, read as 16
                    // bits then 8.
                    t = (int)bits.readBits(3);
                    blockType = t;

                    blockSizeField = (int)bits.readBits(16);
                    blockSizeField <<= 8;
                    blockSizeField |= (int)bits.readBits(8);

                    blockBytesLeft = blockSizeField;
                    switch (t) {
                        case BLOCKTYPE_VERBATIM:
                            break;
                        case BLOCKTYPE_UNCOMPRESSED:
                            skipE8 = true;
                            repOffset0 = bits.getR0();
                            repOffset1 = bits.getR1();
                            repOffset2 = bits.getR2();
                            // Breaking out of the label skips the tree reading below, since an
                            // uncompressed block carries no Huffman trees.
                            break reset_block;
                        case BLOCKTYPE_ALIGNED:
                            for (i = 0; i < ALIGNED_NUM_ELEMENTS; i++) {
                                alignedLengths[i] = (short)bits.readBits(3);
                            }
                            if (!makeDecodeTable(ALIGNED_MAXSYMBOLS, ALIGNED_TABLEBITS, alignedLengths, alignedTable)) {
                                return false;
                            }
                            break;
                        default:return false;
                    }
                    // Main tree lengths come in two passes, literals 0 to 255 and then the match
                    // symbols, each pass with its own pretree.
                    if (!readLengths(mainTreeLengths, 0, 256) || !readLengths(mainTreeLengths, 256, numSecondaryLengths) ||
                            !makeDecodeTable(MAINTREE_MAXSYMBOLS, MAINTREE_TABLEBITS, mainTreeLengths, mainTreeTable)) {
                        return false;
                    }

                    if (mainTreeLengths[0xe8] != 0)skipE8 = false;

                    if (!readLengths(lengthTreeLengths, 0, NUM_SECONDARY_LENGTHS) ||
                            !makeDecodeTable(LENGTH_MAXSYMBOLS, LENGTH_TABLEBITS, lengthTreeLengths, lengthTreeTable)) {
                        return false;
                    }
                }
            }

            // Each chunk is the smaller of the bytes left in this LZX block and the bytes still
            // needed for this frame.
            decLength = blockBytesLeft;
            if (decLength > leftOver)decLength = leftOver;
            leftOver -= decLength;
            blockBytesLeft -= decLength;
            // windowSize is a power of two, so the mask wraps windowPos; 65536 becomes 0 in a
            // 65536-byte window.
            windowPos &= windowSize - 1;

            rc = true;
            switch (blockType) {
                case BLOCKTYPE_ALIGNED:
                    rc = decompressAligned(decLength);
                    break;
                case BLOCKTYPE_VERBATIM:
                    rc = decompressVerbatim(decLength);
                    break;
                case BLOCKTYPE_UNCOMPRESSED:
                    for (i = 0; i < decLength; i++) {
                        if (windowPos >= windowSize)return false;
                        window[windowPos++] = bits.getByte();
                    }
                    break;
                default:return false;
            }
            if (!rc)return false;
        }

        // Copies the blockLen bytes ending at windowPos, or the last blockLen bytes of the window
        // when windowPos is smaller than blockLen.
        System.arraycopy(window, (windowPos < blockLen ? windowSize : windowPos) - blockLen, content, 0, blockLen);
        // E8 translation runs only for the first 32768 frames and only when the header gave a
        // non-zero file size.
        if (frameCount++ < 32768 && e8FileSize != 0) {
            intelE8Decoding();
        }
        return true;
    }

    /**
     * Fills content from bytesDone up to len with raw bytes from the bit reader, then records len
     * as done.
     */
    public void decompressUncompressed(int len) {
        for (int i = bytesDone; i < len; i++)
            content[i] = bits.getByte();
        bytesDone = len;
    }
}
