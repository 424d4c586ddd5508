/*
 * Shares books from the shelf and reports successful shares to statistics. Share.shareWeb reads
 * the hide-edit flag whenever this handler is the listener. Every share that ends with status 0
 * logs a "share_suc" event tagged with its position.
 */
package com.torbedor.iReader.Platform.Share;

import android.app.Activity;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.read.Book.BookItem;

import java.util.HashMap;

/**
 * Shares books from the bookshelf and reports how their shares end.
 */
public class BookShareHandler extends ShareStatus {

    private boolean bookShelfMoreBookHideEdit = true;

    /** Whether the share of several books skips editing the text. */
    public void setBookShelfMoreBookHideEdit(boolean hideEdit) {
        bookShelfMoreBookHideEdit = hideEdit;
    }

    boolean isBookShelfMoreBookHideEdit() {
        return bookShelfMoreBookHideEdit;
    }

    public void onShareBook(BookItem item, Activity activity, String pos) {
        // Asks Share for the book's share page, with the type from getBookType ("book" for a
        // positive id, else "local"), an empty chapter id and no success listener.
        Share.getInstance().shareBook(activity, String.valueOf(item.mBookID), "", ShareUtil.getBookType(item), pos, null);
    }

    @Override
    public void onShareStatus(MessageReq req, int status, String msg) {
        // Keeps the base toast for failures that carry a message.
        super.onShareStatus(req, status, msg);
        if (status == 0) {
            HashMap<String, String> map = new HashMap<String, String>();
            // A null request or position is logged as "", so the map never holds null.
            map.put("pos", req == null || req.mPos == null ? "" : req.mPos);
            BEvent.event("share_suc", map);
        }
    }
}
