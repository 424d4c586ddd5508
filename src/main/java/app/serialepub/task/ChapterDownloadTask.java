/*
 * Fetches what one serial epub chapter needs, using child tasks: a pre-packed zip, or else the
 * book header, the public resource pack and the chapter list, plus a DRM token when content is
 * stored locally. execute calls prepareDownloads, which adds a child only for pieces missing on
 * disk and bumps pendingCount once per child added. Each child's observer either calls
 * onSubTaskFinished, which counts down and finishes this task at zero, or forwards the failure.
 * pause and cancel pass down to the children and then drop them, and resume rebuilds the set from
 * what is on disk. setIsOnlineRead must be called before execute, because prepareDownloads reads
 * onlineRead.
 */
package app.serialepub.task;

import android.text.TextUtils;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.core.drm.DrmPaths;
import com.torbedor.iReader.core.serialEpub.SerialEpubHelper;
import com.torbedor.iReader.core.serialEpub.bean.BookCatalog;
import com.torbedor.iReader.core.serialEpub.bean.DownloadInfo;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpConstants;

import task.TaskObservable;
import task.TaskObserver;

import java.util.ArrayList;

/**
 * Parent task whose own finish waits until every child it queued has reported success.
 */
final class ChapterDownloadTask extends BaseTask {
    private DownloadInfo downloadInfo;
    // 用来创建EBook 和本地缓存的书籍信息
    private BookCatalog bookCatalog;

    /**
     * Holds the children queued by the current prepareDownloads pass; it is emptied on pause,
     * cancel and resume.
     */
    private ArrayList<BaseTask> subTasks;
    /**
     * Children still outstanding; each increment in prepareDownloads is paired with exactly one
     * add to subTasks.
     */
    private int pendingCount;
    private String bookPathName; // 书籍基本信息路径
    private String resPathName; // 书籍资源
    private String preZipPathName; // 预打包zip资源

    private boolean onlineRead; // 是否是线上阅读方式
    private boolean onlyDownloadHead;

    public ChapterDownloadTask(BookCatalog catalog, DownloadInfo info) {
        this(false, catalog, info);
    }

    public ChapterDownloadTask(boolean onlyDownloadHead, BookCatalog catalog, DownloadInfo info) {
        this.onlyDownloadHead = onlyDownloadHead;
        this.bookCatalog = catalog;
        this.downloadInfo = info;
        // Writes the normalized name back into the shared info object before any path is built
        // from it.
        downloadInfo.bookName = PATH.getRealSerialEpubBookName(downloadInfo.bookName);

        bookPathName = PATH.getSerialEpubBookDir(downloadInfo.bookId) + downloadInfo.bookName;
        // Resources are first saved under the version 0 name, then renamed to their versioned name
        // once the file's version can be read.
        resPathName = PATH.getSerialEpubResPathName(downloadInfo.bookId, 0);
        preZipPathName = PATH.getSerialEpubPreResPathName(downloadInfo.bookId);
    }

    /**
     * Decides which children to queue, based on flags and files already present, so a rerun after
     * a partial download skips whatever already landed.
     */
    private void prepareDownloads() {
        String drmExpandPathName = DrmPaths.getSerialEpubDrmExpandPath(downloadInfo.bookId,
                downloadInfo.chapterId);
        String chapPathName = PATH.getSerialEpubChapPathName(downloadInfo.bookId,
                downloadInfo.chapterId);
        String chapListPathName = PATH.getChapListPathName_New(downloadInfo.bookId);
        boolean isDownPreZip = false; // 是否下载了预打包资源

        // 整本下载如果有预打包资源优先下载预打包资源
        if (!onlyDownloadHead && SerialEpubHelper.isNeedDownloadPreZip(downloadInfo.bookName,
                downloadInfo.bookId)) {
            isDownPreZip = true;
            pendingCount++;
            String url = URL.URL_EPUB_ZIP_DOWNLOAD + downloadInfo.bookId;
            addDownloadTask(URL.appendURLParam(url), preZipPathName);
        }

        // When the zip is chosen, the header, resource pack and chapter list downloads are all
        // skipped; the unzip step supplies them instead.
        if (isDownPreZip == false ) { // 无预打包资源 下载书籍基本信息
            if (!FILE.isExist(bookPathName)) {
                pendingCount++;
                String url = URL.URL_EPUB_HEADER_DOWNLOAD + downloadInfo.bookId;
                addDownloadTask(URL.appendURLParam(url), bookPathName);
            }
        }

        // 资源文件
        if (!onlyDownloadHead && !SerialEpubHelper.havePubRes(downloadInfo.bookId)
                && isDownPreZip == false) {
            pendingCount++;
            String url = URL.URL_EPUB_PUB_RES_DOWNLOAD + "&bookId=" + downloadInfo.bookId;
            addDownloadTask(URL.appendURLParam(url), resPathName);
        }

        // 目录：有预打包资源则无需目录
        if (!onlyDownloadHead && (isDownPreZip == false&& !SerialEpubHelper
                .haveChapList(downloadInfo.bookId))) {
            pendingCount++;
            String url = URL.URL_CHAP_LIST_NEW;
            url += "&bid=" + downloadInfo.bookId;
            url += "&sid=" + 1;
            url += "&vs=" + 0;
            addDownloadTask(URL.appendURLParam(url), chapListPathName);
        }
        // 如果是下载内容，则通过云图书token 校验服务获取
        if (!onlineRead && !onlyDownloadHead && (!FILE.isExist(drmExpandPathName) || !FILE
                .isExist(chapPathName))) {
            pendingCount++;
            addDrmTokenTask();
        }
    }

