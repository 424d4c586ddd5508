/*
 * Carries one related resource entry as three plain ints: a status, a book id read from the JSON
 * key book_id, and a type. It moves between Android components as a Parcelable.
 */
package com.torbedor.iReader.core.serialEpub.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;

public class RelateResource implements Parcelable {

    public int status;
    @JSONField(name = "book_id")
    public int bookId;
    public int type;

    public RelateResource() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The three ints are written in the order status, bookId, type, and the Parcel constructor
        // reads them back in that same order; any new field must be added to both at the same
        // position.
        dest.writeInt(this.status);
        dest.writeInt(this.bookId);
        dest.writeInt(this.type);
    }

    protected RelateResource(Parcel in) {
        this.status = in.readInt();
        this.bookId = in.readInt();
        this.type = in.readInt();
    }

    public static final Parcelable.Creator<RelateResource> CREATOR = new Parcelable.Creator<RelateResource>() {
        @Override
        public RelateResource createFromParcel(Parcel source) {
            return new RelateResource(source);
        }

        @Override
        public RelateResource[] newArray(int size) {
            return new RelateResource[size];
        }
    };

    @Override
    public String toString() {
        return "RelateResource{" +
                "status=" + status +
                ", bookId=" + bookId +
                ", type=" + type +
                '}';
    }
}
