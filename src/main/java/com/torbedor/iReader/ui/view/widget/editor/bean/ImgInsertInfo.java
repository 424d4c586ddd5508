/*
 * Describes an image to insert: showImgurl, saveImgurl, its width and height, mLocalPath and
 * mCircleId. It offers a check that both url strings are set, and a Parcel read and write that use
 * matching order.
 */
package com.torbedor.iReader.ui.view.widget.editor.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.torbedor.iReader.tools.StringUtil;

public class ImgInsertInfo implements Parcelable {
    public String showImgurl;
    public String saveImgurl;
    public int width;
    public int height;
    public String mLocalPath;
    public String mCircleId;

    /**
     * Returns false if StringUtil.isEmptyNull reports either showImgurl or saveImgurl. Width,
     * height, mLocalPath and mCircleId are not checked, so a 0x0 entry with both strings set still
     * passes.
     */
    public boolean isValid(){
        return !StringUtil.isEmptyNull(showImgurl) && !StringUtil.isEmptyNull(saveImgurl);
    }
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.showImgurl);
        dest.writeString(this.saveImgurl);
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeString(this.mLocalPath);
        dest.writeString(this.mCircleId);
    }

    public ImgInsertInfo() {
    }

    /**
     * Reads in the order writeToParcel wrote: the two url strings, then width and height, then
     * mLocalPath and mCircleId.
     */
    protected ImgInsertInfo(Parcel in) {
        this.showImgurl = in.readString();
        this.saveImgurl = in.readString();
        this.width = in.readInt();
        this.height = in.readInt();
        this.mLocalPath = in.readString();
        this.mCircleId = in.readString();
    }

    public static final Creator<ImgInsertInfo> CREATOR = new Creator<ImgInsertInfo>() {
        @Override
        public ImgInsertInfo createFromParcel(Parcel source) {
            return new ImgInsertInfo(source);
        }

        @Override
        public ImgInsertInfo[] newArray(int size) {
            return new ImgInsertInfo[size];
        }
    };
}
