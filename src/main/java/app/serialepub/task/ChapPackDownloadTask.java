/*
 * Downloads a serialized book's chapters in rounds. Each execute call asks the fee endpoint for a
 * pack of chapters starting at nextStartChapId. The pack's chapter downloads and grouped DRM token
 * requests go into a TaskQueue, and when the queue finishes it starts the next round from the
 * chapter after the last one received. Rounds stop once the server flags the book end or the next
 * start passes the configured end chapter. For the web, reader and two auto actions, the first
 * chapter is fetched alone before the pack loop continues in the background. The two auto actions
 * also record the book on the shelf first. nextStartChapId, bookEnd, firstChapFinished and
 * progress are shared by these callbacks.
 */
package app.serialepub.task;

import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.AppStrings;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.manager.ShelfSyncManager;
import com.torbedor.iReader.core.serialEpub.SerialEpubDownload;
import com.torbedor.iReader.core.serialEpub.SerialEpubHelper;
import com.torbedor.iReader.core.serialEpub.bean.BookCatalog;
import com.torbedor.iReader.core.serialEpub.bean.ChapPackDownloadInfo;
import com.torbedor.iReader.core.serialEpub.bean.ChapPackFeeInfo;
import com.torbedor.iReader.core.serialEpub.bean.DownloadInfo;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.StringUtil;

import app.jsbridge.BookDownloadProtocol;
import task.TaskObservable;
import task.TaskObserver;
import task.TaskQueue;

import java.util.ArrayList;
import java.util.List;

/**
 * 章节包下载任务
 */
public final class ChapPackDownloadTask extends BaseTask {

    public final static int DOWNLOAD_FROM_PURCHASED = 1;// 购买后下载
    public final static int DOWNLOAD_FROM_READER = 2;// 阅读界面下载
    public final static int DOWNLOAD_FROM_WEB = 3;// 网页触发下载，下载第一章后打开图书
    public final static int DOWNLOAD_FROM_FAST_DOWNLOAD = 4;// 加入书架并下载，有提示
    public final static int DOWNLOAD_FROM_SAVETOSHELF_NO_TIP = 5;// 加入书架并下载，没有提示
    public final static int DOWNLOAD_FROM_SAVETOSHELF_RECOMMENT = 6;// 图书推荐界面加入书架，下载
    /**
     * Keys join this prefix, the book id and the action, so book 123 started from the reader gets
     * "ChapPackDownloadTask_123_2" and the same book can run one task per action.
     */
    public final static String TASK_KEY_PREFIX = "ChapPackDownloadTask_";

    /**
     * Created only for the PURCHASED and READER actions; the chapter callbacks advance
     * mNextStartChapId on this one shared instance and hand it to the listener.
     */
    public static class DownloadProgress {
        public int mStartChapId;// 下载开始章节id
        public int mMaxChapId;// 下载最大章节id
        public int mNextStartChapId;//下次下载起始章节id
    }

    /**
     * bFinish is true only when the pack loop has seen the server's end flag; per-chapter calls
     * pass false.
     */
    public interface ProgressListener{
        void onEventProgress(DownloadProgress progress, boolean bFinish);
    }

    private final BookCatalog catalog;
    private final int action;

    private final ChapPackFeeInfo feeInfo;
    private FeeTask feeRequest;
    private TaskQueue taskExecutor;
    /**
     * Chapter id of the last entry in the most recent pack; the queue's finish handler computes
     * the next round's start from it.
     */
    private int lastChapId;
    /**
     * Taken from the server's end flag each round, or set when the next start passes endIndex.
     */
    private boolean bookEnd = false;// 书籍是否下载完成
    /**
     * Appended as startChapID to every fee request; it begins at feeInfo.startIndex.
     */
    private int nextStartChapId;// 下一次请求起始章节id
    private DownloadProgress progress;//下载进度
    private ProgressListener progressListener;//总下载进度监听
    /**
     * Set once the first-chapter observer runs, whether or not it succeeded, so later rounds skip
     * the shelf step and the single-chapter path.
     */
    private boolean firstChapFinished = false;//第一章下载是否已回调
    /**
     * Recomputed on each execute; true only for FAST_DOWNLOAD and SAVETOSHELF_NO_TIP.
     */
    private boolean autoDownload  = false ;

