/*
 * Holds one record of an sfnt name table, read as six big-endian unsigned 16-bit fields.
 */
package com.torbedor.iReader.read.Font;

import java.io.DataInput;
import java.io.IOException;

public final class NameRecord
{
    int     platformId;
    int     encodingId;
    int     languageId;
    int     nameId;
    int     length;
    int     offset;

    public NameRecord()
    {
    }

    public void read(DataInput in) throws IOException
    {
        platformId = in.readShort() & 0xFFFF;
        encodingId = in.readShort() & 0xFFFF;
        languageId = in.readShort() & 0xFFFF;
        nameId = in.readShort() & 0xFFFF;
        length = in.readShort() & 0xFFFF;
        offset = in.readShort() & 0xFFFF;
    }

    /**
     * Strings with platform id 1 decode as ISO-8859-1; those from any other platform decode as
     * UTF-16BE.
     */
    public final String getCharset()
    {
        return 1 == platformId ? "ISO-8859-1" : "UTF-16BE";
    }
}
