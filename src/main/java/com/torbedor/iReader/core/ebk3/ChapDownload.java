/*
 * Downloads one chapter of a book and, once it arrives, appends it to the book file and then
 * either opens the book or adds it to the shelf. onFinish runs on the application handler: it
 * clears the task from ChapDownloadManager, starts the next waiting task, and, if opening is still
 * wanted, continues to the book file. If that file exists the chapter is appended directly;
 * otherwise headerDownload fetches it first and then leads to appendAndOpen. With no book path, a
 * finished chapter is announced with message 111, and failures cancel the task and send message
 * 112.
 */
package com.torbedor.iReader.core.ebk3;

import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.ZLError;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.manager.BookshelfManager;
import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.read.Book.AbstractBook;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpConstants;
import com.torbedor.net.HttpEventListener;
import com.torbedor.report.ReportManager;
import com.torbedor.report.report.ReportField;

import report.EpubFileChecker;

public class ChapDownload extends Download {
    public static final int CHAP_LIVE_NOT_EXIST = 0;
    public static final int CHAP_LIVE_WAIT_SHOW_ORDER = 5;
    private int mBookID;
    private int mChapID;
    /**
     * Cleared by closeOpen. When it is false, onFinish only updates the task queue and never
     * appends or opens the book.
     */
    private boolean isOpen;
    private String mBookPathName;
    private HttpChannel mHeaderHttpChannel; // 下载 header 通道
    private HttpChannel mCoverhHttpChannel;
    /**
     * Cleared by closeAutoOpen. In appendAndOpen it decides between sending the open-book message
     * and inserting the book onto the shelf.
     */
    private boolean mIsAutoOpenBook;

    public ChapDownload() {
        super();
        enableSwitchCdn(true);
        super.setFileType("cap");
    }

    public void init(int bookID, int chapID, String downloadURL, String filePathName, String chapPathName) {
        super.init(URL.appendURLParam(downloadURL), chapPathName, 0, true);
        mBookID = bookID;
        mChapID = chapID;
        mBookPathName = filePathName;
        // Each init turns both flags back on, so closeOpen or closeAutoOpen takes effect only when
        // called after init.
        isOpen = true;
        mIsAutoOpenBook = true;
        // Deletes any earlier chapter file at the target path before the download begins.
        FILE.delete(chapPathName);
    }

    public void closeOpen() {
        isOpen = false;
    }

    @Override
    public void cancel() {
        // Any header or cover request in flight is also cancelled and its partial file deleted.
        // Each field is then nulled, so a repeated cancel skips it.
        super.cancel();
        if (mHeaderHttpChannel != null) {
            mHeaderHttpChannel.cancel();
            mHeaderHttpChannel.deleteFile();
            mHeaderHttpChannel = null;
        }
        if (mCoverhHttpChannel != null) {
            mCoverhHttpChannel.cancel();
            mCoverhHttpChannel.deleteFile();
            mCoverhHttpChannel = null;
        }
    }

    private void appendAndOpen() {
        // If the book cannot take appended chapters, only the progress dialog is hidden and
        // nothing is opened.
        if (!APP.canBookAppend(mBookPathName)) {
            APP.hideProgressDialog();
        } else {
            String ext = FILE.getExt(mBookPathName);
            // Epub books use appendEpubFile. Every other format uses appendChapFile, which fills a
            // ZLError on failure.
            if (ext != null && "epub".equalsIgnoreCase(ext)) {
                core.appendEpubFile(mBookPathName, mDownloadInfo.filePathName);
            } else {
                ZLError error = new ZLError();
                boolean appendChapResult = core.appendChapFile(mBookPathName, mDownloadInfo.filePathName, mBookID, error);

                // bookPath 满足监控条件且追加章节失败（错误码非 205）时，上报异常
                if (EpubFileChecker.shouldCollect(mBookPathName) && !appendChapResult && error.code != 205) {
                    ArrayMap<String, String> originReportData = new ArrayMap<>();
                    originReportData.put("book_id", "" + mBookID);
                    originReportData.put("bookPath", mBookPathName);

                    String reportPath = mDownloadInfo.filePathName;
                    // If a file with the .error suffix exists beside the chapter, that path is
                    // reported instead.
                    if (FILE.isExist(reportPath + ".error")) {
                        reportPath += ".error";
                    }

                    originReportData.put("chapPath", reportPath);
                    originReportData.put("scene_reason_code", error.code + "");
                    originReportData.put("error_msg", "on ChapDownload.appendAndOpen::" + error.toString());
                    originReportData.put("scene_reason", "5");

                    ReportManager.report(ReportField.OPEN_BOOK, originReportData);
                }
            }

            // This runs whether or not the append succeeded; the append result only affects the
            // report.
            APP.setCurrBook(mBookPathName, 2);
            if (mIsAutoOpenBook) {
                ChapDownloadManager.sendOpenBookMSG(mBookPathName, mChapID, false);
            } else {
                insertBookToShelf();
            }
        }
    }