    /**
     * @param bookCatalog 目录信息
     * @param chapPackFeeInfo  章节包获取请求
     * @param action 下载触发位置
     */
    public ChapPackDownloadTask(BookCatalog bookCatalog, ChapPackFeeInfo chapPackFeeInfo,
                                int action) {
        // Every method reads the fee info, so a null one is rejected at construction.
        if (chapPackFeeInfo == null) {
            throw new IllegalArgumentException("chapPackInfo can not be null");
        }
        this.catalog = bookCatalog;
        this.action = action;
        feeInfo = chapPackFeeInfo;
        // A non-positive end index becomes -1, which the queue's finish handler reads as having no
        // upper chapter bound.
        if (feeInfo.endIndex <= 0){
            feeInfo.endIndex = -1;
        }
        // 特殊处理startChapId或endChapId指定开始或结束章节的情况
        try {
            // execute appends its own startChapID, so any startChapID already in the URL is cut
            // out and moved into startIndex. For example, "...?startChapID=5&x=1" becomes
            // "...?x=1", and "...&startChapID=5" is removed, both giving startIndex 5.
            Uri downloadUri = Uri.parse(feeInfo.downloadURL);
            String startId = downloadUri.getQueryParameter("startChapID");
            String endId = downloadUri.getQueryParameter("endChapID");
            if (!StringUtil.isEmptyNull(startId)) {
                int iStart = Integer.parseInt(startId);
                if (iStart >= 1) {
                    String replaceStr = null;
                    String replacement = "";
                    if (feeInfo.downloadURL.contains("&startChapID=")) {
                        replaceStr = "&startChapID=" + iStart;
                    } else if (feeInfo.downloadURL.contains("?startChapID=")) {
                        replaceStr = "?startChapID=" + iStart;
                        if (feeInfo.downloadURL.contains(replaceStr + "&")) {
                            replaceStr = replaceStr + "&";
                            replacement = "?";
                        }
                    }
                    if (!StringUtil.isEmptyNull(replaceStr)) {
                        feeInfo.downloadURL = feeInfo.downloadURL.replace(replaceStr, replacement);
                        feeInfo.startIndex = iStart;
                    }
                }
            }
            // endChapID is left in the URL and only overrides endIndex when it is at least 1.
            if (!StringUtil.isEmptyNull(endId)) {
                int iEnd = Integer.parseInt(endId);
                if (iEnd >= 1) {
                    feeInfo.endIndex = iEnd;
                }
            }
        } catch (Exception e) {
            if (e != null) {
                CrashHandler.throwCustomCrash(e);
                e.printStackTrace();
            }
        }
        // The first round starts at startIndex, which may have come from the URL above.
        nextStartChapId = feeInfo.startIndex;
    }

    public void setChapPackDownloadProgressListener(ProgressListener listener){
        progressListener = listener;
    }

    @Override
    public String getKey() {
        return TASK_KEY_PREFIX + this.feeInfo.bookId + "_" + this.action;
    }

    @Override
    protected int getBookId() {
        return feeInfo.bookId;
    }