    @Override
    public String getKey() {
        // Built from book and chapter ids only, so two tasks for the same chapter share a key
        // whatever their flags.
        return "ChapDownloadTask_" + downloadInfo.bookId + "_" + downloadInfo.chapterId;
    }

    @Override
    protected int getBookId() {
        return downloadInfo.bookId;
    }

    /**
     * Wraps a download to one target path and routes its result by comparing that path with the
     * three known paths of this task.
     */
    private void addDownloadTask(String url, final String filePathName) {
        SerialEpubDownloadTask downloadTask = null;
        // TextUtils.equals accepts nulls, and only the pre-zip target gets the extra constructor
        // arguments.
        if (TextUtils.equals(preZipPathName, filePathName)) {
            downloadTask = new SerialEpubDownloadTask(downloadInfo.bookId, url, filePathName,
                    true, "zip");
        } else {
            downloadTask = new SerialEpubDownloadTask(downloadInfo.bookId, url, filePathName);
        }
        downloadTask.addObserver(new TaskObserver() {
            @Override
            public void update(TaskObservable observable, boolean isComplete, Object param1) {
                if (isComplete) {
                    if (resPathName != null && resPathName.equals(filePathName)) {
                        // The version is read from the downloaded file itself and used to build
                        // the final name. For example, a pack reporting version 5 is moved from
                        // the version 0 path to the version 5 path.
                        int dynVersion = core.getSerialEpubPubResVersion(resPathName);// 资源文件版本号
                        String newResPath = PATH.getSerialEpubResPathName(downloadInfo.bookId,
                                dynVersion);
                        FILE.rename(resPathName, newResPath);

                    }
                    // 书籍基本信息下载完成后尝试加入书架
                    if (bookCatalog != null && bookPathName != null && bookPathName
                            .equals(filePathName)) {
                        if (!onlyDownloadHead) {
                            SerialEpubHelper.trySaveRelEBKToShelf(bookCatalog, downloadInfo,
                                    null);
                        }
                    }
                    // 解压业务需要在预打包压缩包下载完成后执行
                    if (preZipPathName != null && preZipPathName.equals(filePathName)) {
                        // Unpacks into the book path, so the header lands where
                        // getBookFullPathName points.
                        boolean unZipSuccess = SerialEpubHelper.unZipSerialEpub(
                                downloadInfo.bookId, preZipPathName, bookPathName);
                        if (!unZipSuccess) {
                            String ex = "unZipSuccess=false,preZipResPathName=" + preZipPathName;
                            // Returns without onSubTaskFinished, so pendingCount stays above zero
                            // and this task is never reported finished.
                            notifyFailure(ex);
                            return;
                        }
                        // 解压完毕后开始重命名资源包
                        if (resPathName != null) {
                            // Same version rename as the standalone resource download, applied to
                            // the pack that came out of the zip.
                            int dynVersion = core
                                    .getSerialEpubPubResVersion(resPathName);// 资源文件版本号
                            String newResPath = PATH.getSerialEpubResPathName(
                                    downloadInfo.bookId, dynVersion);
                            FILE.rename(resPathName, newResPath);
                        }
                        if (bookPathName != null) {
                            // 预打包资源解压成功后，移除状态为4或-1的同名下载任务及其书籍记录
                            if (TaskManager.getInstance().getDownloadManager()
                                    .isHaveTask(bookPathName)) {
                                Download task = TaskManager.getInstance().getDownloadManager()
                                        .get(bookPathName);
                                if (task.mDownloadInfo != null && (
                                        task.mDownloadInfo.downloadStatus == 4
                                                || task.mDownloadInfo.downloadStatus == -1)) {
                                    TaskManager.getInstance().getDownloadManager()
                                            .removeTask(bookPathName);
                                    DBAdapter.getInstance().deleteBook(bookPathName);
                                }
                            }
                            if (bookCatalog != null) {
                                if (!onlyDownloadHead) {
                                    SerialEpubHelper.trySaveRelEBKToShelf(bookCatalog,
                                            downloadInfo, null);
                                }
                            }
                        }
                    }

                    // Reached once per successful child, after its post-processing has run.
                    onSubTaskFinished();
                } else {
                    notifyFailure(param1);
                }
            }
        });
        if (subTasks == null) {
            subTasks = new ArrayList<BaseTask>();
        }
        subTasks.add(downloadTask);
    }

