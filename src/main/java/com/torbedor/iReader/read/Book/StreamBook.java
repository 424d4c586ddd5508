/*
 * Opens a book through core, keeps bookItem in step with the book's property and serves the book's
 * resources to the local HTTP server. myRun registers the patch callback, opens the file with the
 * DRM token path from buildChapEndPatch, and makes sure a cover thumbnail exists. openPosition
 * copies the property into bookItem, saves it, and inserts cover pages. When isZYEpubTrail holds,
 * it also inserts a download page, then opens at openBookPosition. isZYEpub and isZYEpubTrail
 * report false while bookProperty is null. getMediaStream serves resources either whole or by byte
 * range.
 */
package com.torbedor.iReader.read.Book;

import android.net.Uri;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.FILE;
import localserver.HttpResponseWriter;
import localserver.ResponseStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Book served through core, whose resources are streamed to the local HTTP server via
 * getMediaStream.
 */
public class StreamBook extends ChapAdvBook
{
    /**
     * Current resource stream; each writeStream call replaces it with a new one from core.
     */
    protected InputStream resStream;
    protected String filePath;
    /** What opening the book returned: 0 when it opened. */
    private int openResult;

    protected StreamBook(String bookFile)
    {
        super(bookFile);
    }

    @Override
    public int getDefaultBookType()
    {
        return 5;
    }

