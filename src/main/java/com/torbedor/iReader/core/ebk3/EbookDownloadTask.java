/*
 * Downloads one e-book file and records it on the shelf, reporting each state change to the web
 * bridge through JsBridge and to the app through APP messages. Completion is gated by a bit mask:
 * the file finishing sets one bit, and for DRM books that need a token the token step sets
 * another. The finish work runs only once every required bit is set. save inserts or updates the
 * book's database row, and may move the task to an existing book's path. Pausing starts the
 * manager's next waiting task, and so does finishing, except for a sync download whose temp-path
 * task exists.
 */
package com.torbedor.iReader.core.ebk3;

import android.os.Bundle;
import android.os.Message;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.AppStrings;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.bookshelf.manager.ShelfSyncManager;
import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.core.drm.DrmPaths;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StorageUtil;

import java.util.HashMap;

import app.jsbridge.BookDownloadProtocol;
import app.jsbridge.JsBridge;
import task.TaskObservable;
import task.TaskObserver;
import app.recommend.BookRecommendLoader;
import app.serialepub.task.DrmTokenTask;
import app.serialepub.task.TaskManager;

class EbookDownloadTask extends Download
{
    /**
     * Completion bits: FLAG_ONE marks the file download as done, FLAG_TWO the DRM token step.
     */
    private static final int FLAG_ONE = 1;
    private static final int FLAG_TWO = 2;
    private static final int FLAG_THREE = 2;
    /**
     * Bits reached so far; markFinished compares them against finishMask.
     */
    private int finishedFlags = 0;
    /**
     * Bits that must all be set before completion. It starts with only the file bit and gains
     * FLAG_TWO when a token is required, so it is either 1 or 3.
     */
    private int finishMask = FLAG_ONE;
    /**
     * 书籍id
     */
    private int bookId;
    /**
     * 是否需要去请求授权token
     */
    private boolean drmAuthRequired;
    /**
     * Keeps the initial value of drmAuthRequired. onRecv clears drmAuthRequired so the token is
     * requested only once, and requestDrmToken checks this field instead.
     */
    private boolean drmAuthPending;
    /**
     * True when resourceType is 1; cleared once the recommendation loader has run.
     */
    private boolean resourceBook;

    public void init(int bookID, String downloadURL, String filePath, int filesize,
            HashMap<String, Object> parmsMap)
    {
        // The download URL gets the common parameters appended before the base task is set up.
        super.init(URL.appendURLParam(downloadURL), filePath, filesize, true);
        setParamsMap(parmsMap);
        this.bookId = bookID;
        // resourceType must be an Integer when present, since isIntegerType casts it; any value
        // other than 1 leaves this false.
        this.resourceBook = isIntegerType(parmsMap.get("resourceType"));
        // DRM handling applies only when getDRMAuth is present and the file's initial book type is
        // 5. Example: bookVersion 2 with getDRMAuth true makes the mask 1|2 = 3. bookVersion 1, or
        // getDRMAuth false as in the manager's restored tasks, leaves it at 1.
        if ((parmsMap != null) && parmsMap.get("getDRMAuth") != null
                && 5 == FileItem.getInitBookType(filePath))
        {
            this.drmAuthRequired = isDrmAuthNeeded(parmsMap.get("bookVersion"),
                    ((Boolean) parmsMap.get("getDRMAuth")).booleanValue());
            drmAuthPending = drmAuthRequired;
            if (drmAuthRequired)
            {
                finishMask |= FLAG_TWO;
            }
        }
    }

    private boolean isDrmAuthNeeded(Object bookVersionParam, boolean auth)
    {
        // bookVersion must be an Integer when present; a missing bookVersion means no token is
        // needed.
        return bookVersionParam != null && ((Integer) bookVersionParam).intValue() >= FLAG_TWO
                && auth;
    }

    private boolean isIntegerType(Object type)
    {
        return type != null && ((Integer) type).intValue() == FLAG_ONE;
    }

    @Override
    public void start()
    {
        // The bridge hears about the start before the base download begins; onRecv then sends an
        // immediate progress message with the current info.
        notifyStart();
        super.start();
        onRecv();
    }

