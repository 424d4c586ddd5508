/*
 * getCursor runs a new DBAdapter.queryBooks on each call, returning the books whose shelfhide is
 * not 1.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.database.Cursor;

import com.torbedor.iReader.DB.DBAdapter;

public final class VisibleBookCursor {
    public VisibleBookCursor() {
    }

    public Cursor getCursor() {
        return DBAdapter.getInstance().queryBooks(new StringBuilder().append("shelfhide<>1").toString(), null, null);
    }
}
