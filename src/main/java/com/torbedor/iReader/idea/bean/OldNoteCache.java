package com.torbedor.iReader.idea.bean;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.read.Book.BookItem;

import java.util.HashMap;

/**
 * The book's highlights made before notes had a chapter, by id. Each is handed out once, to be
 * given its chapter and paragraph.
 */
public class OldNoteCache {

    private final BookItem bookItem;
    private final HashMap<Long, BookHighLight> notes = new HashMap<Long, BookHighLight>();

    public OldNoteCache(BookItem bookItem) {
        this.bookItem = bookItem;
    }

    public synchronized void init() {
        notes.clear();
        for (BookHighLight note : DBAdapter.getInstance().queryHighLightsList(bookItem.mID)) {
            if (note.getChapterId() == 0) {
                notes.put(note.id, note);
            }
        }
    }

    public synchronized BookHighLight remove(long id) {
        return notes.remove(id);
    }
}