    @Override
    public void pause()
    {
        super.pause();
        notifyPause();
        // Posted to the application handler, so the next waiting task is started after pause
        // returns. With one running task allowed, this hands the freed slot to the queue.
        IreaderApplication.getInstance().getHandler().post(new Runnable() {

            @Override
            public void run()
            {
                EbookDownloadManager.getInstance().startWaitingTask();
            }
        });
    }

    @Override
    public void waiting()
    {
        LOG.I("ebk3", "waiting");
        super.waiting();
        notifyWaiting();
    }

    @Override
    public void cancel()
    {
        super.cancel();
        notifyCancel();
        // Deletes the book row by path, after the base cancel and the bridge notice.
        DBAdapter.getInstance().deleteBook(mDownloadInfo.filePathName);
    }

    @Override
    public void onFinish()
    {
        // Sets only the file bit; if a DRM token is still pending, completion waits for it.
        markFinished(FLAG_ONE);
    }

    @Override
    public void save()
    {
        // True means an existing row is updated; false means a new row is inserted.
        boolean notUpdateDB = true;
        String oldPath = mDownloadInfo.filePathName;
        BookItem bookItem = DBAdapter.getInstance()
                .queryBook(mDownloadInfo.filePathName, String.valueOf(bookId));
        // A found row whose file lies outside the storage directory is treated as no row, so a
        // fresh item is inserted instead.
        if (bookItem != null && bookItem.mFile != null
                && !bookItem.mFile.startsWith(StorageUtil.getStorageDir()))
        {
            bookItem = null;
        }
        // Type-24 rows are also replaced by a fresh item rather than updated.
        if (bookItem == null || bookItem.mType == 24)
        {
            notUpdateDB = false;
            bookItem = new BookItem();
            bookItem.mFile = mDownloadInfo.filePathName;
        }
        else// 检查需要下载的新文件 是否 与旧文件一致，如果不一致，做后续处理
        {
            if (mIsDownloadSyncBook)
            {
                bookItem.mFile = mDownloadInfo.filePathName;
                ShelfSyncManager.getInstance().updateBookHolder(bookItem);
            }
            else
            {
                // When the existing row points at another file, this task is cancelled by its
                // current path, switched to the row's path, added again and restarted. The
                // download then goes to the existing book's file.
                if (!bookItem.mFile.equals(oldPath))
                {
                    EbookDownloadManager.getInstance().cancelTask(mDownloadInfo.filePathName);
                    if (bookItem.mFile.startsWith(StorageUtil.getStorageDir()))
                    {
                        mDownloadInfo.filePathName = bookItem.mFile;
                    }
                    EbookDownloadManager.getInstance().addTask(this);
                    EbookDownloadManager.getInstance().startTask(mDownloadInfo.filePathName);
                }
            }
        }

        // The name comes from the path, which may have just been switched, and the type from the
        // item's file. Example: "Foo.EPUB" gives 5 and "Foo.txt" gives 9.
        bookItem.mName = FILE.getNameNoPostfix(mDownloadInfo.filePathName);
        bookItem.mBookID = bookId;
        bookItem.mDownUrl = mDownloadInfo.mDownloadURL;
        bookItem.mReadTime = System.currentTimeMillis();
        bookItem.mType = "epub".equalsIgnoreCase(FILE.getExt(bookItem.mFile)) ? 5 : 9;
        // Status 3 stays until markFinished writes 0, and the total size stays 0 until
        // onFileTotalSize writes it.
        bookItem.mDownStatus = 3;
        bookItem.mDownTotalSize = 0;
        // Sync books take the cover from the hashed icon path of the shelf image URL for their
        // type and id; other books use the cover path derived from the file path.
        if (mIsDownloadSyncBook)
        {
            bookItem.mCoverPath = FileDownloadConfig.getDownloadFullIconPathHashCode(
                    ShelfSyncManager.getBookImageUrl(bookItem.mType, bookItem.mBookID));
        }
        else
        {
            bookItem.mCoverPath = PATH.getCoverPathName(mDownloadInfo.filePathName);
        }
        // Each resource field falls back to 0 or "" when the key is missing or holds another type.
        Object resourceId = paramsMap.get("resourceId");
        bookItem.mResourceId = resourceId != null && resourceId instanceof Integer
                ? ((Integer) resourceId).intValue() : 0;
        Object resourceName = paramsMap.get("resourceName");
        bookItem.mResourceName = resourceName != null && resourceName instanceof String
                ? (String) resourceName : "";
        Object resourceType = paramsMap.get("resourceType");
        bookItem.mResourceType = resourceType != null && resourceType instanceof Integer
                ? ((Integer) resourceType).intValue() : 0;
        Object resourceVersion = paramsMap.get("resourceVersion");
        bookItem.mResourceVersion = resourceVersion != null && resourceVersion instanceof Integer
                ? ((Integer) resourceVersion).intValue() : 0;

        long result;
        // Sync books use insert-or-update and an existing row is updated. A new row is inserted
        // together with its source and the current shelf class.
        if (mIsDownloadSyncBook)
        {
            result = DBAdapter.getInstance().insertUpdateBook(bookItem, 0);
        }
        else if (notUpdateDB)
        {
            result = DBAdapter.getInstance().updateBook(bookItem);
        }
        else
        {
            Object srcParam = paramsMap.get("bookSrc");
            bookItem.mBookSrc = srcParam != null && srcParam instanceof Integer
                    ? ((Integer) srcParam).intValue() : 0;
            bookItem.mClass = ConfigMgr.getInstance().getGeneralConfig().mBookShlefCurrClass;
            result = DBAdapter.getInstance().insertBook(bookItem);
        }
        // A non-negative result counts as success. A sync download always sends false to the
        // bridge here and never shows a toast.
        if (result >= 0 && !mIsDownloadSyncBook)
        {
            Object notToast = paramsMap.get("notShowToast");
            // The toast is skipped only when notShowToast is Boolean true.
            if (notToast == null || !(notToast instanceof Boolean)
                    || ((Boolean) notToast).booleanValue() == false)
            {
                APP.showToast(FILE.getNameNoPostfix(mDownloadInfo.filePathName)
                        + AppStrings.STR_ADD_BOOKSHELF_SUCC);
            }
            BookDownloadProtocol.sendAddToShelfMsg(bookId, true);
        }
        else
        {
            BookDownloadProtocol.sendAddToShelfMsg(bookId, false);
        }
    }

