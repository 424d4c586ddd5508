/*
 * Collects the chapter list's version, pvs and completed flag from the chaplist element as a SAX
 * parser walks the file. It also builds one chapter item per chap element, in file order. The
 * public fields are read after parsing ends; nothing here checks element order or how often an
 * element appears.
 */
package com.torbedor.iReader.read.chap;

import com.torbedor.iReader.JNI.parser.SerialEpubChapterItem;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;

/**
 * Reads a book's chapter list file (.lst), as the chapter-list service writes it:
 * <pre>
 * &lt;chaplist vs="3" pvs="1" completed="1"&gt;
 *   &lt;chap id="1" name="..." words="3120" ver="0" del="0" files="a.html;b.html" sizes="..." cwords="..."/&gt;
 * &lt;/chaplist&gt;
 * </pre>
 * Chapter ids start at 1; maxNum is the highest.
 */
public class ChapListHandler extends DefaultHandler {

    public int maxNum;
    public int version;
    public int pvs;
    public boolean completed;
    public final ArrayList<SerialEpubChapterItem> chapters = new ArrayList<SerialEpubChapterItem>();

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // A parser without namespace processing may pass an empty localName, so the qualified name
        // is used then.
        String tag = localName == null || localName.length() == 0 ? qName : localName;
        if ("chaplist".equals(tag)) {
            version = toInt(attributes.getValue("vs"));
            pvs = toInt(attributes.getValue("pvs"));
            completed = "1".equals(attributes.getValue("completed"));
        } else if ("chap".equals(tag)) {
            int id = toInt(attributes.getValue("id"));
            // The item takes a zero-based index, so id 1 becomes 0; a missing or bad id reads as 0
            // and gives index -1.
            SerialEpubChapterItem item = new SerialEpubChapterItem(attributes.getValue("name"), id - 1,
                    toInt(attributes.getValue("ver")), "1".equals(attributes.getValue("del")));
            item.mWordCount = toInt(attributes.getValue("words"));
            item.mChapFiles = attributes.getValue("files");
            item.mChapSizes = attributes.getValue("sizes");
            item.mChapWords = attributes.getValue("cwords");
            chapters.add(item);
            // maxNum is the highest id seen, not the count: ids 1, 2 and 5 give 5 with three
            // chapters.
            maxNum = Math.max(maxNum, id);
        }
    }

    private static int toInt(String s) {
        try {
            // A missing or non-numeric value counts as 0, so a bad number never throws here.
            return s == null ? 0 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