    @Override
    public void execute() {
        // Runs again on resume and after each finished pack, so any fee request still running is
        // cancelled first to keep one request per task.
        super.execute();
        if (feeRequest != null) {
            feeRequest.cancel();
        }
        // With no network type the task fails at once and the shelf-add result is reported as
        // failed.
        if (Device.getNetType() == -1) {
            notifyTaskFail();
            BookDownloadProtocol.sendAddToShelfMsg(this.feeInfo.bookId, false);
            return;
        }
        // Progress is built once, on the first round, and reused by later rounds.
        if ((action == DOWNLOAD_FROM_PURCHASED || action == DOWNLOAD_FROM_READER) && progress == null) {
            progress = new DownloadProgress();
            progress.mMaxChapId = feeInfo.endIndex;
            progress.mStartChapId = feeInfo.startIndex;
            progress.mNextStartChapId = nextStartChapId;
        }

        autoDownload = action== DOWNLOAD_FROM_FAST_DOWNLOAD||action== DOWNLOAD_FROM_SAVETOSHELF_NO_TIP;

        // The shelf entry is made only while the first-chapter callback has not yet run; a toast
        // is asked for only with FAST_DOWNLOAD.
        if(autoDownload && !firstChapFinished){

            DownloadInfo dInfo = new DownloadInfo();
            dInfo.bookId = this.feeInfo.bookId;
            dInfo.chapterId = feeInfo.startIndex;
            dInfo.bookName = this.feeInfo.bookName;
            addToShelf(dInfo, catalog.relBookId, action == DOWNLOAD_FROM_FAST_DOWNLOAD);
        }

        // For example, with nextStartChapId 11 the request URL ends with "&startChapID=11".
        String url = URL.appendURLParam(feeInfo.downloadURL) + "&startChapID=" + nextStartChapId;
        feeRequest = new FeeTask(url);
        feeRequest.addObserver(new TaskObserver() {

            @Override
            public void update(TaskObservable observable, boolean finished, Object data) {
                // An unfinished request, an empty body or a parse error each pause any queued
                // whole-book download and fail the task.
                if (finished) {
                    String chapPackJsonStr = (String) data;
                    if (StringUtil.isEmptyNull(chapPackJsonStr)){
                        pauseDownload();
                        notifyTaskFail();
                        return;
                    }
                    try {
                        ChapPackDownloadInfo packDownload = JSON.parseObject((String) data,
                                ChapPackDownloadInfo.class);
                        // A pack is accepted when the code is 0 or the chapter list is non-empty,
                        // and bookEnd is then taken from the response.
                        if(packDownload.code == 0 || (packDownload!= null && packDownload.downloadInfos!= null
                                && packDownload.downloadInfos.chapDownInfoList!= null &&
                                !packDownload.downloadInfos.chapDownInfoList.isEmpty())){
                            bookEnd = packDownload.downloadInfos.end;
                            downloadChapters(packDownload.downloadInfos.chapDownInfoList,
                                    packDownload.downloadInfos.bookId);
                        }else{
                            pauseDownload();
                            notifyTaskFail();
                        }
                    } catch (Exception e) {
                        pauseDownload();
                        e.printStackTrace();
                        notifyTaskFail();
                    }
                } else {
                    pauseDownload();
                    notifyTaskFail();
                }
            }
        });
        feeRequest.execute();
    }