    @Override
    protected void onRecv()
    {
        Message msg = new Message();
        // Message 121 carries the serialized download info on every receive; the bridge progress
        // update is sent only when the status is 1.
        msg.what = 121;
        Bundle bundle = new Bundle();
        bundle.putSerializable("downloadInfo", mDownloadInfo);
        msg.setData(bundle);
        if (mDownloadInfo.downloadStatus == 1)
        {
            updateProgress((float) mDownloadInfo.mPercentage);
        }
        APP.sendMessage(msg);
        // The flag is cleared before the request, so the token is asked for at most once per task
        // even though onRecv runs repeatedly.
        if (drmAuthRequired)
        {
            drmAuthRequired = false;
            requestDrmToken();
        }

        // Retried on each onRecv until the book row exists. The loader then runs once, with
        // resourceType set to 1 on the item, and the flag is cleared.
        if (this.resourceBook)
        {
            BookItem bookItem = DBAdapter.getInstance().queryBook(mDownloadInfo.filePathName,
                    String.valueOf(this.bookId));
            if (bookItem != null)
            {
                bookItem.mResourceType = 1;
                BookRecommendLoader recommend = new BookRecommendLoader();
                recommend.initBookRecomend(bookItem, null, 0);
                this.resourceBook = false;
            }
        }
    }

    @Override
    protected void onError()
    {
        // pause runs first, so the bridge gets the pause code before -1 and the next waiting task
        // is scheduled. Then message 124 with the cloud temp path and message 120 with the file
        // path are sent.
        pause();
        notifyError();
        Bundle bundle = new Bundle();
        bundle.putString("cloudBookPathTmp", mCloudTmpPath);
        APP.sendMessage(124, mDownloadInfo.filePathName, bundle);
        APP.sendMessage(120, mDownloadInfo.filePathName);
    }

    @Override
    protected void onFileTotalSize()
    {
        BookItem bookItem = DBAdapter.getInstance().queryBook(mDownloadInfo.filePathName);
        // Without a row there is nothing to update, and the size is only logged as an error.
        if (bookItem == null)
        {
            LOG.E("ebk3", "onFileTotalSize db error");
            return;
        }
        bookItem.mDownTotalSize = mDownloadInfo.fileTotalSize;
        LOG.E("onFileTotalSize:", "onFileTotalSize:" + bookItem.mDownTotalSize);
        DBAdapter.getInstance().updateBook(bookItem);
    }

