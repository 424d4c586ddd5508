/*
 * Holds one entry of the upload-icon picker, either an album (mImageType SHOW_ALUME_STYLE) or a
 * single photo (SHOW_PHOTO_STYLE), and moves it between components as a Parcelable. The grid cell
 * size comes from the device width and that type. Equality and hashing use mAlbumId alone. getUri
 * re-parses mCoverUrl and stores the result in uri, which is the value writeToParcel later
 * carries.
 */
package com.torbedor.iReader.uploadicon;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.torbedor.iReader.app.DeviceInfor;

/**
 * 单个相册信息
 */
public class Album implements Parcelable {
    /**
     * Parcel carries only mId, mAlbumName, mNamePic, mCoverUrl, mNum, mImageType, mAlbumId, the photo
     * size, mMimeType, hasThum, uri and uri_Thum; other fields read back at their defaults.
     */
    public static final String Object = "Album";
    public static final int SHOW_ALUME_STYLE = 0; // 相册
    public static final int SHOW_PHOTO_STYLE = 1; // 相片
    /**
     * Shown by AlbumAdapter as the count in front of the "sheet" suffix; a new entry starts at 1.
     */
    public int mNum = 1;
    public String mId;
    public int mOrientation = 0; // 图片方向
    /**
     * mPosition is written by AlbumAdapter when a cell is bound and read by DisplayState on click.
     * It is not parcelled, so it is 0 after unparcelling.
     */
    public int mAlbumId, mImageType = 0, mPosition = 0;
    public String mAlbumName, mNamePic, mCoverUrl;
    public boolean hasThum;
    public int mPhotoWidth, mPhotoHeight;
    public String mMimeType;
    private int mWidth, mHeight;
    /**
     * uri stays null until getUri is called or a parcel supplies it, so parcelling earlier writes
     * null.
     */
    private Uri uri, uri_Thum;

    public Album() {
    }

    public Album(String coverUrl, String mimeType, String mNamePic) {
        this.mCoverUrl = coverUrl;
        this.mMimeType = mimeType;
        this.mNamePic = mNamePic;
    }

    public Album(String id, String coverUrl, String mAlbumName, String mNamePic, int mImageType) {
        this.mId = id;
        this.mCoverUrl = coverUrl;
        this.mAlbumName = mAlbumName;
        this.mNamePic = mNamePic;
        this.mImageType = mImageType;
    }

    public Album(String id, String coverUrl, String mAlbumName, String mNamePic, int mImageType, int w, int h,
            String mime) {
        this.mId = id;
        this.mCoverUrl = coverUrl;
        this.mAlbumName = mAlbumName;
        this.mNamePic = mNamePic;
        this.mImageType = mImageType;
        this.mPhotoWidth = w;
        this.mPhotoHeight = h;
        this.mMimeType = mime;
    }

    public Album(String id, int mAlumnId, String mName, String mCover, int mImgType) {
        this.mId = id;
        this.mAlbumId = mAlumnId;
        this.mAlbumName = mName;
        this.mCoverUrl = mCover;
        this.mImageType = mImgType;
    }

    /**
     * Parses on every call, so changes to mCoverUrl are picked up, and the cached uri field is
     * overwritten each time.
     */
    public Uri getUri() {
        uri = Uri.parse(mCoverUrl);
        return uri;
    }

    public Uri getUriThum() {
        return uri_Thum;
    }

    public void setUriThum(Uri uri) {
        this.uri_Thum = uri;
    }

    public boolean isPhoto() {
        return this.mImageType == SHOW_PHOTO_STYLE;
    }

    /**
     * For a 1080 px display, an album is 1080/3 = 360 px wide and a photo is 1080*6/26 = 249 px
     * wide (integer division).
     */
    public int getmWidth() {
        return this.mImageType == SHOW_ALUME_STYLE ? DeviceInfor.DisplayWidth() / 3
                : (DeviceInfor.DisplayWidth() * 6 / 26);
    }

    public int getmHeight() {
        // Albums are 4:3 landscape (360 gives 270); photos are square.
        return this.mImageType == SHOW_ALUME_STYLE ? getmWidth() * 3 / 4 : getmWidth();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match createFromParcel field by field; any reorder shifts every
        // later read.
        dest.writeString(mId);
        dest.writeString(mAlbumName);
        dest.writeString(mNamePic);
        dest.writeString(mCoverUrl);
        dest.writeInt(mNum);
        dest.writeInt(mImageType);
        dest.writeInt(mAlbumId);
        dest.writeInt(mPhotoWidth);
        dest.writeInt(mPhotoHeight);
        dest.writeString(mMimeType);
        // writeValue boxes the boolean; createFromParcel casts it back to Boolean and unboxes it.
        dest.writeValue(hasThum);
        dest.writeValue(uri);
        dest.writeValue(uri_Thum);
    }

    @Override
    public int hashCode() {
        // This matches equals: two entries with the same mAlbumId are equal and hash alike
        // whatever their other fields.
        return mAlbumId;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Album) {
            return ((Album) o).mAlbumId == mAlbumId;
        }
        return false;
    }

    public static final Parcelable.Creator<Album> CREATOR = new Parcelable.Creator<Album>() {
        @Override
        public Album[] newArray(int size) {
            return new Album[size];
        }

        @Override
        public Album createFromParcel(Parcel source) {
            // Starts from the no-arg constructor, so fields not in the parcel keep their declared
            // defaults.
            Album album = new Album();
            album.mId = source.readString();
            album.mAlbumName = source.readString();
            album.mNamePic = source.readString();
            album.mCoverUrl = source.readString();
            album.mNum = source.readInt();
            album.mImageType = source.readInt();
            album.mAlbumId = source.readInt();
            album.mPhotoWidth = source.readInt();
            album.mPhotoHeight = source.readInt();
            album.mMimeType = source.readString();
            album.hasThum = (Boolean) source.readValue(getClass().getClassLoader());
            album.uri = (Uri) source.readValue(getClass().getClassLoader());
            album.uri_Thum = (Uri) source.readValue(getClass().getClassLoader());

            return album;
        }
    };
}
