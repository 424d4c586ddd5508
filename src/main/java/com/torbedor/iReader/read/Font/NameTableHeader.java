/*
 * Reads the name table header, leaving the stream at the first name record; stringOffset is
 * relative to the table's start.
 */
package com.torbedor.iReader.read.Font;

import java.io.DataInput;
import java.io.IOException;

public final class NameTableHeader
{
    int format;
    int count;
    int stringOffset;

    public NameTableHeader()
    {

    }

    public void read(DataInput in) throws IOException
    {
        format = in.readShort() & 0x7FFFFFFF;
        count = in.readShort() & 0xFFFF;
        stringOffset = in.readShort() & 0xFFFF;
    }

}
