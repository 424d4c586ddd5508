/*
 * Parcelable page of notes holding a list of Note objects, a rel string, a note count and a
 * NotePageInfo. writeToParcel writes the list first, then rel, the count and the page info, and
 * the Parcel constructor reads them back in that order.
 */
package com.torbedor.iReader.idea.bean;

import android.os.Parcel;
import android.os.Parcelable;


import java.util.LinkedList;

/**
 * 精彩笔记包含的分页信息及笔记实体
 *
 */

public class WonderfulNoteInfo implements Parcelable {
    private LinkedList<Note> list;
    private String rel;
    private int noteCount;
    private NotePageInfo pageInfo;

    public WonderfulNoteInfo() {
    }

    protected WonderfulNoteInfo(Parcel in) {
        // A fresh list is created before readList fills it, so a rebuilt instance always has a
        // non-null list.
        list = new LinkedList<>();
        // readList rebuilds each element through Note.CREATOR, using Note's class loader.
        in.readList(list,Note.class.getClassLoader());
        rel = in.readString();
        noteCount = in.readInt();
        pageInfo = in.readParcelable(NotePageInfo.class.getClassLoader());
    }

    public static final Creator<WonderfulNoteInfo> CREATOR = new Creator<WonderfulNoteInfo>() {
        @Override
        public WonderfulNoteInfo createFromParcel(Parcel in) {
            return new WonderfulNoteInfo(in);
        }

        @Override
        public WonderfulNoteInfo[] newArray(int size) {
            return new WonderfulNoteInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeList writes each element by its runtime type, so each Note goes through
        // Note.writeToParcel.
        dest.writeList(list);
        dest.writeString(rel);
        dest.writeInt(noteCount);
        dest.writeParcelable(pageInfo,flags);
    }

    /**
     * Returns the live list. The no-arg constructor leaves it null until setList is called.
     */
    public LinkedList<Note> getList() {
        return list;
    }

    public void setList(LinkedList<Note> list) {
        this.list = list;
    }

    public String getRel() {
        return rel;
    }

    public void setRel(String rel) {
        this.rel = rel;
    }

    /**
     * Stored separately from the list, so it can differ from getList().size().
     */
    public int getNoteCount() {
        return noteCount;
    }

    public void setNoteCount(int noteCount) {
        this.noteCount = noteCount;
    }

    public NotePageInfo getPageInfo() {
        return pageInfo;
    }

    public void setPageInfo(NotePageInfo pageInfo) {
        this.pageInfo = pageInfo;
    }
}
