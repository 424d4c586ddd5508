package com.torbedor.iReader.idea.bean;

import android.text.TextUtils;

import com.torbedor.iReader.JNI.runtime.BookHighLight;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The book's own highlights in one paragraph, by id.
 */
public class ParagraphHolder {

    private final LinkedHashMap<Long, BookHighLight> map = new LinkedHashMap<Long, BookHighLight>();

    public Map<Long, BookHighLight> getMap() {
        return map;
    }

    void put(BookHighLight note) {
        map.put(note.id, note);
    }

    BookHighLight remove(long id) {
        return map.remove(id);
    }

    public int getSize() {
        return map.size();
    }

    /** The highlights whose remark the server shows to others: not private and not empty. */
    public int getPublicSize() {
        int size = 0;
        for (BookHighLight note : map.values()) {
            if (!note.isPrivate() && !TextUtils.isEmpty(note.remark)) {
                size++;
            }
        }
        return size;
    }

    /** The first highlight of the paragraph: the one that starts first, the older one on a tie. */
    public boolean isMinHighLight(BookHighLight note) {
        if (note == null || !map.containsKey(note.id)) {
            return false;
        }
        BookHighLight min = null;
        for (BookHighLight h : map.values()) {
            if (min == null || h.positionSL < min.positionSL || (h.positionSL == min.positionSL && h.id < min.id)) {
                min = h;
            }
        }
        return min != null && min.id == note.id;
    }

    /** The remarks of the paragraph's highlights joined in order, or null when none has one. */
    public String getMergerRemark() {
        StringBuilder sb = new StringBuilder();
        for (BookHighLight note : map.values()) {
            if (!TextUtils.isEmpty(note.remark)) {
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(note.remark);
            }
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    /** 1 when a highlight of the paragraph has a remark, else 0 (see BookHighLight.getType). */
    public int getIdeasType() {
        for (BookHighLight note : map.values()) {
            if (note.getType() == 1) {
                return 1;
            }
        }
        return 0;
    }
}
