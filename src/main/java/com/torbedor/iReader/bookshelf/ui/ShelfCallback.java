package com.torbedor.iReader.bookshelf.ui;

import android.view.View;

/**
 * 书架编辑栏的回调
 */
public interface ShelfCallback {

    /**
     * A tap on an edit action; the view's tag holds the action id (1 delete, 2 move to folder,
     * 3 details, 4 share, 5 more, 6 add to book list, 11 desktop shortcut, 12 select all).
     */
    interface OnEditClickListener {
        void onClick(View v);
    }
}
