/*
 * Reads one table directory entry (a four-byte tag, checksum, offset and length) and can verify
 * that table's checksum.
 */
package com.torbedor.iReader.read.Font;

import java.io.DataInput;
import java.io.IOException;

public final class TableRecord
{
    long    checkSum;
    long    offset;
    long    length;
    byte[]  tag = new byte[4];

    public TableRecord()
    {
    }

    public void read(DataInput in) throws IOException
    {
        in.readFully(tag);
        checkSum = in.readInt() & 0xFFFFFFFFL;
        offset = in.readInt() & 0x7FFFFFFFL;
        length = in.readInt() & 0x7FFFFFFFL;
    }

    public final boolean checkSum(DataInput in) throws IOException
    {
        // Rounds the length up to whole 32-bit words, so length 10 gives 3 words; the stream must
        // already be at the table's start.
        int wordCount = (int) ((length + 3L) & -4L) / 4;
        long sum = 0;
        for (int i = 0; i < wordCount; i++)
        {
            sum += in.readInt() & 0xFFFFFFFFL;
        }

        return (sum & 0xFFFFFFFFL) == checkSum;
    }
}
