/*
 * Opens a font file and returns the first non-empty family name (name id 1) from its name table,
 * walking the offset table, table directory, name header and name records in that order.
 * getFontName leaves the file open in a field, so callers must call close() afterwards. It reads a
 * single font from offset 0 with no collection handling, and returns null when there is no name
 * table or no usable record.
 */
package com.torbedor.iReader.read.Font;

import java.io.IOException;
import java.io.RandomAccessFile;

public final class FontNameReader
{
    RandomAccessFile  file;
    NameRecord        nameRecord;
    OffsetTable       offsetTable;
    TableRecord       tableRecord;
    NameTableHeader   nameTableHeader;

    public FontNameReader()
    {
        nameRecord = new NameRecord();
        offsetTable = new OffsetTable();
        tableRecord = new TableRecord();
        nameTableHeader = new NameTableHeader();
    }

    /**
     * Swallows close errors and nulls the field, so a second call does nothing.
     */
    public final void close()
    {
        if (file != null)
        {
            try
            {
                file.close();
            }
            catch (IOException ioexception)
            {
            }
            file = null;
        }
    }

    public String getFontName(String fontFile) throws FontException
    {
        try
        {
            file = new RandomAccessFile(fontFile, "r");
            offsetTable.read(file);
            boolean bFound = false;
            // The offset table must be read first, because it leaves the stream at the table
            // directory and supplies the number of records to scan.
            for (int i = 0; i < offsetTable.numTables; i++)
            {
                tableRecord.read(file);

                if(    (tableRecord.tag[0] == 'n' || tableRecord.tag[0] == 'N' )
                    && (tableRecord.tag[1] == 'a' || tableRecord.tag[1] == 'A' )
                    && (tableRecord.tag[2] == 'm' || tableRecord.tag[2] == 'M' )
                    && (tableRecord.tag[3] == 'e' || tableRecord.tag[3] == 'E' ) )
                {
                    bFound = true;
                    break;
                }
            }

            if (!bFound)
            {
                return null;
            }

            // After the break, tableRecord still holds the name table's entry, so its offset
            // locates the table.
            file.seek(tableRecord.offset);
            nameTableHeader.read(file);

            byte[] buffer = new byte[128];
            for (int i = 0; i < nameTableHeader.count; i++)
            {
                nameRecord.read(file);

                if(    1 == nameRecord.nameId )
                {
                    // Saves the position after this record so that the next record can be read
                    // once the string has been fetched.
                    long position = file.getFilePointer();
                    // String data lies at the name table's start plus the header's stringOffset
                    // plus the record's own offset.
                    file.seek(tableRecord.offset + nameTableHeader.stringOffset + nameRecord.offset);
                    if (nameRecord.length > buffer.length)
                    {
                        buffer = new byte[nameRecord.length];
                    }
                    file.readFully(buffer, 0, nameRecord.length);

                    String s = new String(buffer, 0, nameRecord.length, nameRecord.getCharset());
                    if (s.length() > 0)
                    {
                        return s;
                    }

                    file.seek(position);
                }
            }

            return null;
        }
        catch (IOException e)
        {
            throw new FontException(e.toString(), FontException.ERR_IO_EXCEPTION, 0);
        }
    }
}
