/*
 * A plain value object that Android can pass between components through a Parcel: writeToParcel
 * flattens the five fields and CREATOR builds a fresh instance from them, reading ints and strings
 * in exactly the order they were written.
 */
package com.torbedor.iReader.idea.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The book text a note quotes: the book, its chapter and the marked summary.
 */
public class Quotation implements Parcelable {

    public static final Creator<Quotation> CREATOR = new Creator<Quotation>() {
        @Override
        public Quotation createFromParcel(Parcel in) {
            Quotation q = new Quotation();
            // Two ints come first, then three strings, mirroring writeToParcel. Adding a field in
            // one place and not the other shifts every later value into the wrong slot.
            q.book = in.readInt();
            q.chapter = in.readInt();
            q.chapterName = in.readString();
            q.summary = in.readString();
            q.makeTime = in.readString();
            return q;
        }

        @Override
        public Quotation[] newArray(int size) {
            return new Quotation[size];
        }
    };


    private int book;
    private int chapter;
    private String chapterName;
    private String summary;
    /**
     * makeTime is kept as text and has only a setter here, but it still travels through the
     * parcel.
     */
    private String makeTime;

    public void setBook(int book) {
        this.book = book;
    }

    public void setChapter(int chapter) {
        this.chapter = chapter;
    }

    public String getChapterName() {
        return chapterName;
    }

    public void setChapterName(String chapterName) {
        this.chapterName = chapterName;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setMakeTime(String makeTime) {
        this.makeTime = makeTime;
    }

    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors or other special objects.
        return 0;
    }

    /** Keep this order identical to CREATOR. */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(book);
        dest.writeInt(chapter);
        dest.writeString(chapterName);
        dest.writeString(summary);
        dest.writeString(makeTime);
    }
}
