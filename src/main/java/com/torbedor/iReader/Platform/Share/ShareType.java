package com.torbedor.iReader.Platform.Share;

/**
 * One target of the share picker: its type ("weixin", "qq"...), its label and a remote icon.
 */
public class ShareType {

    public String mType;
    public String mName;
    public String mIconUrl;

    public ShareType(String type, String name) {
        mType = type;
        mName = name;
    }
}
