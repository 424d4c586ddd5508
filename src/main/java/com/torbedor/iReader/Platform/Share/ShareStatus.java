package com.torbedor.iReader.Platform.Share;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.StringUtil;

/**
 * Told how a share ended: status 0 done, 1 cancelled, 2 failed (with a message to show), 5 the
 * file is too large to send, 6 the app to share to can't take it (with a message to show).
 */
public class ShareStatus {

    public void onShareStatus(MessageReq req, int status, String msg) {
        if ((status == 2 || status == 6) && !StringUtil.isEmptyNull(msg)) {
            APP.showToast(msg);
        }
    }
}
