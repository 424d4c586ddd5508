/*
 * Parcelable record of a circle's image, type, description, name and code, all held as strings
 * with plain getters and setters. writeToParcel and the Parcel constructor both go image, type,
 * description, name, code. Because every field is a String, a mismatch in that order would not
 * fail; it would silently put values into the wrong fields.
 */
package com.torbedor.iReader.idea.bean;

import android.os.Parcel;
import android.os.Parcelable;


/**
 * 圈子信息实体类
 *
 */

public class NoteCircle implements Parcelable {
    private String                     image;
    private String                     circle_type;
    private String                     circle_desc;
    private String                     circle_name;
    private String                     circle_code;

    public NoteCircle() {
    }

    protected NoteCircle(Parcel in) {
        // These reads must follow the write order in writeToParcel, and null strings come back as
        // null.
        image = in.readString();
        circle_type = in.readString();
        circle_desc = in.readString();
        circle_name = in.readString();
        circle_code = in.readString();
    }

    /**
     * CREATOR lets Parcel.readParcelable rebuild nested instances, as Note does for its circle
     * field.
     */
    public static final Creator<NoteCircle> CREATOR = new Creator<NoteCircle>() {
        @Override
        public NoteCircle createFromParcel(Parcel in) {
            return new NoteCircle(in);
        }

        @Override
        public NoteCircle[] newArray(int size) {
            return new NoteCircle[size];
        }
    };

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(image);
        dest.writeString(circle_type);
        dest.writeString(circle_desc);
        dest.writeString(circle_name);
        dest.writeString(circle_code);
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getCircleType() {
        return circle_type;
    }

    public void setCircleType(String type) {
        this.circle_type = type;
    }

    public String getCircleDesc() {
        return circle_desc;
    }

    public void setCircleDesc(String desc) {
        this.circle_desc = desc;
    }

    public String getCircleName() {
        return circle_name;
    }

    public void setCircleName(String name) {
        this.circle_name = name;
    }

    public String getCircleCode() {
        return circle_code;
    }

    public void setCircleCode(String id) {
        this.circle_code = id;
    }
}
