/*
 * Finds a display name for a font file and, as a side effect, its glyph count. getFontName decides
 * first by extension, then tries to read the file as a TrueType collection through TtcHeader; when
 * the collection tag is missing, it rewinds and reads a single font instead. readName walks the
 * offset table and table directory, picks up the maxp and name tables, and chooses a family name
 * from the name records. fontCount is shared state: it is reset on every call and set only when a
 * glyph count was read, which isFontGlyphsValide and getFontCount then report. The stopped flag,
 * set through stop(), ends the loops early.
 */
package com.torbedor.iReader.read.Font;

import android.text.TextUtils;

import com.torbedor.iReader.tools.FILE;

import java.io.IOException;
import java.io.RandomAccessFile;

public final class FontParser
{
	
	public static final int INVALIDE_FONT_GLYPHS = -1;
	
	int               fontCount;

    RandomAccessFile  file;
    TtcHeader         ttcHeader;
    NameRecord        nameRecord;
    OffsetTable       offsetTable;
    TableRecord       tableRecord;
    NameTableHeader   nameTableHeader;
    boolean           stopped;

    public FontParser()
    {
    	fontCount = -1 ;
        ttcHeader = new TtcHeader();
        nameRecord = new NameRecord();
        offsetTable = new OffsetTable();
        tableRecord = new TableRecord();
        nameTableHeader = new NameTableHeader();
    }

    public final void stop(boolean flag)
    {
        stopped = flag;
    }

    public final boolean isStop()
    {
        return stopped;
    }
    
    public boolean isFontGlyphsValide()
	{
		return fontCount != INVALIDE_FONT_GLYPHS ;
	}
    
    /**
     * Only an IOException leaves this method, wrapped as a FontException with ERR_IO_EXCEPTION;
     * every other FontException, including the one for .tmp files or a bad collection header,
     * falls into the general catch and becomes null, and OutOfMemoryError also gives null. For
     * .otf files the result is the file name without its extension, and no file is opened.
     */
    public String getFontName(String fontFile) throws FontException
    {
    	fontCount = INVALIDE_FONT_GLYPHS ;
        try
        {
        	String fileFileStr = fontFile.toLowerCase() ;
        	if (fileFileStr.endsWith(".tmp"))
        	{
        		throw new FontException();
        	}
        	
            if( fileFileStr.endsWith(".otf") )
            {
                return FILE.getNameNoPostfix( fontFile );
            }
            else 
            {
                file = new RandomAccessFile(fontFile, "r");
            }
            
            try
            {
                ttcHeader.read( file );
            }
            catch (FontException e)
            {
                if( e.getErrCode() != FontException.ERR_TTC_TAG_EXCEPTION )
                {
                    throw e;
                }
                
                // The file is not a collection, so the read position goes back to the start, where
                // readName expects the offset table.
                file.seek(0);
                return readName();
            }

            // Each font in the collection is tried in order, and the first non-null name is
            // returned.
            for (int i = 0; i < ttcHeader.numFonts && !stopped; i++)
            {
                file.seek(ttcHeader.offsets[i]);

                String s = readName();
                if (s != null)
                {
                    return s;
                }
            }

            return null;
        }
        catch (IOException e)
        {
            throw new FontException(e.toString(), FontException.ERR_IO_EXCEPTION, 0);
        }
        catch (OutOfMemoryError e)
        {
        	return null;
        }
        catch (Exception e)
		{
			return null;
		}
        finally
        {
            FILE.close(file);
        }

    }
    
    
    /**
     * Reads from the file's current position, which must be the start of an offset table.
     */
    private String readName() throws IOException, FontException
    {
        offsetTable.read(file);
        long nameOffset = -1;
        long countOffset = -1;
        for (int i = 0; i < offsetTable.numTables && !stopped; i++)
        {
            tableRecord.read(file);

            if(    (tableRecord.tag[0] == 'm' || tableRecord.tag[0] == 'M' )
                && (tableRecord.tag[1] == 'a' || tableRecord.tag[1] == 'A' )
                && (tableRecord.tag[2] == 'x' || tableRecord.tag[2] == 'X' )
                && (tableRecord.tag[3] == 'p' || tableRecord.tag[3] == 'P' ) )
            {
                countOffset = tableRecord.offset;
            } 
            
            if(    (tableRecord.tag[0] == 'n' || tableRecord.tag[0] == 'N' )
                && (tableRecord.tag[1] == 'a' || tableRecord.tag[1] == 'A' )
                && (tableRecord.tag[2] == 'm' || tableRecord.tag[2] == 'M' )
                && (tableRecord.tag[3] == 'e' || tableRecord.tag[3] == 'E' ) )
            {
                nameOffset = tableRecord.offset;
                break;
            }
            
            if (nameOffset != -1 && countOffset != -1)
            {
            	break;
            }
        }

        // The scan stops at the name record, so a maxp record listed after it is never seen and
        // fontCount stays -1.
        if( -1 == nameOffset ) return null;

        if( -1 != countOffset )
        {
        	// Skips the 32-bit maxp version, then reads the unsigned 16-bit glyph count.
        	file.seek(countOffset) ;
    		file.readInt() ;
    		int numGlyphs = file.readUnsignedShort();
    		fontCount = numGlyphs ;
        }
        
        file.seek(nameOffset);
        nameTableHeader.read(file);

        byte[] buffer = new byte[128];
        String firstNameFind = null;
        for (int i = 0; i < nameTableHeader.count && !stopped; i++)
        {
            nameRecord.read(file);
            // 1 is family name,2 is sub family name,4 is full name
            if(    1 == nameRecord.nameId )
            {
                long position = file.getFilePointer();
                file.seek(tableRecord.offset + nameTableHeader.stringOffset + nameRecord.offset);
                if (nameRecord.length > buffer.length)
                {
                    buffer = new byte[nameRecord.length];
                }

                // A record with language id 0x0804 is returned at once; records in other languages
                // only fill firstNameFind, so when no such record exists the first non-empty
                // family name is returned.
                if (nameRecord.length > 0 && nameRecord.languageId == 0x0804)
                {
                    file.readFully(buffer, 0, nameRecord.length);
                    String strFontName = new String(buffer, 0, nameRecord.length, nameRecord.getCharset());
                    if (!TextUtils.isEmpty(strFontName))
                    {
                        return strFontName;
                    }
                }
                if (firstNameFind == null && nameRecord.length > 0)
                {
                    file.readFully(buffer, 0, nameRecord.length);
                    String strFontName = new String(buffer, 0, nameRecord.length, nameRecord.getCharset());
                    if (!TextUtils.isEmpty(strFontName))
                    {
                        firstNameFind = strFontName;
                    }
                }
                // Returning to the saved position puts the stream back at the next name record.
                file.seek(position);
            }
        }

        return firstNameFind;
    }
    
	public long getFontCount()
	{
		return fontCount;
	}

}
