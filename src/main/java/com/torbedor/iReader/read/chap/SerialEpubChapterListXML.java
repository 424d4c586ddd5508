/*
 * Keeps a book's chapter list, parsed from its chapter list file, and parses the file again only
 * when its modification time differs from the last one read. Each public getter calls read()
 * first, so callers see the current list. When the file is missing or fails to parse, the last
 * good list, versions and completed flag stay as they were.
 */
package com.torbedor.iReader.read.chap;

import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.read.Book.BookItem;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParserFactory;

/**
 * The chapter list of a serial epub, read from the book's chapter list file. The file is read
 * again when it changed (a newer list was downloaded); mLocalChapListVersion is its version.
 */
public class SerialEpubChapterListXML {

    public int mServerChapListVersion;
    public int mLocalChapListVersion;
    public int mChapListPvs;

    protected final BookItem mBook;
    private ArrayList<ChapterItem> mChapters = new ArrayList<ChapterItem>();
    private boolean mCompleted;
    /**
     * -1 means nothing was read yet, so the first call parses any existing file.
     */
    private long mReadTime = -1;

    public SerialEpubChapterListXML(BookItem book) {
        mBook = book;
    }

    public ArrayList<ChapterItem> init() {
        read();
        return mChapters;
    }

    /** The chapters, re-read if the file changed; at most count of them when count is above 0. */
    public ArrayList<ChapterItem> getChapters(boolean fromUI, int count) {
        read();
        // Only here is a copy returned, holding the first count chapters; for count 0, or count 80
        // with 50 chapters, the held list itself comes back.
        if (count > 0 && count < mChapters.size()) {
            return new ArrayList<ChapterItem>(mChapters.subList(0, count));
        }
        return mChapters;
    }

    public boolean getIsCompleted() {
        return mCompleted;
    }

    protected void read() {
        File file = new File(PATH.getChapListPathName_New(mBook.mBookID));
        // An unchanged modification time means the list already matches the file; a missing file
        // keeps whatever was read before.
        if (!file.exists() || file.lastModified() == mReadTime) {
            return;
        }
        ChapListHandler handler = new ChapListHandler();
        InputStream in = null;
        try {
            XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
            try {
                // External entities are turned off where the parser supports the feature; a parser
                // that rejects it still parses.
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException ignored) {
            }
            reader.setContentHandler(handler);
            in = new FileInputStream(file);
            reader.parse(new InputSource(in));
        } catch (Exception e) {
            // On any failure mReadTime is left unchanged, so the next call tries the file again.
            return;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
        // State is replaced only after a full parse, so a half-read file never replaces the list.
        mReadTime = file.lastModified();
        mChapters = new ArrayList<ChapterItem>(handler.chapters);
        mLocalChapListVersion = handler.version;
        mChapListPvs = handler.pvs;
        mCompleted = handler.completed;
    }
}
