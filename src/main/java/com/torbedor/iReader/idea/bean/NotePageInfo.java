/*
 * Parcelable paging metadata: current page, page size, total pages and total records, all ints
 * with plain accessors. writeToParcel and the Parcel constructor use the same order. Because all
 * four fields share a type, a mismatch in that order would swap values without any error.
 */
package com.torbedor.iReader.idea.bean;

import android.os.Parcel;
import android.os.Parcelable;


/**
 * 分页信息类
 *
 */

public class NotePageInfo implements Parcelable {
    private int current_page;
    private int page_size;
    private int total_page;
    private int total_record;

    public NotePageInfo() {
    }

    protected NotePageInfo(Parcel in) {
        // Read order must match writeToParcel: current page, page size, total pages, total
        // records.
        current_page = in.readInt();
        page_size = in.readInt();
        total_page = in.readInt();
        total_record = in.readInt();
    }

    public static final Creator<NotePageInfo> CREATOR = new Creator<NotePageInfo>() {
        @Override
        public NotePageInfo createFromParcel(Parcel in) {
            return new NotePageInfo(in);
        }

        @Override
        public NotePageInfo[] newArray(int size) {
            return new NotePageInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(current_page);
        dest.writeInt(page_size);
        dest.writeInt(total_page);
        dest.writeInt(total_record);
    }

    /**
     * Returns the stored value unchanged; this class does no paging arithmetic.
     */
    public int getCurrentPage() {
        return current_page;
    }

    public void setCurrentPage(int current) {
        this.current_page = current;
    }

    public int getPageSize() {
        return page_size;
    }

    public void setPageSize(int size) {
        this.page_size = size;
    }

    public int getTotalPage() {
        return total_page;
    }

    public void setTotalPage(int page) {
        this.total_page = page;
    }

    public int getTotalRecord() {
        return total_record;
    }

    public void setTotalRecord(int record) {
        this.total_record = record;
    }
}