    private void requestDrmToken()
    {
        // Acts only for tasks that needed a token at init.
        if (drmAuthPending)
        {
            String downloadPath = DrmPaths.getDRMTokenDownloadPath(bookId);
            // An existing token file completes the DRM step at once, without a request.
            if (FILE.isExist(downloadPath))
            {
                markFinished(FLAG_TWO);
            }
            else
            {
                DrmTokenTask task = new DrmTokenTask(bookId, -9527, false);
                TaskManager.getInstance().startFrontTask(task, new TaskObserver() {

                    @Override
                    public void update(TaskObservable observable, boolean isComplete, Object message)
                    {
                        // Success and failure both set the DRM bit, so a failed token request does
                        // not hold back completion.
                        if (isComplete)
                        {
                            markFinished(FLAG_TWO);
                        }
                        else
                        {
                            markFinished(FLAG_TWO);
                        }
                    }
                });
            }
        }
    }

    /**
     * Synchronized because it is reached both from onFinish and from the token task's observer;
     * the OR and the mask test form one step. Example: with mask 3, the file gives 1 and nothing
     * happens, then the token gives 3 and completion runs; the order of the two does not matter.
     */
    private synchronized void markFinished(int flag)
    {
        finishedFlags |= flag;
        if ((finishedFlags & finishMask) == finishMask)
        {
            // The task is removed from the manager before the row is checked, in both outcomes.
            EbookDownloadManager.getInstance().removeTask(mDownloadInfo.filePathName);
            BookItem bookItem = DBAdapter.getInstance().queryBook(mDownloadInfo.filePathName);
            // A missing row is reported as an error, with bridge code -1 and message 120, even
            // though the file finished.
            if (bookItem == null)
            {
                notifyError();
                APP.sendMessage(120, mDownloadInfo.filePathName);
            }
            else
            {
                // Status 0 marks the row complete. Message 122 is always sent, and 123 only when
                // notShowToast is not Boolean true.
                bookItem.mDownStatus = 0;
                DBAdapter.getInstance().updateBook(bookItem);
                notifyFinished();
                APP.sendMessage(122, mDownloadInfo.filePathName);

                Object notToast = paramsMap.get("notShowToast");
                if (notToast == null || !(notToast instanceof Boolean)
                        || ((Boolean) notToast).booleanValue() == false)
                {
                    APP.sendMessage(123, mDownloadInfo.filePathName);
                }
                // A sync download finishes the manager's task stored at mCloudTmpPath if there is
                // one; otherwise the next waiting task starts.
                if (mIsDownloadSyncBook && EbookDownloadManager.getInstance().get(
                        mCloudTmpPath) != null)
                {
                    EbookDownloadManager.getInstance().get(mCloudTmpPath).finish();
                }
                else
                {
                    EbookDownloadManager.getInstance().startWaitingTask();
                }
            }
        }
    }

    /**
     * These notify methods send the book id, a state code and the current percentage to JsBridge.
     * The codes are 3 waiting, -2 start, 2 pause, -1 error, 4 finished, 1 progress and 0 cancel.
     */
    private void notifyWaiting()
    {
        JsBridge.downloadBookStatus(bookId, 3, (float) mDownloadInfo.mPercentage);
    }

    private void notifyStart()
    {
        JsBridge.downloadBookStatus(bookId, -2, (float) mDownloadInfo.mPercentage);
    }

    private void notifyPause()
    {
        JsBridge.downloadBookStatus(bookId, 2, (float) mDownloadInfo.mPercentage);
    }

    private void notifyError()
    {
        JsBridge.downloadBookStatus(bookId, -1, (float) mDownloadInfo.mPercentage);
    }

    private void notifyFinished()
    {
        JsBridge.downloadBookStatus(bookId, 4, (float) mDownloadInfo.mPercentage);
    }

    private void updateProgress(float downLoadProgress)
    {
        JsBridge.downloadBookStatus(bookId, 1, (float) mDownloadInfo.mPercentage);
    }

    private void notifyCancel()
    {
        JsBridge.downloadBookStatus(bookId, 0, (float) mDownloadInfo.mPercentage);
    }
}
