package com.torbedor.iReader.Platform.Share;

/**
 * The listener of a page's share that can ask for the moments timeline's special form: the
 * timeline shows only the title, so the summary takes its place there.
 */
public class ShareOption extends ShareStatus {

    private boolean isWxFriendSpecial;

    public void setIsWxFriendSpecial(boolean special) {
        isWxFriendSpecial = special;
    }

    public boolean isWxFriendSpecial() {
        return isWxFriendSpecial;
    }
}