    private void downloadChapters(List<ChapPackDownloadInfo.ChapDownloadInfo> chapDownInfos,
                                  int bookId) {
        // Only the pack's first entry decides whether the single-chapter path below applies.
        final ChapPackDownloadInfo.ChapDownloadInfo backgroundownloadInfo = chapDownInfos.get(0);
        if (backgroundownloadInfo == null) {
            notifyTaskFail();
            return;
        }
        // The single-chapter path runs only on the first round (nextStartChapId still equals
        // startIndex), only while the first-chapter callback has not run, and only when the
        // server's first chapter is the requested start. The pack's other entries are not queued
        // here; they come from a later round.
        if ((action == DOWNLOAD_FROM_WEB||action == DOWNLOAD_FROM_READER || action == DOWNLOAD_FROM_FAST_DOWNLOAD || action == DOWNLOAD_FROM_SAVETOSHELF_NO_TIP)
                && nextStartChapId == feeInfo.startIndex
                && backgroundownloadInfo.chapterId == feeInfo.startIndex && !firstChapFinished) {
            DownloadInfo dInfo = new DownloadInfo();
            dInfo.bookName = this.feeInfo.bookName;
            dInfo.bookId = bookId;
            dInfo.chapterId = backgroundownloadInfo.chapterId;
            dInfo.downloadUrl = backgroundownloadInfo.url;
            final ChapterDownloadTask chapTask;
            if (autoDownload){
                chapTask = new ChapterDownloadTask(true, catalog, dInfo);
            } else {
                chapTask = new ChapterDownloadTask(catalog, dInfo);
            }
            final DownloadInfo downloadInfo = dInfo;
            chapTask.addObserverFirst(new TaskObserver() {

                @Override
                public void update(TaskObservable observable, boolean finished, Object data) {
                    // The progress dialog is hidden unless auto-downloading while the TXT reader
                    // activity is in front.
                    if (!autoDownload || APP.getCurrActivity() == null || !(APP.getCurrActivity() instanceof Activity_BookBrowser_TXT)) {
                        APP.hideProgressDialog();
                    }

                    firstChapFinished = true;
                    if (finished) {
                        // The next round starts after this chapter, so chapter 1 gives 2.
                        nextStartChapId = backgroundownloadInfo.chapterId + 1;
                        if (progress != null) {
                            progress.mNextStartChapId = backgroundownloadInfo.chapterId + 1;
                            if (progressListener!= null) {
                                progressListener.onEventProgress(progress, bookEnd);
                            }
                        }
                        // In auto mode the start is set back to this chapter, the task is paused
                        // and handed to TaskManager as a background task. Since firstChapFinished
                        // is now true, a later round uses the pack path from that chapter.
                        if (autoDownload){
                            nextStartChapId = backgroundownloadInfo.chapterId;
                            pause();
                            TaskManager.getInstance().tryStartBackgroundTask(ChapPackDownloadTask.this);
                        }
                        // Finish is reported here in auto mode, or when the book ended with this
                        // one chapter; otherwise the pack loop reports it.
                        if (autoDownload || (bookEnd && chapDownInfos.size() == 1)) {
                            notifyTaskFinish();
                        }
                        if (action == DOWNLOAD_FROM_WEB) {
                            // The web trigger opens the downloaded book at this chapter.
                            SerialEpubHelper.openBook(chapTask.getBookFullPathName(), backgroundownloadInfo.chapterId, true);
                        }
                    } else {
                        // On failure the background registration is dropped before failing.
                        TaskManager.getInstance().removeBackgroundTask(ChapPackDownloadTask.this);
                        notifyTaskFail();
                    }
                    // Sent on both outcomes, with the book path as obj and arg1 1 for success or 0
                    // for failure.
                    Message message = Message.obtain() ;
                    message.what = 920001;
                    String bookName =  PATH.getSerialEpubBookDir(downloadInfo.bookId) + downloadInfo.bookName;
                    message.obj = bookName ;
                    message.arg1 = finished ? 1 : 0 ;
                    APP.sendMessage(message);
                }

            });
            // Registered for background continuation unless, outside auto mode, the book ended
            // with this single chapter.
            if (autoDownload || !bookEnd || (bookEnd && chapDownInfos.size() > 1)){
                TaskManager.getInstance().addBackgroundTask(ChapPackDownloadTask.this);
            }

            // Auto mode runs the chapter directly. The web trigger runs it as a front task behind
            // a cancellable dialog, and the reader trigger sends a message and runs it as a front
            // task.
            if (autoDownload) {
                chapTask.execute();
            } else if (action == DOWNLOAD_FROM_WEB) {
                APP.showProgressDialog(AppStrings.STR_OPENING_TIP,
                        new APP.ProgressDialogListener() {
                            @Override
                            public void onCancel(Object bundle) {
                                APP.hideProgressDialog();
                                TaskManager.getInstance().cancelFrontTask();
                            }
                        }, null);
                TaskManager.getInstance().startFrontTask(chapTask);
            } else if (action == DOWNLOAD_FROM_READER) {
                APP.sendEmptyMessage(920003);
                TaskManager.getInstance().startFrontTask(chapTask);
            }
            // Remaining chapters are left to later rounds.
            return;
        }
        StringBuilder chapIdx = new StringBuilder();
        final List<String> chapNum = new ArrayList<String>();
        // One queue is kept and reused across rounds.
        if (taskExecutor == null) {
            taskExecutor = new TaskQueue();
        }
        for (int i = 0; i < chapDownInfos.size(); i++) {
            final ChapPackDownloadInfo.ChapDownloadInfo downInfo = chapDownInfos.get(i);
            if (i == chapDownInfos.size() - 1) {
                lastChapId = downInfo.chapterId;
            }
            DownloadInfo dInfo = new DownloadInfo();
            dInfo.bookName = this.feeInfo.bookName;
            dInfo.bookId = bookId;
            dInfo.chapterId = downInfo.chapterId;
            dInfo.downloadUrl = downInfo.url;
            // Pack chapters skip per-chapter DRM; their tokens are fetched in bulk by the
            // DrmPackTokenTask entries queued after all chapters.
            dInfo.skipDrm = true;

            final ChapterDownloadTask chapTask = new ChapterDownloadTask(catalog, dInfo);
            chapTask.addObserver(new TaskObserver() {

                @Override
                public void update(TaskObservable observable, boolean finished, Object data) {
                    // Progress moves past the chapter even when it failed, but the listener is
                    // called only on success.
                    if (progress != null) {
                        progress.mNextStartChapId = downInfo.chapterId + 1;
                        if (progressListener!= null && finished) {
                            progressListener.onEventProgress(progress, false);
                        }
                    }
                }

            });
            taskExecutor.addTask(chapTask);

            // 每10个章节id拼成一组，用于请求drm token
            if (i == 0) {
                // For example, a pack of ids 1 to 23 gives the groups "1,...,10", "11,...,20" and
                // "21,22,23"; a one-chapter pack gives a single group.
                chapIdx.append(downInfo.chapterId);
            } else if (i % 10 == 0) {
                chapNum.add(chapIdx.toString());
                chapIdx = new StringBuilder();
                chapIdx.append(downInfo.chapterId);
            } else {
                chapIdx.append(",").append(downInfo.chapterId);
            }
            if (i == chapDownInfos.size() - 1) {
                chapNum.add(chapIdx.toString());
            }
        }
        for (int i = 0, len = chapNum.size(); i < len; i++) {
            DrmPackTokenTask drmTask = new DrmPackTokenTask(bookId, chapNum.get(i));
            taskExecutor.addTask(drmTask);
        }
        taskExecutor.start(false);
        // The finish handler either chains the next round through execute or ends the task.
        taskExecutor.setTaskExecutorFinishListener(new TaskQueue.TaskQueueListener() {

            @Override
            public void onFinish() {
                if (!bookEnd) {
                    // For example, with endIndex 30 and last chapter 30, the next start is 31,
                    // which is past the end, so the task finishes instead of requesting again.
                    nextStartChapId = lastChapId + 1;
                    if(feeInfo.endIndex!= -1 &&  nextStartChapId > feeInfo.endIndex){
                        bookEnd = true;
                        notifyTaskFinish();
                    }else{
                        execute();
                    }
                } else {
                    // On the server's end flag, progress is moved past the last chapter and
                    // reported as finished.
                    if (progress != null) {
                        progress.mNextStartChapId = lastChapId + 1;
                        if (progressListener != null){
                            progressListener.onEventProgress(progress, true);
                        }
                    }
                    notifyTaskFinish();
                }
            }

            @Override
            public void onCancel() {
            }
        });
    }

