/*
 * Keeps a book's highlights in two levels, chapter id then paragraph id, each leaf a
 * ParagraphHolder keyed by highlight id. init reloads from the database through add, and add first
 * deletes the highlight from every holder, so each id is kept once. Every method locks the
 * instance.
 */
package com.torbedor.iReader.idea.bean;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.read.Book.BookItem;

import java.util.HashMap;

/**
 * The book's own highlights that belong to a chapter, by chapter and paragraph. Highlights with no
 * chapter (made before notes had one) are kept by OldNoteCache instead.
 */
public class ParagraphGroup {

    private final BookItem bookItem;
    /**
     * Holders emptied by delete stay in place, so getHolder can return one of size zero.
     */
    private final HashMap<Integer, HashMap<Double, ParagraphHolder>> groups = new HashMap<Integer, HashMap<Double, ParagraphHolder>>();

    public ParagraphGroup(BookItem bookItem) {
        this.bookItem = bookItem;
    }

    /** Reads the book's highlights again. */
    public synchronized void init() {
        groups.clear();
        for (BookHighLight note : DBAdapter.getInstance().queryHighLightsList(bookItem.mID)) {
            add(note);
        }
    }

    public synchronized void clear() {
        groups.clear();
    }

    public synchronized void add(BookHighLight note) {
        // Null and chapter-0 highlights are skipped, so every kept highlight has a chapter key.
        if (note == null || note.getChapterId() == 0) {
            return;
        }
        // A highlight re-added with a new paragraph id, say moved from 3.0 to 4.0, ends up only
        // under 4.0.
        delete(note);
        HashMap<Double, ParagraphHolder> chapter = groups.get(note.getChapterId());
        if (chapter == null) {
            chapter = new HashMap<Double, ParagraphHolder>();
            groups.put(note.getChapterId(), chapter);
        }
        ParagraphHolder holder = chapter.get(note.getGroupId());
        if (holder == null) {
            holder = new ParagraphHolder();
            chapter.put(note.getGroupId(), holder);
        }
        holder.put(note);
    }

    /** Removes the highlight wherever it is kept, so one that moved paragraph is found too. */
    public synchronized void delete(BookHighLight note) {
        if (note == null) {
            return;
        }
        // The id is not indexed by place, so every holder is scanned.
        for (HashMap<Double, ParagraphHolder> chapter : groups.values()) {
            for (ParagraphHolder holder : chapter.values()) {
                holder.remove(note.id);
            }
        }
    }

    /**
     * Paragraph ids are Double keys, so the stored value must match exactly.
     */
    public synchronized ParagraphHolder getHolder(int chapterId, double paragraphId) {
        HashMap<Double, ParagraphHolder> chapter = groups.get(chapterId);
        return chapter == null ? null : chapter.get(paragraphId);
    }

    /**
     * The first match is the only one, since add keeps ids unique.
     */
    public synchronized BookHighLight get(long id) {
        for (HashMap<Double, ParagraphHolder> chapter : groups.values()) {
            for (ParagraphHolder holder : chapter.values()) {
                BookHighLight note = holder.getMap().get(id);
                if (note != null) {
                    return note;
                }
            }
        }
        return null;
    }

    /** The paragraph's highlight with this unique, or null. */
    public synchronized BookHighLight get(int chapterId, double paragraphId, String unique) {
        ParagraphHolder holder = getHolder(chapterId, paragraphId);
        // Checking unique for null here keeps unique.equals below from failing.
        if (holder == null || unique == null) {
            return null;
        }
        for (BookHighLight note : holder.getMap().values()) {
            if (unique.equals(note.unique)) {
                return note;
            }
        }
        return null;
    }
}
