package com.torbedor.iReader.ui.presenter;

import com.torbedor.iReader.bookshelf.item.BookHolder;
import com.torbedor.iReader.bookshelf.manager.BookshelfDownloader;
import com.torbedor.iReader.bookshelf.ui.BookShelfFragment;

/**
 * 书架页的 Presenter：书架上文件已不在本地的书（云端书籍）由这里重新下载
 */
public class BookShelfPresenter extends FragmentPresenter<BookShelfFragment> {

    private BookshelfDownloader bookshelfDownloader = new BookshelfDownloader();

    public BookShelfPresenter(BookShelfFragment view) {
        super(view);
    }

    /** Downloads the book again: a note book (type 29) through its own channel. */
    public void onClickCloudBook(BookHolder holder) {
        if (holder == null) {
            return;
        }
        if (holder.mBookType == 29) {
            bookshelfDownloader.downloadNotebookBook(holder);
        } else {
            bookshelfDownloader.downloadBook(holder);
        }
    }

    /** The cloud download starts without a window of its own, so there is none to close. */
    public boolean isShowCloudWindow() {
        return false;
    }

    public void dismissCloudWindow() {
    }
}
