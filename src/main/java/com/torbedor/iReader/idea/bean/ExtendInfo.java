/*
 * Parcelable holder for one nested Quotation snapshot. The Parcel constructor and writeToParcel
 * must read and write this single field the same way, so that an instance survives being passed
 * through a Parcel.
 */
package com.torbedor.iReader.idea.bean;

import android.os.Parcel;
import android.os.Parcelable;


/**
 * ext字段对应实体类，包含笔记快照note的POJO
 *
 */

public class ExtendInfo implements Parcelable {

    /**
     * 快照信息
     **/
    private Quotation                 note;

    public ExtendInfo() {
    }


    protected ExtendInfo(Parcel in) {
        // Uses Quotation's class loader so the nested parcelable can be rebuilt, and a null note
        // written by writeToParcel reads back as null.
        note = in.readParcelable(Quotation.class.getClassLoader());
    }

    public static final Creator<ExtendInfo> CREATOR = new Creator<ExtendInfo>() {
        @Override
        public ExtendInfo createFromParcel(Parcel in) {
            return new ExtendInfo(in);
        }

        @Override
        public ExtendInfo[] newArray(int size) {
            return new ExtendInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(note, flags);
    }

    public Quotation getNote() {
        return note;
    }

    public void setNote(Quotation note) {
        this.note = note;
    }
}
