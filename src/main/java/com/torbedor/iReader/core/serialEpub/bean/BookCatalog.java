package com.torbedor.iReader.core.serialEpub.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the store tells about a book to download: its id and kind (bookType 1 with downloadType 1
 * is a serialized epub; type is the resource type), the book it belongs to, and the resource it
 * was published as. isCloudSync, notToast, curCoverPath and cloudBookPathTmp are set locally
 * when the cloud shelf restores a book.
 */
public class BookCatalog implements Parcelable {
    public int bookId;
    public int bookType;
    public int downloadType;
    public int type;
    public int relBookId;
    public CatalogResInfo catalogResInfo;
    public boolean isCloudSync;
    public boolean notToast;
    public String curCoverPath;
    public String cloudBookPathTmp;

    /** The resource a book was published as. */
    public static class CatalogResInfo {
        public int resourceId;
        public String resourceName;
        public int resourceType;
        public int resourceVersion;
    }

    public BookCatalog() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.bookId);
        dest.writeInt(this.bookType);
        dest.writeInt(this.downloadType);
        dest.writeInt(this.type);
        dest.writeInt(this.relBookId);
        dest.writeByte(this.catalogResInfo == null ? (byte) 0 : (byte) 1);
        if (this.catalogResInfo != null) {
            dest.writeInt(this.catalogResInfo.resourceId);
            dest.writeString(this.catalogResInfo.resourceName);
            dest.writeInt(this.catalogResInfo.resourceType);
            dest.writeInt(this.catalogResInfo.resourceVersion);
        }
        dest.writeByte(this.isCloudSync ? (byte) 1 : (byte) 0);
        dest.writeByte(this.notToast ? (byte) 1 : (byte) 0);
        dest.writeString(this.curCoverPath);
        dest.writeString(this.cloudBookPathTmp);
    }

    protected BookCatalog(Parcel in) {
        this.bookId = in.readInt();
        this.bookType = in.readInt();
        this.downloadType = in.readInt();
        this.type = in.readInt();
        this.relBookId = in.readInt();
        if (in.readByte() != 0) {
            this.catalogResInfo = new CatalogResInfo();
            this.catalogResInfo.resourceId = in.readInt();
            this.catalogResInfo.resourceName = in.readString();
            this.catalogResInfo.resourceType = in.readInt();
            this.catalogResInfo.resourceVersion = in.readInt();
        }
        this.isCloudSync = in.readByte() != 0;
        this.notToast = in.readByte() != 0;
        this.curCoverPath = in.readString();
        this.cloudBookPathTmp = in.readString();
    }

    public static final Creator<BookCatalog> CREATOR = new Creator<BookCatalog>() {
        @Override
        public BookCatalog createFromParcel(Parcel source) {
            return new BookCatalog(source);
        }

        @Override
        public BookCatalog[] newArray(int size) {
            return new BookCatalog[size];
        }
    };
}
