package com.torbedor.iReader.core.serialEpub.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * The "DownloadInfo" part of a read order: which chapter of which book to fetch and from where.
 * type 2 is one chapter, 5 the whole book; feeUnit 10 is a book sold whole. skipDrm is set
 * locally for chapters whose tokens come with their pack.
 */
public class DownloadInfo implements Parcelable {
    @JSONField(name = "FileId")
    public int bookId;
    @JSONField(name = "FileName")
    public String bookName;
    @JSONField(name = "ChapterId")
    public int chapterId;
    @JSONField(name = "DownloadURL")
    public String downloadUrl;
    @JSONField(name = "Type")
    public int type;
    @JSONField(name = "FeeUnit")
    public int feeUnit;
    @JSONField(name = "PreReadUrl")
    public String chapterPreReadUrl;
    @JSONField(serialize = false, deserialize = false)
    public boolean skipDrm;

    public DownloadInfo() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.bookId);
        dest.writeString(this.bookName);
        dest.writeInt(this.chapterId);
        dest.writeString(this.downloadUrl);
        dest.writeInt(this.type);
        dest.writeInt(this.feeUnit);
        dest.writeString(this.chapterPreReadUrl);
        dest.writeByte(this.skipDrm ? (byte) 1 : (byte) 0);
    }

    protected DownloadInfo(Parcel in) {
        this.bookId = in.readInt();
        this.bookName = in.readString();
        this.chapterId = in.readInt();
        this.downloadUrl = in.readString();
        this.type = in.readInt();
        this.feeUnit = in.readInt();
        this.chapterPreReadUrl = in.readString();
        this.skipDrm = in.readByte() != 0;
    }

    public static final Creator<DownloadInfo> CREATOR = new Creator<DownloadInfo>() {
        @Override
        public DownloadInfo createFromParcel(Parcel source) {
            return new DownloadInfo(source);
        }

        @Override
        public DownloadInfo[] newArray(int size) {
            return new DownloadInfo[size];
        }
    };
}
