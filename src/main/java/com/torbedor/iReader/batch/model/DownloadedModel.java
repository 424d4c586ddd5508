package com.torbedor.iReader.batch.model;

import android.os.Bundle;

import java.util.List;

/**
 * The downloaded tab's data: the books (albums, comics) with downloaded chapters, loaded off the
 * main thread and handed to an IDownloadListener.
 */
public abstract class DownloadedModel<T> {

    public interface IDownloadListener<T> {
        void onLoadBookList(List<T> list, String storageSpace);

        void onLoadBookListFailed(Exception e);

        void deleteSuccessful();

        void deleteFailed();
    }

    public abstract void loadBookList();

    public abstract void deleteBookList(List<T> list);

    public abstract void deleteBook(T book);

    public abstract void onSaveInstanceState(Bundle outState);

    public abstract List<T> restoreData(Bundle savedInstanceState);
}
