/*
 * Reads a TrueType collection header: the ttcf tag, version, font count and per-font offsets, plus
 * the DSIG fields for version 2. A missing tag throws ERR_TTC_TAG_EXCEPTION, which FontParser uses
 * to fall back to reading a single font.
 */
package com.torbedor.iReader.read.Font;

import java.io.DataInput;
import java.io.IOException;
import java.io.RandomAccessFile;

public final class TtcHeader
{
    int     version;
    int     numFonts;
    long[]  offsets;
    long    dsigTag;
    long    dsigLength;
    long    dsigOffset;
    byte[]  tag = new byte[4];

    public TtcHeader()
    {
    }

    /**
     * Compares the tag case-insensitively, so TTCF also matches.
     */
    public final boolean isTTC() throws IOException
    {
        return (tag[0] == 't' || tag[0] == 'T')
                &&
               (tag[1] == 't' || tag[1] == 'T')
                &&
               (tag[2] == 'c' || tag[2] == 'C')
                &&
               (tag[3] == 'f' || tag[3] == 'F');
    }

    public boolean read(DataInput in) throws IOException, FontException
    {
        tag[0] = 0x0;
        in.readFully(tag);

        if (!isTTC())
            throw new FontException(FontException.ERR_TTC_TAG_EXCEPTION, 0);

        version = in.readInt();
        if (0x10000 != version && 0x20000 != version)
            throw new FontException(FontException.ERR_VERSION_NOT_SUPPORT, version);

        numFonts = in.readInt();

        if (numFonts < 0)
            throw new FontException(FontException.ERR_FORMAT_EXCEPTION, numFonts);

        // With a RandomAccessFile, rejects a count whose four-byte offsets would not fit in the
        // remaining bytes, before the array is allocated.
        if (in instanceof RandomAccessFile)
        {
            RandomAccessFile raf = (RandomAccessFile) in;
            if ((long) numFonts * 4L > raf.length() - raf.getFilePointer())
                throw new FontException(FontException.ERR_FORMAT_EXCEPTION, numFonts);
        }

        // The array is reused when it is large enough, so it may be longer than numFonts; only the
        // first numFonts entries are valid.
        if (null == offsets || offsets.length < numFonts)
        {
            offsets = new long[numFonts];
        }

        for (int i = 0; i < numFonts; i++)
        {
            offsets[i] = in.readInt() & 0x7FFFFFFFL;
        }

        if (0x20000 == version)
        {
            dsigTag = in.readInt() & 0x7FFFFFFFL;
            dsigLength = in.readInt() & 0x7FFFFFFFL;
            dsigOffset = in.readInt() & 0x7FFFFFFFL;
        }

        return true;
    }

}
