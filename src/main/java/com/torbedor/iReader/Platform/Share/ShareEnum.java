package com.torbedor.iReader.Platform.Share;

/**
 * Where a share goes. NOTE is no platform: it opens the note card, which then shares as an image.
 */
public enum ShareEnum {
    WEIXIN("weixin"),
    WEIXIN_FRIEND("weixin_friend"),
    QQ("qq"),
    QQ_ZONE("qq_zone"),
    WEIBO("sina"),
    SMS("sms"),
    OTHER("other"),
    NOTE("note");

    /** The name the share grid and the server use for the platform. */
    public final String mType;

    ShareEnum(String type) {
        mType = type;
    }

    public static ShareEnum fromType(String type) {
        for (ShareEnum e : values()) {
            if (e.mType.equals(type)) {
                return e;
            }
        }
        return null;
    }
}
