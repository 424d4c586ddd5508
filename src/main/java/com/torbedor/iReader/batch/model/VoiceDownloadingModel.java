/*
 * Connects BatchDownloaderManager to the downloading tab for audio. loadDownloadingList copies the
 * manager's tasks into ChapterBeans and posts the result through the application handler. The
 * state listener turns each manager callback into a numeric status for listener.updateItem. Each
 * task operation is passed to the manager by book and chapter id. The observers are added in
 * onResume and removed in onDestroy, and onPause is not overridden, so updates keep arriving while
 * the screen is paused.
 */
package com.torbedor.iReader.batch.model;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.core.download.logic.BatchDownloaderManager;
import com.torbedor.iReader.core.download.logic.DownloadTask;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.voice.entity.ChapterBean;

import java.util.ArrayList;
import java.util.List;

/**
 * The downloading tab for audio chapters: BatchDownloaderManager's unfinished tasks as
 * ChapterBeans, whose downloadStatus follows the manager's notices.
 */
public class VoiceDownloadingModel extends DownloadingModel<ChapterBean> {

    /**
     * Every callback uses this listener without a null check, so it must not be null.
     */
    private final IDownloadingListener listener;
    private final BatchDownloaderManager manager = BatchDownloaderManager.instance();

    /**
     * Statuses sent per callback: onStart and onProgressChanged 1, onStop and onCancelFee 2,
     * onWait 3, onCompleted 4, onLoadTasker 8, onError -1. Progress sends only the state, so the
     * percent never reaches the listener.
     */
    private final PluginRely.OnDownloadStateChangedListener stateListener = new PluginRely.OnDownloadStateChangedListener() {
        @Override
        public void onCancelFee(int bookId, int chapterId) {
            listener.updateItem(bookId, chapterId, 2);
        }

        @Override
        public void onLoadTasker(int bookId, int chapterId) {
            listener.updateItem(bookId, chapterId, 8);
        }

        @Override
        public void onError(int bookId, int chapterId, Exception e) {
            listener.updateItem(bookId, chapterId, -1);
        }

        @Override
        public void onWait(int bookId, int chapterId) {
            listener.updateItem(bookId, chapterId, 3);
        }

        @Override
        public void onStart(int bookId, int chapterId) {
            listener.updateItem(bookId, chapterId, 1);
        }

        @Override
        public void onProgressChanged(int bookId, int chapterId, int percent) {
            listener.updateItem(bookId, chapterId, 1);
        }

        @Override
        public void onCompleted(int bookId, int chapterId) {
            listener.updateItem(bookId, chapterId, 4);
        }

        @Override
        public void onStop(int bookId, int chapterId) {
            listener.updateItem(bookId, chapterId, 2);
        }
    };

    /**
     * Of these events, only clearing all tasks is acted on. Enqueues and single clears are ignored
     * here.
     */
    private final BatchDownloaderManager.TaskOperationListener operationListener = new BatchDownloaderManager.TaskOperationListener() {
        @Override
        public void onTaskEnqueued(List<DownloadTask> list) {
        }

        @Override
        public void onTaskAlreadyExist(List<DownloadTask> list) {
        }

        @Override
        public void onTaskCleared(int bookId, int chapterId) {
        }

        @Override
        public void onAllTaskCleared(ArrayList<DownloadTask> result) {
            listener.onAllFilesDeleted();
        }
    };

    public VoiceDownloadingModel(IDownloadingListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResume() {
        manager.addDownloadObserver(stateListener);
        // Runs on every resume, and only onDestroy removes these observers.
        manager.addTaskEnqueuObserver(operationListener);
    }

    @Override
    public void onDestroy() {
        manager.removeDownloadObserver(stateListener);
        manager.removeTaskEnqueuObserver(operationListener);
    }

    @Override
    public void loadDownloadingList() {
        // The list is built on the calling thread and only the callback is posted, so
        // onLoadDownloadingList runs on the handler's thread with type 26 every time.
        final List<ChapterBean> list = new ArrayList<ChapterBean>();
        for (DownloadTask task : manager.getTaskList()) {
            ChapterBean bean = new ChapterBean();
            bean.mBookId = task.mBookId;
            bean.mBookName = task.mBookName;
            bean.mChapterId = task.mChapterId;
            bean.mChapterName = task.mChapterName;
            bean.mType = task.type;
            // The numeric file size is stored as its decimal string.
            bean.mSize = String.valueOf(task.mFileSize);
            bean.downloadStatus = task.getStatus();
            list.add(bean);
        }
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                listener.onLoadDownloadingList(list, 26);
            }
        });
    }

    @Override
    public boolean isNoRunningTasks() {
        for (DownloadTask task : manager.getTaskList()) {
            int status = task.getStatus();
            // A task with status 1, 3 or 8 counts as running. An empty task list returns true.
            if (status == 1 || status == 3 || status == 8) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int getNoneFinishTaskCount() {
        return manager.getNoneFinishTaskCount();
    }

    @Override
    public void onClearDownload(ChapterBean selected) {
        manager.clearTask(selected.mBookId, selected.mChapterId);
    }

    @Override
    public void clearAllRunningTasks() {
        manager.clearAllTasks();
    }

    /** The task is queued again; its fee is asked for before it starts. */
    @Override
    public void loadFee(ChapterBean selected) {
        // Makes the same manager call as restartDownload.
        manager.restartDownload(selected.mBookId, selected.mChapterId);
    }

    @Override
    public void restartDownload(ChapterBean selected) {
        manager.restartDownload(selected.mBookId, selected.mChapterId);
    }

    @Override
    public void stopDownload(ChapterBean selected) {
        manager.stopDownload(selected.mBookId, selected.mChapterId);
    }

    @Override
    public void onStartAllTasks() {
        manager.startAllDownloads();
    }

    @Override
    public void onPauseAllTasks() {
        manager.stopAllDownloads();
    }
}
