/*
 * Fetches one paint's head file. It can first run a fee step, then downloads to a temporary file
 * that is renamed into place, and reports the outcome to its listener and page locker. startTask()
 * either starts the fee through FeeManager or downloads right away. A fee result comes back
 * through CartoonHeadManager.onFeeStatus into onFeeResult(), which downloads or fails. A head file
 * already on disk counts as finished unless the paint id is in CartoonHeadManager.mDrmBuyChapIds.
 * The listener is called without a null check, so it must be set, as CartoonHeadManager.add does,
 * before starting or cancelling.
 */
package com.torbedor.iReader.cartoon.download;

import android.text.TextUtils;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cartoon.CartoonHeadWorker;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpConstants;
import com.torbedor.net.HttpEventListener;

import java.io.File;

public class HeadDownloadTask {
    /**
     * The download goes to the head path plus this suffix and is renamed to the head path only
     * after it finishes.
     */
    private final static String TEMP_SUFFIX = ".th";
    protected CartoonHeadWorker.HeadTask header;
    private HeadDownloadListener listener;
    private String feeURL;
    private String downloadHeadURL;
    /**
     * Shared with a thread that waits on it; onExcuteLock wakes that thread with the outcome.
     */
    private CartoonPageDownload.PageLocker headLocker;
    private HttpChannel httpChannel;

    public HeadDownloadTask(String feeURL, CartoonHeadWorker.HeadTask header) {
        this.feeURL = feeURL;
        this.header = header;
    }

    public String getPaintHeadPath() {
        return header.mHeadPath;
    }

    public void setDownloadHeadURL(String url) {
        this.downloadHeadURL = url;
    }

    public void setHeadLocker(CartoonPageDownload.PageLocker pageLocker) {
        this.headLocker = pageLocker;
    }

    protected void setListener(HeadDownloadListener listener) {
        this.listener = listener;
    }

    /**
     * Stops the HTTP transfer and deletes the partial temporary file. It then releases the locker
     * as a failure and reports a cancel.
     */
    protected void cancelDownload() {
        if (httpChannel != null) {
            httpChannel.cancel();
        }
        FILE.deleteFileSafe(new File(getPaintHeadPath() + TEMP_SUFFIX));
        onExcuteLock(false);
        listener.onDownloadHead(HeadDownloadListener.EVENT_CARTOON_CANCEL, header);
    }

    protected void startTask() {
        // isHeadMissing already reports finish when the file exists, so returning here ends the
        // task.
        if (!CartoonHeadManager.getInstance().mDrmBuyChapIds.contains(header.mPaintId)
                && !isHeadMissing()) {
            return;
        }

        if (!TextUtils.isEmpty(feeURL)) {
            if (CartoonUtil.isSendMessage(header.mFeeType)) {
                CartoonUtil.showLoading(getPaintHeadPath());
            }

            // A book id that is not numeric leaves 0, which selects save_assets=0.
            int bookId = 0;
            try {
                bookId = Integer.parseInt(header.mBookId);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (bookId != 0 && FeeManager.isAutoOrder(bookId)) {
                feeURL = URL.replaceUrlParam(feeURL, "save_assets", "1");
            } else {
                feeURL = URL.replaceUrlParam(feeURL, "save_assets", "0");
            }

            // The fee outcome is matched back to this task by its head path.
            FeeManager.getInstance().startFee(feeURL, getPaintHeadPath(), header.mFeeType);
        } else {
            downloadHead();
        }

    }

    protected void onFeeResult(boolean status) {
        if (status) {
            downloadHead();
        } else {
            onHeadFailed();
        }
    }

    /**
     * Has a side effect: when the head file exists, it reports the task as finished before
     * returning false.
     */
    private boolean isHeadMissing() {
        boolean isMissing = true;
        if (FILE.isExist(header.mHeadPath)) {
            onHeadDownloaded(header.mHeadPath);
            isMissing = false;
        }
        return isMissing;
    }

    private void onHeadDownloaded(String filePath) {
        onExcuteLock(true);
        listener.onDownloadHead(HeadDownloadListener.EVENT_CARTOON_FINISH, header);
    }

    private void onHeadFailed() {
        onExcuteLock(false);
        listener.onDownloadHead(HeadDownloadListener.EVENT_CARTOON_ERROR, header);
    }

    /**
     * Marks the locker ready, records success, and wakes all threads waiting on it. Does nothing
     * without a locker.
     */
    public void onExcuteLock(boolean status) {
        if (headLocker != null) {
            synchronized (headLocker) {
                headLocker.mExcutesReady = true;
                headLocker.mDownloadSuccess = status;
                headLocker.notifyAll();
            }
        }
    }

    private void downloadHead() {
        if (!CartoonHeadManager.getInstance().mDrmBuyChapIds.contains(header.mPaintId)
                && !isHeadMissing()) {
            return;
        }
        // A missing download URL is reported as a failure rather than attempted.
        if (TextUtils.isEmpty(downloadHeadURL)) onHeadFailed();
        else {
            // The DRM id is removed before the transfer, so a later request for this paint reuses
            // the file on disk.
            CartoonHeadManager.getInstance().mDrmBuyChapIds.remove(header.mPaintId);
            httpChannel = new HttpChannel();
            httpChannel.setOnHttpEventListener(new HttpEventListener() {
                @Override
                public void onHttpEvent(BaseHttpRequest httpClient, int eventType, Object msg) {
                    switch (eventType) {
                        // download finished
                        case HttpConstants.EVENT_ON_FINISH_FILE: {
                            // Success needs both an existing temporary file and a successful
                            // rename. Otherwise the task fails and leaves the old head path
                            // untouched.
                            if (FILE.isExist(getPaintHeadPath() + TEMP_SUFFIX)) {
                                boolean flag = FILE.rename(getPaintHeadPath() + TEMP_SUFFIX, getPaintHeadPath());
                                if (flag) {
                                    onHeadDownloaded(getPaintHeadPath());
                                } else {
                                    onHeadFailed();
                                }
                            } else {
                                onHeadFailed();
                            }
                            break;
                        }
                        case HttpConstants.EVENT_ON_ERROR: {
                            onHeadFailed();
                            break;
                        }
                        default:
                            break;
                    }
                }
            });
            httpChannel.getUrlFile(downloadHeadURL, getPaintHeadPath() + TEMP_SUFFIX);
        }

    }

}
