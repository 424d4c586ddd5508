/*
 * Downloads one comic page to a ".tmp" file. The file is kept only if its size matches the
 * response's Content-Length, then renamed into place. The result is reported to a shared
 * PageLocker that another thread can wait on. The class also reads the stored bytes back and
 * sniffs a WebP header. It orders pages so those accepted by CartoonUtil.isSendMessage come first,
 * then newest load time first.
 */
package com.torbedor.iReader.cartoon.download;

import android.text.TextUtils;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cartoon.CartoonPaintHead;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpConstants;
import com.torbedor.net.HttpEventListener;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CartoonPageDownload implements Comparable<CartoonPageDownload> {

    /**
     * Written by the response-head callback and read when the file finishes on the same channel.
     */
    private int contentLength;
    public int mPaintId;
    public int mPageId;
    public CartoonPaintHead.CartoonPage mCartoonPage;

    public String mCartoonId;
    public String mPageType;
    public int mPageSize;
    public int mFeeType;
    /**
     * Set at construction and by setLoadDate; compareTo uses it as the tiebreak between pages with
     * equal send flags.
     */
    public long mLoadDate;
    public String mDownloadURL;

    private static final int DEFAULT_STATUS = 0;
    /**
     * setResult synchronizes on this object, so it must be set before start.
     */
    private PageLocker pageLocker;
    private final Object lock = new Object();

    /**
     * The waiting side reads both flags after notify. prepare clears them before a new download;
     * readyedOk marks success without downloading.
     */
    public static class PageLocker {
        public boolean mExcutesReady;
        public boolean mDownloadSuccess;

        public void readyedOk() {
            mExcutesReady = true;
            mDownloadSuccess = true;
        }

        public void prepare() {
            mExcutesReady = false;
            mDownloadSuccess = false;
        }
    }

    public CartoonPageDownload(String downloadURL, String cartoonId, int paintId, int pageId, int pageSize, int feeType, String pageType) {
        mCartoonId = cartoonId;
        mPaintId = paintId;
        mPageId = pageId;
        mPageSize = pageSize;
        mFeeType = feeType;
        mDownloadURL = downloadURL;
        mPageType = pageType;
        setLoadDate();
    }

    public void setPageLocker(PageLocker pageLocker) {
        this.pageLocker = pageLocker;
    }

    public void setLoadDate() {
        mLoadDate = System.currentTimeMillis();
    }

    public void changeFeeType(int downloadStatus) {
        mFeeType = downloadStatus;
    }

    /**
     * The result arrives through the channel's listener. An empty URL reports failure at once on
     * the calling thread.
     */
    public void start() {
        final String filePathTmp = getPath() + ".tmp";
        if (TextUtils.isEmpty(mDownloadURL)) {
            setResult(false);
        } else {
            final HttpChannel channel = new HttpChannel();
            channel.setOnHttpEventListener(new HttpEventListener() {

                @Override
                public void onHttpEvent(BaseHttpRequest httpClient, int eventType, Object msg) {
                    switch (eventType) {
                        case HttpConstants.EVENT_ON_ERROR:
                            setResult(false);
                            break;
                        case HttpConstants.EVENT_ON_FINISH_FILE:
                            // contentLength comes from EVENT_ON_RESP_HEAD and keeps its last
                            // value, which starts at 0. A tmp file of a different size is deleted
                            // and reported as a failure, so a truncated page never reaches the
                            // destination path.
                            if (contentLength != FILE.getSize(filePathTmp)) {
                                FILE.delete(filePathTmp);
                                setResult(false);
                            } else {
                                if (FILE.isExist(filePathTmp)) {
                                    // getFileDstPath uses the chapter page index instead of the
                                    // page id when the chapter is a line chapter.
                                    FILE.rename(filePathTmp, getFileDstPath());
                                }
                                setResult(true);
                            }
                            break;
                        case HttpConstants.EVENT_ON_RESP_HEAD:
                            contentLength = channel.getContentLength();
                            break;
                        default:
                            break;
                    }
                }
            });
            channel.getUrlFile(mDownloadURL, filePathTmp);
        }
    }

    /**
     * Reads only the first 4 KB from getPath, not getFileDstPath. It needs more than 12 bytes,
     * with "RIFF" at 0–3 and "WEBP" at 8–11; a read error leaves the result false.
     */
    public boolean bitmapSufixWebp() {
        boolean isWebp = false;
        InputStream in = null;
        ByteArrayOutputStream bo = null;
        byte[] bytes = null;
        try {
            in = new FileInputStream(getPath());
            byte[] buffer = new byte[1024 * 4];
            bo = new ByteArrayOutputStream();
            // only the first block is needed to check the RIFF/WEBP header
            int n = in.read(buffer, 0, buffer.length);
            if (n > 0) {
                bo.write(buffer, 0, n);
                bytes = bo.toByteArray();
            }
        } catch (IOException e) {
        } finally {
            FILE.close(bo);
            FILE.close(in);
        }
        if (bytes != null && bytes.length > 12) {
            if ((bytes[0] == 'R') && (bytes[1] == 'I') && (bytes[2] == 'F') && (bytes[3] == 'F') && (bytes[8] == 'W') && (bytes[9] == 'E') && (bytes[10] == 'B') && (bytes[11] == 'P')) {
                isWebp = true;
            }
        }
        return isWebp;
    }

    /**
     * Reads the whole destination file; any Throwable, including a missing file, yields null.
     */
    public byte[] getFromDiskCache() {
        byte[] res = null;
        InputStream in = null;
        ByteArrayOutputStream bo = null;
        try {
            in = new FileInputStream(getFileDstPath());
            byte[] buffer = new byte[1024 * 4];
            int n = 0;
            bo = new ByteArrayOutputStream();
            while ((n = in.read(buffer, 0, buffer.length)) != -1) {
                bo.write(buffer, 0, n);
            }
            res = bo.toByteArray();
        } catch (Throwable e) {
        } finally {
            FILE.close(bo);
            FILE.close(in);
        }
        return res;
    }

    /**
     * Sets both flags and wakes one thread waiting on the locker.
     */
    private void setResult(boolean result) {
        synchronized (pageLocker) {
            pageLocker.mExcutesReady = true;
            pageLocker.mDownloadSuccess = result;
            pageLocker.notify();
        }
    }

    /**
     * A page whose fee type sends a message sorts before one that does not, returning -1. Between
     * equal flags, a page loaded at 2000 against one at 1000 returns -1, so the newer page comes
     * first.
     */
    @Override
    public int compareTo(CartoonPageDownload another) {
        int rx = 0;
        boolean thisSend = CartoonUtil.isSendMessage(mFeeType);
        boolean anotherSend = CartoonUtil.isSendMessage(another.mFeeType);
        if (thisSend != anotherSend) {
            rx = anotherSend ? 1 : -1;
        } else {
            if (another.mLoadDate > mLoadDate) {
                rx = 1;
            } else if (another.mLoadDate < mLoadDate) {
                rx = -1;
            }
        }
        return rx;
    }

    public String getFileDstPath() {
        return mCartoonPage.mChapter.isCartoonLine() ? getPathFrist() : getPath();
    }

    public String getPath() {
        return PATH.getPaintPagePath(mCartoonId, String.valueOf(mPaintId), String.valueOf(mPageId));
    }

    public String getPathFrist() {
        return PATH.getPaintPagePath(mCartoonId, String.valueOf(mPaintId), String.valueOf(mCartoonPage.mChapterPageIndex));
    }

}