    private void addDrmTokenTask() {
        DrmTokenTask drmTokenTask = new DrmTokenTask(downloadInfo);
        drmTokenTask.addObserver(new TaskObserver() {
            @Override
            public void update(TaskObservable observable, boolean isComplete, Object param1) {
                if (isComplete) {
                    onSubTaskFinished();
                } else {
                    notifyFailure(param1);
                }
            }
        });
        if (subTasks == null) {
            subTasks = new ArrayList<BaseTask>();
        }
        subTasks.add(drmTokenTask);
    }

    @Override
    public void execute() {
        super.execute();
        prepareDownloads();
        // No child queued means everything is already on disk, so the task finishes right away
        // without checking the network.
        if (subTasks == null || subTasks.isEmpty()) {
            notifyTaskFinish();
        } else {
            // With no network the task fails before any child starts; the queued children stay in
            // the list until resume or pause clears them.
            if (Device.getNetType() == HttpConstants.NET_TYPE_INVALID) {
                notifyFailure("HTTP.NET_TYPE_INVALID");
            } else {
                // Children are started one after another in the order prepareDownloads queued
                // them.
                for (BaseTask task : subTasks) {
                    task.execute();
                }
            }
        }
    }

    @Override
    public void cancel() {
        // Each child is cancelled so its observer stops feeding results, then the list and counter
        // are reset.
        super.cancel();
        if (subTasks != null) {
            for (BaseTask task : subTasks) {
                if (task != null) {
                    LOG.e("cancel ChapDownload child ,index=" + subTasks.indexOf(task) + ", name="
                            + task.getClass().getSimpleName());
                    task.cancel();
                }
            }
            clearSubTasks();
        }
    }

    @Override
    public void resume() {
        super.resume();
        // Clearing first matters: prepareDownloads appends and increments again, so stale children
        // would double the count and finishing would never fire.
        clearSubTasks();
        execute();
    }

    @Override
    public void pause() {
        // Children are paused and then discarded. A later resume re-plans from disk rather than
        // continuing these instances.
        super.pause();

        if (subTasks != null) {
            for (BaseTask task : subTasks) {
                if (task != null) {
                    task.pause();
                }
            }
            clearSubTasks();
        }
    }

    private void clearSubTasks() {
        if (subTasks != null) {
            subTasks.clear();
        }
        // Reset together with the list so the counter always matches the children currently
        // queued.
        pendingCount = 0;
    }

    /**
     * Counts down only while status is not 3. For example, three queued children finish the task
     * when the third success brings pendingCount from 1 to 0.
     */
    private void onSubTaskFinished() {
        if (status != 3) {
            --pendingCount;
            if (pendingCount == 0) {
                notifyTaskFinish();
            }
        }
    }

    @Override
    protected void notifyTaskFinish() {
        super.notifyTaskFinish();
        // In online read mode the token was left out of prepareDownloads, so it is requested here
        // in the background after the parent has already reported finish. The result is posted as
        // an app message carrying the chapter id, plus the book id on failure.
        if (onlineRead) {
            DrmTokenTask drmTokenTask = new DrmTokenTask(downloadInfo);
            drmTokenTask.addObserver(new TaskObserver() {
                @Override
                public void update(TaskObservable observable, boolean isComplete, Object data) {
                    if (isComplete) {
                        APP.sendMessage(90073, Integer.valueOf(downloadInfo.chapterId));
                    } else {
                        APP.sendMessage(90072, downloadInfo.bookId,
                                downloadInfo.chapterId);
                    }
                }

            });
            TaskManager.getInstance().tryStartBackgroundTask(drmTokenTask);
        }
    }

    public String getBookFullPathName() {
        return bookPathName;
    }

    @Override
    public ChapterDownloadTask clone() throws CloneNotSupportedException {
        // The copy shares the same catalog and info objects and keeps onlyDownloadHead, but
        // onlineRead starts false and must be set again.
        return new ChapterDownloadTask(onlyDownloadHead, bookCatalog, downloadInfo);
    }

    public void setIsOnlineRead(boolean flag) {
        onlineRead = flag;
    }
}
