/*
 * Carries the profile shown beside a note (name, nickname, level, VIP flag, avatar and its frame)
 * and copies it through a Parcel. CREATOR reads the six values back in the order writeToParcel
 * writes them.
 */
package com.torbedor.iReader.idea.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The writer of a note as the note lists show it.
 */
public class User implements Parcelable {

    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            // A new User is made with the no-argument constructor and filled field by field, so
            // every written field must be read back in the same position.
            User user = new User();
            user.name = in.readString();
            user.nick = in.readString();
            user.level = in.readInt();
            // The flag travels as an int, and any nonzero value reads back as true, matching the 1
            // or 0 written below.
            user.isVip = in.readInt() != 0;
            user.avatar = in.readString();
            user.avatarFrame = in.readString();
            return user;
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };


    private String name;
    private String nick;
    private int level;
    private boolean isVip;
    private String avatar;
    private String avatarFrame;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean isVip() {
        return isVip;
    }

    public void setIsVip(boolean isVip) {
        this.isVip = isVip;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getAvatarFrame() {
        return avatarFrame;
    }

    public void setAvatarFrame(String avatarFrame) {
        this.avatarFrame = avatarFrame;
    }

    @Override
    public int describeContents() {
        // Zero: the object holds only strings and numbers, with no file descriptors.
        return 0;
    }

    /** Keep this order identical to CREATOR. */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(nick);
        dest.writeInt(level);
        // Written as 1 for VIP and 0 otherwise, so createFromParcel only has to compare against
        // zero.
        dest.writeInt(isVip ? 1 : 0);
        dest.writeString(avatar);
        dest.writeString(avatarFrame);
    }
}