    @Override
    public void onError() {
        // The work runs later on the application handler. The task is cancelled before message 112
        // announces the failed chapter path.
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                ChapDownloadManager.getInstance().cancelTask(mDownloadInfo.filePathName);
                APP.sendMessage(112, mDownloadInfo.filePathName);
            }
        });
    }

    @Override
    public void onFinish() {
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                // The task is removed only when the chapter file is on disk, but
                // startNextWaitingTask runs either way.
                if (FILE.isExist(mDownloadInfo.filePathName))
                    ChapDownloadManager.getInstance().removeTask(mDownloadInfo.filePathName);
                ChapDownloadManager.getInstance().startNextWaitingTask();
                if (isOpen) {
                    // 书籍文件已存在则直接追加打开，否则先下载 header
                    if (mBookPathName != null && mBookPathName.length() > 0) {
                        if (FILE.isExist(mBookPathName)) {
                            appendAndOpen();
                        } else
                            headerDownload();
                    } else if (FILE.isExist(mDownloadInfo.filePathName)) {
                        APP.sendMessage(111, mDownloadInfo.filePathName);
                    }
                }
            }
        });
    }

    /**
     * Downloads the book header into mBookPathName. EVENT_ON_FINISH_FILE posts appendAndOpen to
     * the handler, and EVENT_ON_ERROR goes through onError, which cancels the chapter task. The
     * chapter id travels as added data in string form.
     */
    private void headerDownload() {
        final String url = URL.appendURLParam(URL.URL_HEADER_DOWNLOAD + mBookID);
        mHeaderHttpChannel = new HttpChannel();
        mHeaderHttpChannel.setAddedData(String.valueOf(mChapID));
        mHeaderHttpChannel.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(BaseHttpRequest hander, int event, Object obj) {
                switch (event) {
                    case HttpConstants.EVENT_ON_FINISH_FILE:
                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                appendAndOpen();
                            }
                        });
                        break;
                    case HttpConstants.EVENT_ON_ERROR:
                        ChapDownload.this.onError();
                        break;
                }

            }
        });
        // The header is saved at mBookPathName, the same path that appendAndOpen then appends the
        // chapter to.
        mHeaderHttpChannel.getUrlFile(url, mBookPathName);
    }
    
    @Override
    public void setURL(String url) {
    	// Internal book parameters for mBookID are added to every URL set on this download.
    	String newUrl = BookshelfManager.getInstance().appendInternalBookParam(url, mBookID);
        super.setURL(newUrl);
    }

    @Override
    public void save() {
        // Nothing is saved when there is no book path.
        if (mBookPathName == null || mBookPathName.length() == 0)
            return;
        BookItem book = DBAdapter.getInstance().queryBook(mBookPathName);
        // Only a book missing from the database is inserted. It gets type 10, its name from the
        // file name without extension, and a cover path derived from the book path. An existing
        // record is left unchanged.
        if (book == null) {
            book = new BookItem();
            book.mFile = mBookPathName;
            book.mName = FILE.getNameNoPostfix(mBookPathName);
            book.mCoverPath = PATH.getCoverPathName(mBookPathName);
            book.mBookID = mBookID;
            book.mType = 10;
            DBAdapter.getInstance().insertBook(book);
        }
    }

    @Override
    protected boolean checkFile(String filePathName) {
        return core.checkEbk3ChapCRC(filePathName);
    }

    public void closeAutoOpen() {
        mIsAutoOpenBook = false;
    }
    
	/**
	 * Creates the book from its path and sends message 10111. It is reached only from
	 * appendAndOpen, when auto-open is off.
	 */
	private void insertBookToShelf() {
		AbstractBook.createBookByPath(mBookPathName);
		APP.sendEmptyMessage(10111);
	}
}
