package com.torbedor.iReader.Platform.Share;

import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.StringUtil;

/**
 * A share of a book: its store id, its page address and cover, and its local file when there is one.
 */
public class MessageReqBook extends MessageReqImage {

    public int mBookId;
    public String mFilePath;

    public boolean hasFile() {
        return !StringUtil.isEmptyNull(mFilePath) && FILE.isExist(mFilePath);
    }
}
