/*
 * Holds a pack's size, layout, text, price and ownership fields together with its list of EmotInfo
 * entries, and copies them all through an Android Parcel. writeToParcel and the protected
 * constructor walk the fields in one shared order. The nested list goes in as a typed list, so
 * each EmotInfo writes itself inline and is rebuilt through EmotInfo.CREATOR. Adding or reordering
 * a field means changing both methods together, or every value after the change is read into the
 * wrong field.
 */
package com.torbedor.iReader.ui.view.widget.editor.bean;

import android.os.Parcel;
import android.os.Parcelable;


import java.util.List;

public class EmotPackInfo implements Parcelable {

    public int id;
    public String name;
    public String support_entrace;
    public int type;
    public String pack_url;
    public int show_width;
    public int show_height;
    public int edit_width;
    public int edit_height;
    public int row;
    public int col;
    public int order;
    public String icon;
    public String desc1;
    public String desc2;
    public String base_price;
    public String amount;
    public int is_free;
    public int own;
    public List<EmotInfo> sticker_info;
    public long updated_time;

    public EmotPackInfo() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeString(this.support_entrace);
        dest.writeInt(this.type);
        dest.writeString(this.pack_url);
        dest.writeInt(this.show_width);
        dest.writeInt(this.show_height);
        dest.writeInt(this.edit_width);
        dest.writeInt(this.edit_height);
        dest.writeInt(this.row);
        dest.writeInt(this.col);
        dest.writeInt(this.order);
        dest.writeString(this.icon);
        dest.writeString(this.desc1);
        dest.writeString(this.desc2);
        dest.writeString(this.base_price);
        dest.writeString(this.amount);
        dest.writeInt(this.is_free);
        dest.writeInt(this.own);
        // writeTypedList accepts a null list and marks it as null. A pack whose sticker_info was
        // never set comes back as null, not as an empty list.
        dest.writeTypedList(this.sticker_info);
        dest.writeLong(this.updated_time);
    }

    protected EmotPackInfo(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        this.support_entrace = in.readString();
        this.type = in.readInt();
        this.pack_url = in.readString();
        this.show_width = in.readInt();
        this.show_height = in.readInt();
        this.edit_width = in.readInt();
        this.edit_height = in.readInt();
        this.row = in.readInt();
        this.col = in.readInt();
        this.order = in.readInt();
        this.icon = in.readString();
        this.desc1 = in.readString();
        this.desc2 = in.readString();
        this.base_price = in.readString();
        this.amount = in.readString();
        this.is_free = in.readInt();
        this.own = in.readInt();
        // Reads the count and each EmotInfo that writeTypedList wrote. This line must stay between
        // own and updated_time to match the write side.
        this.sticker_info = in.createTypedArrayList(EmotInfo.CREATOR);
        this.updated_time = in.readLong();
    }

    /**
     * Lets Intents, Bundles and other Parcelables rebuild EmotPackInfo objects and arrays of them.
     */
    public static final Creator<EmotPackInfo> CREATOR = new Creator<EmotPackInfo>() {
        @Override
        public EmotPackInfo createFromParcel(Parcel source) {
            return new EmotPackInfo(source);
        }

        @Override
        public EmotPackInfo[] newArray(int size) {
            return new EmotPackInfo[size];
        }
    };
}
