package com.torbedor.iReader.idea.bean;

import com.torbedor.iReader.read.Book.BookItem;

import java.util.HashMap;

/**
 * The book's own percent ideas counted by chapter and percent: how many there are, and how many
 * of them are private (which the server does not count).
 */
public class PercentGroup {

    /** The ideas at one percent of a chapter. */
    public static class IdeasLoadListener {
        public int num;
        public int privateNum;
    }

    private final BookItem bookItem;
    private HashMap<Integer, HashMap<Double, IdeasLoadListener>> groups = new HashMap<Integer, HashMap<Double, IdeasLoadListener>>();

    public PercentGroup(BookItem bookItem) {
        this.bookItem = bookItem;
    }

    /** Counts the stored ideas of the book again. */
    public synchronized void init() {
        groups = app.idea.db.IdeaManager.getInstance().queryMap(bookItem.mID);
    }

    public synchronized void clear() {
        groups.clear();
    }

    /**
     * The ideas at the percent group end (start is the group's first percent), all of them or
     * only the private ones, which the server's counts leave out.
     */
    public synchronized int getNum(int chapterId, Double end, Double start, boolean privateOnly) {
        HashMap<Double, IdeasLoadListener> chapter = groups.get(chapterId);
        IdeasLoadListener group = chapter == null || end == null ? null : chapter.get(end);
        if (group == null) {
            return 0;
        }
        return privateOnly ? group.privateNum : group.num;
    }

    private IdeasLoadListener group(PercentIdeaBean bean, boolean create) {
        HashMap<Double, IdeasLoadListener> chapter = groups.get(bean.chapterId);
        if (chapter == null) {
            if (!create) {
                return null;
            }
            chapter = new HashMap<Double, IdeasLoadListener>();
            groups.put(bean.chapterId, chapter);
        }
        IdeasLoadListener group = chapter.get(bean.percent);
        if (group == null && create) {
            group = new IdeasLoadListener();
            chapter.put(bean.percent, group);
        }
        return group;
    }

    public synchronized void add(PercentIdeaBean bean) {
        IdeasLoadListener group = group(bean, true);
        group.num++;
        if (bean.isPrivate()) {
            group.privateNum++;
        }
    }

    public synchronized void delete(PercentIdeaBean bean) {
        IdeasLoadListener group = group(bean, false);
        if (group == null) {
            return;
        }
        group.num = Math.max(0, group.num - 1);
        if (bean.isPrivate()) {
            group.privateNum = Math.max(0, group.privateNum - 1);
        }
    }

    /** The idea turned public (opt 1) or private (opt 2). */
    public synchronized void update(PercentIdeaBean bean, int opt) {
        IdeasLoadListener group = group(bean, true);
        if (opt == 1) {
            group.privateNum = Math.max(0, group.privateNum - 1);
        } else if (opt == 2) {
            group.privateNum = Math.min(group.num, group.privateNum + 1);
        }
    }
}
