package com.torbedor.iReader.batch.model;

import java.util.List;

/**
 * The downloaded chapters of one book, for the download detail page.
 */
public abstract class DownloadDetailModel<T> {

    public interface IDownloadDetailListener<T> {
        void onLoadChapterList(List<T> list, int downloadedCount, String storageSpace);

        void onLoadChapterListFailed(Exception e);

        void deleteSuccessful();

        void refreshView();
    }

    public abstract void loadChapterListById(String bookId, int type);

    public abstract void deleteChapterList(List<T> list);

    public abstract void deleteChapter(T chapter);

    /** Stops listening for download changes. */
    public abstract void recycle();
}
