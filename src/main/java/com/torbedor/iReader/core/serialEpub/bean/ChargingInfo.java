package com.torbedor.iReader.core.serialEpub.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * The "Charging" part of a read order: the chapter's price, how it is charged (feeType -1 and 0
 * need no order, 2 is ordered automatically when the book is set to auto order), the order page
 * and how many chapters may be cached ahead.
 */
public class ChargingInfo implements Parcelable {
    @JSONField(name = "Price")
    public float price;
    @JSONField(name = "FeeType")
    public int feeType;
    @JSONField(name = "OrderUrl")
    public String orderUrl;
    @JSONField(name = "NextCacheMaxNum")
    public int nextCacheMaxNum;
    @JSONField(name = "DiscountInfo")
    public String discountInfo;

    public ChargingInfo() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(this.price);
        dest.writeInt(this.feeType);
        dest.writeString(this.orderUrl);
        dest.writeInt(this.nextCacheMaxNum);
        dest.writeString(this.discountInfo);
    }

    protected ChargingInfo(Parcel in) {
        this.price = in.readFloat();
        this.feeType = in.readInt();
        this.orderUrl = in.readString();
        this.nextCacheMaxNum = in.readInt();
        this.discountInfo = in.readString();
    }

    public static final Creator<ChargingInfo> CREATOR = new Creator<ChargingInfo>() {
        @Override
        public ChargingInfo createFromParcel(Parcel source) {
            return new ChargingInfo(source);
        }

        @Override
        public ChargingInfo[] newArray(int size) {
            return new ChargingInfo[size];
        }
    };
}
