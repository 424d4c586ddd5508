/*
 * Holds one read-order response. fastjson fills it from JSON, and the JSONField names map keys
 * such as Action and Charging. It moves between Android components as a Parcelable. The parcel
 * carries only action and four nested Parcelable objects, so mAdInfo, mRequestBookId and
 * mPreReadValue come back with their defaults after a round trip.
 */
package com.torbedor.iReader.core.serialEpub.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;

public class ReadOrder implements Parcelable {
    @JSONField(name = "Action")
    public String action;
    @JSONField(name = "Charging")
    public ChargingInfo chargingInfo;
    @JSONField(name = "DownloadInfo")
    public DownloadInfo downloadInfo;
    public BookCatalog bookCatalog;
    @JSONField(name = "AdInfo")
    public AdInfo mAdInfo;
    public ChapPackFeeInfo mChapPackInfo;
    public int mRequestBookId;
    public String mPreReadValue;

    public ReadOrder() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in the Parcel constructor exactly;
        // swapping two lines would hand each nested object the wrong bytes.
        dest.writeString(this.action);
        dest.writeParcelable(this.chargingInfo, flags);
        dest.writeParcelable(this.downloadInfo, flags);
        dest.writeParcelable(this.bookCatalog, flags);
        dest.writeParcelable(this.mChapPackInfo, flags);
    }

    protected ReadOrder(Parcel in) {
        this.action = in.readString();
        // Each nested object is read with its own class's loader so the Parcel can rebuild the
        // right type, and a null written by writeParcelable reads back as null.
        this.chargingInfo = in.readParcelable(ChargingInfo.class.getClassLoader());
        this.downloadInfo = in.readParcelable(DownloadInfo.class.getClassLoader());
        this.bookCatalog = in.readParcelable(BookCatalog.class.getClassLoader());
        this.mChapPackInfo = in.readParcelable(ChapPackFeeInfo.class.getClassLoader());
    }

    public static final Creator<ReadOrder> CREATOR = new Creator<ReadOrder>() {
        @Override
        public ReadOrder createFromParcel(Parcel source) {
            return new ReadOrder(source);
        }

        @Override
        public ReadOrder[] newArray(int size) {
            return new ReadOrder[size];
        }
    };

    @Override
    public String toString() {
        return "ReadOrder{" +
                "action='" + action + '\'' +
                ", chargingInfo=" + chargingInfo +
                ", downloadInfo=" + downloadInfo +
                ", bookCatalog=" + bookCatalog +
                ", mChapPackInfo=" + mChapPackInfo +
                '}';
    }
}
