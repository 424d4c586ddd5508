/*
 * Downloads one chapter file for the chapter cache, as a Download of type cap. Its URL is tagged
 * with internal book parameters, and the finished file's CRC is checked through the native core.
 * Results go to ChapCacheTaskManager on the application handler. Success removes the task and
 * starts the next waiting one, while failure cancels the task and clears all waiting cache tasks.
 */
package com.torbedor.iReader.core.ebk3;

import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.bookshelf.manager.BookshelfManager;
import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.tools.FILE;

public class ChapCacheDownload extends Download {

    private int mBookID;
    private int mChapID;

    public ChapCacheDownload() {
        super();
        enableSwitchCdn(true);
        super.setFileType("cap");
    }

    public void init(int bookID, int chapID, String downloadURL, String chapPathName) {
        super.init(downloadURL, chapPathName, 0, true);
        mBookID = bookID;
        mChapID = chapID;
        // Deletes any earlier file at the chapter path so the download starts from an empty
        // target.
        FILE.delete(chapPathName);
    }

    @Override
    public void setURL(String url) {
        // Internal book parameters for mBookID are added to every URL set on this download.
        String newUrl = BookshelfManager.getInstance().appendInternalBookParam(url, mBookID);
        super.setURL(newUrl);
    }

    @Override
    protected void onError() {
        super.onError();
        // The manager calls are posted to the application handler, so they run after super.onError
        // has returned.
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                ChapCacheTaskManager.getInstance().cancelTask(mDownloadInfo.filePathName);
                ChapCacheTaskManager.getInstance().clearCacheWaitingTasks();
            }
        });
    }

    @Override
    protected void onFinish() {
        super.onFinish();
        // Removal and starting the next waiting task run in this order on the handler, after the
        // base class has finished its own handling.
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                ChapCacheTaskManager.getInstance().removeTask(mDownloadInfo.filePathName);
                ChapCacheTaskManager.getInstance().startNextWaitingTask();
            }
        });
    }

    public int getBookId() {
        return mBookID;
    }

    public int getChapId() {
        return mChapID;
    }

    @Override
    protected boolean checkFile(String filePathName) {
        return core.checkEbk3ChapCRC(filePathName);
    }
}
