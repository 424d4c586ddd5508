package com.torbedor.iReader.bookLibrary.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.torbedor.iReader.ui.fragment.base.FragmentClient;

/**
 * One channel of the book store: a page the user can keep in "my channels", with its address.
 * Two channels with the same id are the same channel, whichever list they were read from.
 */
public class Channel implements Parcelable {

    public String id;
    public String name;
    public String url;
    public boolean isEditable;
    public boolean showNewIcon;
    public int sortIndex = -1;
    public int preference;
    /** Shown by a page of the app rather than a web page */
    public boolean isNative;
    /** The page built for this channel while the store shows it; not kept in a parcel */
    public FragmentClient mFragmentClient;

    public Channel() {
    }

    protected Channel(Parcel in) {
        id = in.readString();
        name = in.readString();
        url = in.readString();
        isEditable = in.readByte() != 0;
        showNewIcon = in.readByte() != 0;
        sortIndex = in.readInt();
        preference = in.readInt();
        isNative = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(url);
        dest.writeByte((byte) (isEditable ? 1 : 0));
        dest.writeByte((byte) (showNewIcon ? 1 : 0));
        dest.writeInt(sortIndex);
        dest.writeInt(preference);
        dest.writeByte((byte) (isNative ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Channel> CREATOR = new Creator<Channel>() {
        @Override
        public Channel createFromParcel(Parcel in) {
            return new Channel(in);
        }

        @Override
        public Channel[] newArray(int size) {
            return new Channel[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        return o instanceof Channel && TextUtils.equals(id, ((Channel) o).id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
