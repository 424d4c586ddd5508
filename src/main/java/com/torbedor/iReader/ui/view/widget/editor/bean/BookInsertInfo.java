/*
 * Carries a book's bookId, bookName, author and pic across an Android Parcel. writeToParcel and
 * the Parcel constructor must handle the four fields in the same order, because a Parcel stores
 * values without field names.
 */
package com.torbedor.iReader.ui.view.widget.editor.bean;

import android.os.Parcel;
import android.os.Parcelable;


public class BookInsertInfo implements Parcelable {

    public int bookId;
    public String bookName;
    public String author;
    public String pic;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(bookId);
        dest.writeString(bookName);
        dest.writeString(author);
        dest.writeString(pic);
    }

    public BookInsertInfo() {
    }

    protected BookInsertInfo(Parcel in) {
        this.bookId = in.readInt();
        this.bookName = in.readString();
        this.author = in.readString();
        this.pic = in.readString();
    }

    /**
     * CREATOR is the static hook Android looks up to rebuild instances, and ParserResultInfo
     * passes it to createTypedArrayList to restore its bookList.
     */
    public static final Parcelable.Creator<BookInsertInfo> CREATOR = new Parcelable.Creator<BookInsertInfo>() {
        @Override
        public BookInsertInfo createFromParcel(Parcel source) {
            return new BookInsertInfo(source);
        }

        @Override
        public BookInsertInfo[] newArray(int size) {
            return new BookInsertInfo[size];
        }
    };
}
