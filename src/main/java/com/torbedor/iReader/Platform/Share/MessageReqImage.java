package com.torbedor.iReader.Platform.Share;

import android.graphics.Bitmap;

import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.StringUtil;

/**
 * A share with an image: a local file path or a web address in mImageURL.
 */
public class MessageReqImage extends MessageReq {

    public String mImageURL;
    public String mLinkURL;

    public MessageReqImage() {
    }

    public MessageReqImage(String title, String content, String summary, String pos, String type, String speaker) {
        super(title, content, summary, pos, type, speaker);
    }

    public boolean hasImage() {
        return !StringUtil.isEmptyNull(mImageURL);
    }

    public boolean isNet() {
        return hasImage() && mImageURL.toLowerCase().startsWith("http");
    }

    public boolean isLocal() {
        return hasImage() && !isNet() && FILE.isExist(mImageURL);
    }

    /** The image as a bitmap: the cached download of a web image, or the local file. */
    public Bitmap getImage() {
        if (!hasImage()) {
            return null;
        }
        return VolleyLoader.getInstance().get(mImageURL, 0, 0);
    }
}