    @Override
    public void resume() {
        super.resume();
        // Resuming issues a fresh fee request from the current nextStartChapId.
        execute();
    }

    @Override
    public void pause() {
        // Pausing and cancelling both stop the fee request and the chapter queue; the round state
        // is kept, so resume continues from nextStartChapId.
        super.pause();
        if (feeRequest != null) {
            feeRequest.cancel();
        }
        if (taskExecutor != null){
            taskExecutor.cancel();
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        if (feeRequest != null) {
            feeRequest.cancel();
        }
        if (taskExecutor != null) {
            taskExecutor.cancel();
        }
    }

    @Override
    protected void notifyTaskFail() {
        super.notifyTaskFail();
    }

    private void addToShelf(DownloadInfo downInfo, int relBookId, boolean showToast) {
        // Any progress dialog is hidden before a toast may be shown.
        if (showToast){
            APP.hideProgressDialog();
        }
        if (downInfo == null) {
            return;
        }
        String name = PATH.getRealSerialEpubBookName(downInfo.bookName);
        // 下载完成相关书籍要存入到书架中
        String bookPathName = PATH.getSerialEpubBookDir(downInfo.bookId) + name;
        BookItem book = DBAdapter.getInstance().queryBook(bookPathName);
        String bookName = FILE.getNameNoPostfix(bookPathName);
        // An existing record outside cloud sync with toasts allowed only gets a success toast and
        // report; otherwise the flow continues and may reuse that record.
        if (book != null &&  !catalog.isCloudSync && !catalog.notToast) {
            APP.showToast(bookName + AppStrings.STR_ADD_BOOKSHELF_SUCC);
            BookDownloadProtocol.sendAddToShelfMsg(feeInfo.bookId, true);
            return;
        }
        // Status is 0 when the book file already exists and 3 otherwise; 0 skips the whole-book
        // download below.
        int status = 3;
        if (FILE.isExist(bookPathName)) {
            status = 0;
        }
        // A new record is built when none exists or it lacks a download URL. Its read position is
        // the chapter before the given one, never below 0, so chapter 5 gives index 4 and chapter
        // 1 gives 0.
        if (book == null || TextUtils.isEmpty(book.mDownUrl)) {
            book = new BookItem();
            book.mFile = bookPathName;
            book.mName = bookName;
            book.mName = PATH.getBookNameNoQuotation(book.mName);
            book.mBookID = downInfo.bookId;
            book.mDownUrl = URL.URL_EPUB_HEADER_DOWNLOAD
                    + downInfo.bookId;
            book.mDownUrl = URL.appendURLParam(book.mDownUrl);
            book.mReadTime = System.currentTimeMillis();
            book.mType = 24;
            book.mDownStatus = status;
            book.mDownTotalSize = 0;
            int chapterIndex = downInfo.chapterId - 1 > 0 ? downInfo.chapterId - 1
                    : 0;
            book.mReadPosition = core.createPosition(chapterIndex, 0, false);
            book.mClass = ConfigMgr.getInstance().getGeneralConfig().mBookShlefCurrClass;
        }
        // -2 marks the record for insertion; if it is still -2 after the cover step, it is
        // inserted, and a negative id afterwards is treated as a failed shelf add.
        book.mID = -2L;
        if (catalog != null && catalog.isCloudSync) {
            if (FILE.isExist(catalog.curCoverPath)) {
                book.mCoverPath = catalog.curCoverPath;
            } else {
                book.mCoverPath = FileDownloadConfig.getDownloadFullIconPathHashCode(
                        ShelfSyncManager.getBookImageUrl(book.mType, book.mBookID));
            }
        } else {
            book.mCoverPath = PATH.getCoverPathName(bookPathName);
            SerialEpubHelper.trySaveRelEBKToShelf(catalog, downInfo, book);
        }
        if (book.mID == -2L) {
            book.mID = DBAdapter.getInstance().insertUpdateBook(book, catalog.relBookId);
        }
        if (book.mID < 0) {
            BookDownloadProtocol.sendAddToShelfMsg(feeInfo.bookId, false);
            return;
        }
        if (showToast && !catalog.isCloudSync && !catalog.notToast) {
            APP.showToast(bookName + AppStrings.STR_ADD_BOOKSHELF_SUCC);
        }

        BookDownloadProtocol.sendAddToShelfMsg(feeInfo.bookId,true);

        if (catalog.isCloudSync == false) {
            APP.sendEmptyMessage(10110);
        }
        // When the file already exists nothing is downloaded; under cloud sync the shelf holder is
        // updated and the temporary cloud path is sent along.
        if (status == 0 || status == 4) {
            if (catalog.isCloudSync){
                ShelfSyncManager.getInstance().updateBookHolder(book);
                Bundle bundle = new Bundle();
                bundle.putString("cloudBookPathTmp", catalog.cloudBookPathTmp);
                APP.sendMessage(122, book.mFile, bundle);
                APP.sendMessage(123, book.mFile);
            }
            return;
        }
        // Otherwise a whole-book download is queued: cloud sync starts it at once with status 1,
        // and other cases only add it with status 2.
        SerialEpubDownload task = new SerialEpubDownload(showToast
                || catalog.isCloudSync);
        task.mIsDownloadSyncBook = catalog.isCloudSync;
        task.mCloudTmpPath = catalog.cloudBookPathTmp;
        task.init(URL.appendURLParam(book.mDownUrl), book.mFile, 0, true);
        if (task.mIsDownloadSyncBook) {
            task.mDownloadInfo.downloadStatus = 1;
            TaskManager.getInstance().getDownloadManager().addTask(task);
            TaskManager.getInstance().getDownloadManager().startTask(task.mDownloadInfo.filePathName);
        } else {
            task.mDownloadInfo.downloadStatus = 2;
            TaskManager.getInstance().getDownloadManager().addTask(task);
        }
    }

    private void pauseDownload(){
        // Acts only in auto mode, pausing the whole-book download that addToShelf may have queued
        // for this book's path and sending that path in two messages.
        if (!autoDownload || feeInfo == null){
            return ;
        }
        String name = PATH.getRealSerialEpubBookName(feeInfo.bookName);
        String bookPathName = PATH.getSerialEpubBookDir(feeInfo.bookId) + name;
        if (TaskManager.getInstance().getDownloadManager().isHaveTask(bookPathName)){
            TaskManager.getInstance().getDownloadManager().pauseTask(bookPathName);
            APP.sendMessage(124, bookPathName);
            APP.sendMessage(120, bookPathName);
        }
    }
}
