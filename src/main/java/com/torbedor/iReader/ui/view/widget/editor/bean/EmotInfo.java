/*
 * Holds one entry's ten public fields and moves them through an Android Parcel. writeToParcel
 * writes them in a fixed order, and the protected constructor, reached through CREATOR, reads them
 * back in that same order.
 */
package com.torbedor.iReader.ui.view.widget.editor.bean;

import android.os.Parcel;
import android.os.Parcelable;


public class EmotInfo implements Parcelable {

    public int id;
    public String name;
    public int order;
    public String sticker_url;
    public int style;
    public int row;
    public String sticker_str;
    public long updated_time;
    public int pack_id;
    public int valid;

    public EmotInfo() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeInt(this.order);
        dest.writeString(this.sticker_url);
        dest.writeInt(this.style);
        dest.writeInt(this.row);
        dest.writeString(this.sticker_str);
        // updated_time is the only long field, so it is written with writeLong and must be read
        // with readLong. Mixing up int and long calls shifts every later field.
        dest.writeLong(this.updated_time);
        dest.writeInt(this.pack_id);
        dest.writeInt(this.valid);
    }

    protected EmotInfo(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        this.order = in.readInt();
        this.sticker_url = in.readString();
        this.style = in.readInt();
        this.row = in.readInt();
        this.sticker_str = in.readString();
        this.updated_time = in.readLong();
        this.pack_id = in.readInt();
        this.valid = in.readInt();
    }

    /**
     * EmotPackInfo hands this CREATOR to createTypedArrayList to rebuild its sticker_info list, so
     * each EmotInfo is rebuilt in the middle of the outer pack's data.
     */
    public static final Parcelable.Creator<EmotInfo> CREATOR = new Parcelable.Creator<EmotInfo>() {
        @Override
        public EmotInfo createFromParcel(Parcel source) {
            return new EmotInfo(source);
        }

        @Override
        public EmotInfo[] newArray(int size) {
            return new EmotInfo[size];
        }
    };
}
