/*
 * The abstract base for one kind of downloading tab. Subclasses load the unfinished list and run
 * the task operations, and report back through IDownloadingListener. The three lifecycle hooks are
 * empty by default, so a subclass overrides only those it needs.
 */
package com.torbedor.iReader.batch.model;

import java.util.List;

/**
 * The downloading tab's data: the unfinished chapter downloads of one kind, and the operations on
 * them.
 */
public abstract class DownloadingModel<T> {

    public interface IDownloadingListener<T> {
        void onLoadDownloadingList(List<T> list, int type);

        void onLoadIngListFailed();

        /**
         * status is the numeric download state, passed on as it stands for the matching row.
         */
        void updateItem(int bookId, int chapterId, int status);

        void onAllFilesDeleted();
    }

    public abstract void loadDownloadingList();

    public abstract boolean isNoRunningTasks();

    public abstract int getNoneFinishTaskCount();

    public abstract void onClearDownload(T selected);

    public abstract void clearAllRunningTasks();

    public abstract void loadFee(T selected);

    public abstract void restartDownload(T selected);

    public abstract void stopDownload(T selected);

    public abstract void onStartAllTasks();

    public abstract void onPauseAllTasks();

    /**
     * Does nothing unless a subclass overrides it, for example to register observers.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }
}
