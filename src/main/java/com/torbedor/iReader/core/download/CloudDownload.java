/*
 * Re-downloads a bookshelf book in two steps: start() first asks the shelf endpoint for a download
 * address, and only once onDownloadCommand has stored it does the inherited download run. The
 * stopped flag keeps a pause or cancel that arrives during that request from being undone when the
 * answer comes back. urlResolved lets a later start() skip the request. Finishing or failing hands
 * control back to EbookDownloadManager so that its next waiting task can run.
 */
package com.torbedor.iReader.core.download;

import android.os.Bundle;
import android.os.Message;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.item.BookHolder;
import com.torbedor.iReader.core.ebk3.EbookDownloadManager;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpConstants;
import com.torbedor.net.HttpEventListener;

import org.json.JSONObject;

/**
 * 书架上文件已不在本地的书城书籍重新下载：先向书架接口（Shelf.DownloadBook）取这本书的下载地址，
 * 再下载到书架记录的路径。Progress and completion reach the shelf as messages 121, 122 and 123, like
 * the other ebook downloads.
 */
public class CloudDownload extends Download {

    private final int bookId;
    private boolean urlResolved;
    private boolean stopped;

    public CloudDownload(BookHolder holder) {
        bookId = holder.mBookId;
        init(URL.URL_BOOKSHELF_DOWNLOAD_BOOK + holder.mBookId, holder.getBookPath(), 0, true);
        // Added paused: the shelf's changeTaskStatus starts a paused task.
        setDownloadStatus(STATUS_PAUSE);
    }

    @Override
    public void start() {
        stopped = false;
        if (urlResolved) {
            super.start();
            return;
        }
        // The task is marked running while the address request is pending, so the shelf shows it
        // as active; super.start() runs only after the address is known.
        mDownloadInfo.downloadStatus = STATUS_RUN;
        HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(BaseHttpRequest request, int event, Object obj) {
                if (event == HttpConstants.EVENT_ON_FINISH_STRING) {
                    onDownloadCommand((String) obj);
                } else if (event == HttpConstants.EVENT_ON_ERROR) {
                    mErrorMsg = "Shelf.DownloadBook failed";
                    onError();
                }
            }
        });
        channel.getUrlString(URL.appendURLParam(URL.URL_BOOKSHELF_DOWNLOAD_BOOK + bookId));
    }

    /** The answer holds the same download command the store sends: command.Data.DownloadInfo. */
    private void onDownloadCommand(String json) {
        try {
            // A missing key or a non-JSON answer throws here and leaves urlResolved false, so the
            // next start() asks for the address again.
            JSONObject info = new JSONObject(json).getJSONObject("command").getJSONObject("Data")
                    .getJSONObject("DownloadInfo");
            setURL(info.getString("DownloadUrl"));
            urlResolved = true;
            // A pause or cancel during the request set stopped, so nothing downloads now, but the
            // resolved address is kept for the next start().
            if (!stopped) {
                super.start();
            }
        } catch (Exception e) {
            mErrorMsg = "Shelf.DownloadBook: " + e.getMessage();
            onError();
        }
    }

    @Override
    public void pause() {
        stopped = true;
        super.pause();
        // A paused task frees its slot, so the manager's next waiting download is started.
        EbookDownloadManager.getInstance().startWaitingTask();
    }

    @Override
    public void cancel() {
        stopped = true;
        super.cancel();
    }

    @Override
    protected void onRecv() {
        super.onRecv();
        Message msg = new Message();
        msg.what = 121;
        Bundle bundle = new Bundle();
        bundle.putSerializable("downloadInfo", mDownloadInfo);
        msg.setData(bundle);
        APP.sendMessage(msg);
    }

    @Override
    protected void onError() {
        // pause() marks the task stopped and starts the next waiting task before the failure is
        // reported; message 120 carries the target path.
        pause();
        super.onError();
        APP.sendMessage(120, mDownloadInfo.filePathName);
    }

    @Override
    protected void onFinish() {
        super.onFinish();
        EbookDownloadManager.getInstance().removeTask(mDownloadInfo.filePathName);
        // The stored book record gets mDownStatus 0 once its file is complete; if no record exists
        // for the path, this step is skipped.
        BookItem bookItem = DBAdapter.getInstance().queryBook(mDownloadInfo.filePathName);
        if (bookItem != null) {
            bookItem.mDownStatus = 0;
            DBAdapter.getInstance().updateBook(bookItem);
        }
        APP.sendMessage(122, mDownloadInfo.filePathName);
        APP.sendMessage(123, mDownloadInfo.filePathName);
        EbookDownloadManager.getInstance().startWaitingTask();
    }
}
