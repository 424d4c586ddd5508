package com.torbedor.iReader.account;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * The token that another app gets for this account through {@link AccountService}: the open uid,
 * the access token, its lifetime (seconds when fresh from the server, the end time in ms when read
 * from the cache) and the error number of the last request.
 */
public class AuthToken implements Parcelable {

    private String mUid;
    private String mToken;
    private long mExpire;
    private int mErrorNo;

    public AuthToken() {
    }

    protected AuthToken(Parcel in) {
        readFromParcel(in);
    }

    public String getUid() {
        return mUid;
    }

    public void setUid(String uid) {
        mUid = uid;
    }

    public String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        mToken = token;
    }

    public long getExpire() {
        return mExpire;
    }

    public void setExpire(long expire) {
        mExpire = expire;
    }

    public int getErrorNo() {
        return mErrorNo;
    }

    public void setErrorNo(int errorNo) {
        mErrorNo = errorNo;
    }

    /** A token is usable when it names a user and carries a token. */
    public boolean isVaild() {
        return !TextUtils.isEmpty(mUid) && !TextUtils.isEmpty(mToken);
    }

    public void readFromParcel(Parcel in) {
        mUid = in.readString();
        mToken = in.readString();
        mExpire = in.readLong();
        mErrorNo = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mUid);
        dest.writeString(mToken);
        dest.writeLong(mExpire);
        dest.writeInt(mErrorNo);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AuthToken> CREATOR = new Creator<AuthToken>() {
        @Override
        public AuthToken createFromParcel(Parcel in) {
            return new AuthToken(in);
        }

        @Override
        public AuthToken[] newArray(int size) {
            return new AuthToken[size];
        }
    };
}
