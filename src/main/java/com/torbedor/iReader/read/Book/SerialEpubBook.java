/*
 * Opens a serialized epub through core and keeps its chapter list. openPosition and getChapterList
 * both start with buildChapEndPatch, which copies core's book property into bookItem, syncs the
 * auto-order flag with FeeManager and saves the book. downLoadChapByCache needs the property that
 * buildChapEndPatch stores. getMediaStream builds one reusable ResponseStream that serves
 * resources from core, either whole or by byte range.
 */
package com.torbedor.iReader.read.Book;

import android.net.Uri;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.read.chap.SerialEpubChapterListXML;
import com.torbedor.iReader.tools.FILE;
import app.serialepub.task.ReadOrderDispatcher;
import app.serialepub.task.TaskManager;
import localserver.HttpResponseWriter;
import localserver.ResponseStream;
import task.TaskObservable;
import task.TaskObserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Serialized epub: chapters are fetched one by one, and the list comes from
 * SerialEpubChapterListXML.
 */
public class SerialEpubBook extends ChapAdvBook
{

protected SerialEpubBook(String bookFile)
{
    super(bookFile);
}

@Override
public int getDefaultBookType()
{
    return 24;
}

/**
 * Each writeStream call replaces this with a fresh stream from core.
 */
protected InputStream resStream;

/**
 * Created by the first getChapterList call; the version getters return 0 until then.
 */
SerialEpubChapterListXML chapterListXml;

@Override
public boolean openPosition()
{
    if (core == null)
    {
        return false;
    } else
    {
        // buildChapEndPatch runs before the config, recommendation and highlight setup; after
        // that, core opens at openBookPosition.
        buildChapEndPatch();
        applyReadConfig();
        initBookRecommend();
        initHighlightTable();
        String currentPosition = openBookPosition;
        return core.openPosition(currentPosition, openByOnlineRead);
    }
}

@Override
public void save(float x, float y)
{
    // Clears the new-chapter count before the inherited save runs.
    bookItem.mNewChapCount = 0;
    super.save(x, y);
}

@Override
public ArrayList<ChapterItem> getChapterList(boolean fromUi)
{
    // The first call builds the patch and the list and returns the list's init result. Later calls
    // pass fromUi and the current chapter count to the existing list.
    if (chapterListXml == null)
    {
        buildChapEndPatch();
        chapterListXml = new SerialEpubChapterListXML(bookItem);
        return chapterListXml.init();
    } else
    {
        return chapterListXml.getChapters(fromUi, getChapterCount());
    }
}

@Override
public int getChapterVs()
{
    if (chapterListXml == null)
        return 0;
    // A positive server version wins; otherwise the local one is used. For example, server 0 and
    // local 7 gives 7.
    if (chapterListXml.mServerChapListVersion > 0)
        return chapterListXml.mServerChapListVersion;
    else
        return chapterListXml.mLocalChapListVersion;
}

@Override
public int getChapterPvs()
{
    if (chapterListXml == null)
        return 0;
    else
        return chapterListXml.mChapListPvs;
}

/**
 * Needs chapterListXml, so getChapterList must have been called first.
 */
public boolean getIsCompleted()
{
    return chapterListXml.getIsCompleted();
}

private void buildChapEndPatch()
{
    // Does nothing once a non-null property is stored. If core returns a null property, the next
    // call tries again.
    if (core != null && bookProperty == null)
    {
        bookProperty = core.getBookProperty();
        if (bookProperty != null)
        {
            bookItem.mAuthor = bookProperty.getBookAuthor();
            bookItem.mName = bookProperty.getBookName();
            bookItem.mBookID = bookProperty.getBookId();
            bookItem.mType = bookProperty.getBookType();
            // Syncs only when the nonzero book ID matches FeeManager's auto-order book ID and the
            // stored flag (1 on, 0 off) differs from the current setting. The pending ID is then
            // reset.
            if (bookItem.mBookID != 0 && bookItem.mBookID == FeeManager.getInstance().getAutoOrderBookID() && bookItem.mAutoOrder != (!FeeManager.getInstance().isAutoOrder() ? 0 : 1))
            {
                bookItem.mAutoOrder = !FeeManager.getInstance().isAutoOrder() ? 0 : 1;
                FeeManager.getInstance().resetAutoOrderBookID();
            }
            fineBook = bookProperty.isFineBookNotFromEbk;
            core.setFineBook(bookProperty.isFineBookNotFromEbk);
            DBAdapter.getInstance().updateBook(bookItem);
        }
    }
}

@Override
public void downLoadChapByCache(int chapIndex)
{
    // Chapter paths and fee requests both need the book ID from bookProperty.
    if (bookProperty == null)
    {
        return;
    } else
    {
        int chap = chapIndex + 1;
        // Covers chapIndex+1 through chapIndex+1+cache count inclusive. For example, chapIndex 4
        // with a cache count of 3 checks chapters 5 to 8.
        for (int endChap = chap + TaskManager.getInstance().getCacheChapNum(); chap <= endChap; chap++)
        {
            String chapPath = PATH.getSerialEpubChapPathName(bookProperty.getBookId(), chap);
            if (!FILE.isExist(chapPath))
            {
                // Effectively final copy of chap for the observer to capture.
                final int chapId = chap;
                ReadOrderDispatcher.getInstance().chapFee(bookProperty.getBookId(), chap,
                        new TaskObserver(){

                    @Override
                    public void update(TaskObservable task, boolean isFinished, Object param){
                        if(isFinished){
                            APP.sendMessage(90073, Integer.valueOf(chapId));
                        }else{
                            APP.sendMessage(90072, bookProperty.getBookId(), chapId);
                        }
                    }

        }                   , true);
            }
        }

    }
}

/**
 * True when core lacks a catalog entry for chapIndex; false when there is no core.
 */
public boolean needDownloadChap(int chapIndex)
{
    if (core == null)
        return false;
    else
        return !core.hasCatalogChapter(chapIndex);
}

@Override
public ResponseStream getMediaStream()
{
    if (this.mediaStream == null)
    {
        // Built once. Serves resources from core named by the "path" query parameter.
        this.mediaStream = new ResponseStream()
        {
            @Override
            public boolean writeStream(OutputStream out, String url, int rangeStart, int rangeEnd)
                throws IOException
            {
                // A missing or empty path parameter gets a 404 instead.
                String resPath = Uri.parse(url).getQueryParameter("path");
                if (resPath != null && !resPath.equals(""))
                {
                    String contentType = HttpResponseWriter.getContentType(resPath);
                    byte[] buffer = new byte[10240];
                    SerialEpubBook.this.resStream = SerialEpubBook.this.core.createResStream(resPath);
                    // Taken before the skip, so rangeEnd is clamped against the whole resource.
                    int streamLength = SerialEpubBook.this.resStream.available();
                    // A negative rangeStart means no range was requested. The whole resource goes
                    // out under a plain OK header in 10240-byte reads until read returns 0 or
                    // less.
                    if (rangeStart < 0)
                    {
                        HttpResponseWriter.sendOkResponse(out, SerialEpubBook.this.resStream.available(), contentType);
                        int totalRead = 0;
                        do
                        {
                            int readLen = SerialEpubBook.this.resStream.read(buffer);
                            if (readLen <= 0)
                                break;
                            totalRead += readLen;
                            out.write(buffer, 0, readLen);
                        }
                        while (true);
                        out.flush();
                        out.close();
                    }
                    else
                    {
                        // Range case: with length 50000 and range 10000 to 60000, rangeEnd clamps
                        // to 50000. The 40000 bytes then go out as three 10240-byte reads plus one
                        // of 9280.
                        int totalRead = rangeStart;
                        SerialEpubBook.this.resStream.skip(rangeStart);
                        if (rangeEnd > streamLength)
                            rangeEnd = streamLength;
                        HttpResponseWriter.sendOkResponse(out, rangeEnd - rangeStart, contentType, rangeStart, rangeEnd, SerialEpubBook.this.resStream.available());
                        int leftLen = rangeEnd - rangeStart;
                        do
                        {
                            if (leftLen <= 0)
                                break;
                            // read no more than the rest of the requested range
                            int readLen = SerialEpubBook.this.resStream.read(buffer, 0, Math.min(buffer.length, leftLen));
                            if (readLen <= 0)
                                break;
                            totalRead += readLen;
                            out.write(buffer, 0, readLen);
                            leftLen -= readLen;
                        }
                        while (true);
                        out.flush();
                        out.close();
                    }
                }
                else
                {
                    HttpResponseWriter.send404Response(out, url);
                }
                // Returns false on every path.
                return false;
            }

            @Override
            public boolean isOpen()
            {
                return SerialEpubBook.this.core.isBookOpened();
            }

            @Override
            public boolean acceptRange()
            {
                return true;
            }
        };
    }
    return mediaStream;
}
}
