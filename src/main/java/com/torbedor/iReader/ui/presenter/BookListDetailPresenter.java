/*
 * Binds a BookListDetailFragment to FragmentPresenter without adding behavior of its own.
 */
package com.torbedor.iReader.ui.presenter;

import com.torbedor.iReader.online.ui.booklist.detail.BookListDetailFragment;

/**
 * 书单详情页
 */
public class BookListDetailPresenter extends FragmentPresenter<BookListDetailFragment> {

    public BookListDetailPresenter(BookListDetailFragment view) {
        super(view);
    }
}
