/*
 * Reads the sfnt offset table that opens a single font, checking its version and taking the number
 * of table records that follow.
 */
package com.torbedor.iReader.read.Font;

import java.io.DataInput;
import java.io.IOException;

public final class OffsetTable
{
    int     majorVersion;
    int     minorVersion;
    int     numTables;
    int     searchRange;
    int     entrySelector;
    int     rangeShift;

    public OffsetTable()
    {
    }

    public void read(DataInput in) throws IOException, FontException
    {
        majorVersion = in.readShort() & 0x7FFFFFFF;
        minorVersion = in.readShort() & 0x7FFFFFFF;

        if (majorVersion != 1 && minorVersion != 0)
            throw new FontException(FontException.ERR_VERSION_NOT_SUPPORT, (majorVersion << 16) | minorVersion);

        numTables = in.readShort() & 0x7FFFFFFF;
        searchRange = in.readShort() & 0x7FFFFFFF;
        entrySelector = in.readShort() & 0x7FFFFFFF;
        rangeShift = in.readShort() & 0x7FFFFFFF;
    }

}
