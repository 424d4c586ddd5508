/*
 * Callback through which a head download reports finish, error or cancel for its HeadTask.
 */
package com.torbedor.iReader.cartoon.download;

import com.torbedor.iReader.cartoon.CartoonHeadWorker;

interface HeadDownloadListener {
    int EVENT_CARTOON_FINISH = 1;
    int EVENT_CARTOON_ERROR = 2;
    int EVENT_CARTOON_CANCEL = 3;

    void onDownloadHead(int event, CartoonHeadWorker.HeadTask paintHeader);
}