    @Override
    public ResponseStream getMediaStream()
    {
        // Created once and reused, and every request reads from this book's core.
        if (this.mediaStream == null)
        {
            this.mediaStream = new ResponseStream()
            {
                @Override
                public boolean isOpen()
                {
                    return StreamBook.this.core.isBookOpened();
                }

                @Override
                public boolean acceptRange()
                {
                    return true;
                }

                @Override
                public boolean writeStream(OutputStream out, String url, int rangeStart, int rangeEnd)
                    throws IOException
                {
                    String resPath = Uri.parse(url).getQueryParameter("path");
                    if (resPath != null && !resPath.equals(""))
                    {
                        String contentType = HttpResponseWriter.getContentType(resPath);
                        byte[] buffer = new byte[10240];
                        StreamBook.this.resStream = StreamBook.this.core.createResStream(resPath);
                        // Measured before any skip, so the clamp below uses the full length.
                        int streamLength = StreamBook.this.resStream.available();
                        // No range requested (rangeStart negative): the OK header carries the full
                        // length. 10240-byte reads are then copied out until read gives 0 or less.
                        if (rangeStart < 0)
                        {
                            HttpResponseWriter.sendOkResponse(out, StreamBook.this.resStream.available(), contentType);
                            int totalRead = 0;
                            do
                            {
                                int readLen = StreamBook.this.resStream.read(buffer);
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
                            // Range case, with rangeEnd exclusive: for a 30000-byte resource and
                            // range 0 to 20000, the header gives length 20000. The loop then sends
                            // a 10240-byte read followed by one of 9760.
                            int totalRead = rangeStart;
                            StreamBook.this.resStream.skip(rangeStart);
                            if (rangeEnd > streamLength)
                                rangeEnd = streamLength;
                            HttpResponseWriter.sendOkResponse(out, rangeEnd - rangeStart, contentType, rangeStart, rangeEnd, StreamBook.this.resStream.available());
                            int leftLen = rangeEnd - rangeStart;
                            do
                            {
                                if (leftLen <= 0)
                                    break;
                                // read no more than the rest of the requested range
                                int readLen = StreamBook.this.resStream.read(buffer, 0, Math.min(buffer.length, leftLen));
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
                        // Requests without a usable path parameter get a 404.
                        HttpResponseWriter.send404Response(out, url);
                    }
                    // false is returned whether or not anything was sent.
                    return false;
                }
            };
        }
        return mediaStream;
    }

    @Override
    public boolean isZYEpub()
    {
        // False until bookProperty is set, which openPosition does.
        if (bookProperty == null)
            return false;

        return bookProperty.isZYEpub();
    }

    @Override
    public boolean isZYEpubTrail()
    {
        if (bookProperty == null)
            return false;

        return bookProperty.isZYEpubTrail();
    }

    @Override
    public boolean openPosition()
    {
        // With no core, nothing is read or opened.
        if (core == null)
            return false;

        // Fetched on every call. A null property skips the bookItem update, but opening still
        // continues.
        bookProperty = core.getBookProperty();
        if (bookProperty != null)
        {
            bookItem.mAuthor = bookProperty.getBookAuthor();
            bookItem.mName = bookProperty.getBookName();
            bookItem.mBookID = bookProperty.getBookId();
            bookItem.mType = bookProperty.getBookType();
            bookItem.mResourceId = bookProperty.getBookMagazineId();
            bookItem.mResourceType = bookProperty.getZYBookType();
            bookItem.mResourceName = bookProperty.getBookMagazineName();
            // Opening resets the new-chapter count and sets the over status to 1 before the book
            // is saved.
            bookItem.mNewChapCount = 0;
            bookItem.mBookOverStatus = 1;
            DBAdapter.getInstance().updateBook(bookItem);
        }

        applyReadConfig();
        // Covers go in after applyReadConfig and before initBookRecommend. Slot 1 gets cover.xhtml and
        // slot 2 gets cover_vertical.xhtml.
        core.insertCover(1, com.torbedor.iReader.app.PATH.getCoverDir() + "cover.xhtml");
        core.insertCover(2, com.torbedor.iReader.app.PATH.getCoverDir() + "cover_vertical.xhtml");
        initBookRecommend();
        // isZYEpubTrail is true only with a non-null bookProperty, so the book ID lookup below has
        // a property to read.
        if (isZYEpubTrail())
            core.insertEpubDownload(com.torbedor.iReader.app.PATH.getCoverDir() + "totalbookdown.xhtml", "iReaderEpub://book?bookid=" + bookProperty.getBookId());

        initHighlightTable();
        return core.openPosition(openBookPosition, openByOnlineRead);
    }

    @Override
    public boolean canBookRecomend()
    {
        // Recommendation follows bookItem's magazine flag.
        return bookItem.isMagazine();
    }

    @Override
    protected int myRun()
    {
        // Registers this book as the chapter patch callback before openBook runs.
        core.setChapterPatchLoadCallback(this);
        // The second argument is the DRM token path, or null when there is no book ID or no token
        // file.
        int result = core.openBook(bookItem.mFile, buildChapEndPatch());
        // Cover work happens only when no cover path is recorded; an existing thumbnail file is
        // reused as is.
        if (bookItem.mCoverPath == null || "".equals(bookItem.mCoverPath))
        {
            String coverPath = PATH.getCoverPathName(bookItem.mFile);
            if (!new File(coverPath).exists())
            {
                String coverTmpPath = coverPath + ".tmp";
                // The cover is extracted to a .tmp file, then thumbnailed into coverPath. The
                // temporary file is deleted and the path recorded only after the thumbnail
                // succeeds.
                if (com.torbedor.iReader.JNI.core.extractCover(bookItem.mFile, coverTmpPath))
                {
                    try
                    {
                        BitmapUtil.createThumnail(coverTmpPath, coverPath);
                        FILE.delete(coverTmpPath);
                        bookItem.mCoverPath = coverPath;
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            else
            {
                bookItem.mCoverPath = coverPath;
            }
        }
        openResult = result;
        return result;
    }

    private String buildChapEndPatch()
    {
        // A book without an ID takes one from the file's own property. If the file has none
        // either, no token path is returned.
        if (bookItem.mBookID == 0)
        {
            com.torbedor.iReader.JNI.runtime.Book_Property fileProperty = com.torbedor.iReader.JNI.runtime.LayoutCore.getFileBookProperty(bookItem.mFile);
            if (fileProperty == null || fileProperty.getBookId() == 0)
                return null;

            if (fileProperty.getBookId() != 0)
                bookItem.mBookID = fileProperty.getBookId();

        }
        // The token path is returned only if a file exists there; otherwise null is returned.
        String tokenPath = com.torbedor.iReader.core.drm.DrmPaths.getDRMTokenDownloadPath(bookItem.mBookID);
        if (!FILE.isExist(tokenPath))
            tokenPath = null;

        return tokenPath;
    }

}
