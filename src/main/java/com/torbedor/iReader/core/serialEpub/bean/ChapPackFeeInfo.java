package com.torbedor.iReader.core.serialEpub.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A chapter pack to download: the book, its file name, the pack's address and its 1-based
 * chapter range (endIndex -1 is "to the end"), the pay page when the pack is not bought yet,
 * and the asset info of the chapters the user already owns.
 */
public class ChapPackFeeInfo implements Parcelable {
    public int bookId;
    public String bookName;
    public String downloadURL;
    public String payURL;
    public int startIndex;
    public int endIndex;
    public String assetInfo;

    public ChapPackFeeInfo() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.bookId);
        dest.writeString(this.bookName);
        dest.writeString(this.downloadURL);
        dest.writeString(this.payURL);
        dest.writeInt(this.startIndex);
        dest.writeInt(this.endIndex);
        dest.writeString(this.assetInfo);
    }

    protected ChapPackFeeInfo(Parcel in) {
        this.bookId = in.readInt();
        this.bookName = in.readString();
        this.downloadURL = in.readString();
        this.payURL = in.readString();
        this.startIndex = in.readInt();
        this.endIndex = in.readInt();
        this.assetInfo = in.readString();
    }

    public static final Creator<ChapPackFeeInfo> CREATOR = new Creator<ChapPackFeeInfo>() {
        @Override
        public ChapPackFeeInfo createFromParcel(Parcel source) {
            return new ChapPackFeeInfo(source);
        }

        @Override
        public ChapPackFeeInfo[] newArray(int size) {
            return new ChapPackFeeInfo[size];
        }
    };
}
