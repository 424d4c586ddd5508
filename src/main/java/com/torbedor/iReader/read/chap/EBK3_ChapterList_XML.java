package com.torbedor.iReader.read.chap;

import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.read.Book.BookItem;

import java.util.ArrayList;

/**
 * The chapter list of an online ebk3 book: the same chapter list file as a serial epub's.
 */
public class EBK3_ChapterList_XML extends SerialEpubChapterListXML {

    public EBK3_ChapterList_XML(BookItem book) {
        super(book);
    }

    public ArrayList<ChapterItem> getChapters(boolean fromUI) {
        return getChapters(fromUI, 0);
    }
}
