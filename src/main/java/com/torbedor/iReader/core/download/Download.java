/*
 * Downloads one URL into a temporary file, resuming from the file's current length with an HTTP
 * Range header, then renames it to its final path and notifies the registered DownloadListener
 * objects. One of the init overloads must run before start, because start, reStart and the event
 * handler all dereference mDownloadInfo. initHttp builds a fresh HttpChannel whose event callback
 * updates the shared DOWNLOAD_INFO and drives onRecv, onFinish and onError. When CDN switching is
 * enabled, a failed checkFile or a channel exception makes the download continue from a substitute
 * URL, and the switches are recorded and uploaded through SwitchCdnLog. Subclasses change
 * behaviour through checkFile, getHeaders, onFileTotalSize and the on* hooks.
 */
package com.torbedor.iReader.core.download;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.DnsUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpConstants;
import com.torbedor.net.HttpEventListener;
import com.torbedor.net.HttpExceptionListener;
import com.torbedor.net.ProgressInfo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

import app.dns.DnsManager;
import neterror.NetworkErrorUploader;

/**
 * 下载的基类， 通用
 *
 */
public class Download implements Serializable {
    
    /**
     * Values stored in mDownloadInfo.downloadStatus; this class itself writes only RUN, PAUSE,
     * WAIT, STOP and FINISH.
     */
    public static final int STATUS_ERROR = -1;
    public static final int STATUS_STOP = 0;
    public static final int STATUS_RUN = 1;
    public static final int STATUS_PAUSE = 2;
    public static final int STATUS_WAIT = 3;
    public static final int STATUS_FINISH = 4;
    public static final int STATUS_PROCESS = 5;
    public static final int STATUS_INSTALLED = 6;
    public static final int STATUS_UPDATE = 7;
    public static final int STATUS_LOADING_FEE = 8;
    public static final int STATUS_START = -2;

    private static final long serialVersionUID = -118624299459668687L;

    /**
     * Serves two purposes: it is the HttpChannel's own retry limit when CDN switching is off, and
     * it caps how many CDN switches are attempted.
     */
    public static final int MAX_RETRY_COUNT = 3;
    /**
     * Set by cancel and cancelDownload, and checked before any CDN switch or error report so a
     * cancelled download neither switches nor reports errors; volatile so the write is seen by the
     * threads that run the HTTP callbacks.
     */
    private volatile boolean mIsCanceled;

    private int mRetryCount;
    /**
     * Number of CDN switches made since the last start; start resets it, switchCdn increments it,
     * and it is passed to getFixedCdnUrl to pick the next substitute.
     */
    private volatile int mCdnRetryCount;
    /**
     * 下载的信息类
     */
    public DOWNLOAD_INFO mDownloadInfo;

    protected String mErrorMsg;
    /**
     * Maps each substitute URL to the URL it replaced, so switchCdn can log which URL was
     * abandoned.
     */
    private HashMap<String, String> mSwithRecord;
    /**
     * Null until the first CDN switch of a run; later switches append to it, and it is uploaded
     * once with fixedFlag 1 on success or 0 on failure.
     */
    private SwitchCdnLog mSwitchCndLog;
    /**
     * Applied to every new HttpChannel; 0 unless setRecvBufSize is called.
     */
    private int mRecvBufSize;

    protected HashMap<String, Object> paramsMap;

    /**
     * 总文件大小
     */
    protected int mFileSize;

    /**
     * 是否是同步书籍过程中的下载
     */
    public boolean mIsDownloadSyncBook;

    private String mFileType;
    private boolean mIsEnableSwithCdn;
    private Handler mHandler;

    protected HttpChannel mHttpChannel;
    protected List<DownloadListener> mDownloadListenerList;

    public String mCloudTmpPath;

    /**
     * The Handler is bound to the main looper, so CDN switches scheduled by CdnExceptionListener
     * run on the main thread.
     */
    public Download() {
        paramsMap = new HashMap<String, Object>();
        mRecvBufSize = 0;
        mSwithRecord = new HashMap<String, String>();
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * 实现接口 {@link DownloadListener} 可以接受下载状态回调 主要是监听 RECV , FINISH
     *
     * @param listener 侦听器设置
     */
    public void addDownloadListener(DownloadListener listener) {
        // The list is created on first use; CopyOnWriteArrayList lets the notify loops iterate
        // while listeners are added or removed, and the contains check keeps each listener
        // registered once.
        if (mDownloadListenerList == null)
            mDownloadListenerList = new CopyOnWriteArrayList<DownloadListener>();
        if (!mDownloadListenerList.contains(listener))
            mDownloadListenerList.add(listener);
    }

    /**
     * 移除 DownloadListener
     *
     * @param listener 侦听器
     */
    public void removeDownloadListener(DownloadListener listener) {
        if (mDownloadListenerList != null && mDownloadListenerList.contains(listener))
            mDownloadListenerList.remove(listener);
    }

    /**
     * Merges the given entries into the existing map instead of replacing it; a key already
     * present takes the new value, and a null argument throws NullPointerException at keySet.
     */
    public void setParamsMap(HashMap<String, Object> paramsMap) {
        Set<String> set = paramsMap.keySet();
        Iterator<String> mIterator = set.iterator();
        while (mIterator.hasNext()) {
            String key = mIterator.next();
            Object object = paramsMap.get(key);
            this.paramsMap.put(key, object);
        }

    }

    /**
     * Returns null both when the key is absent and when it was stored with a null value.
     */
    public Object getParamByKey(String key) {
        if (paramsMap == null) {
            return null;
        } else {
            Object obj = paramsMap.get(key);
            return obj;
        }
    }

    /**
     * 初始化方法
     *
     * @param di 下载信息体
     */
    public void init(DOWNLOAD_INFO di) {
        // Reuses the caller's info object as is; unlike the five-argument init it does not update
        // mFileSize.
        mRetryCount = 0;
        mDownloadInfo = di;
    }

    /**
     * 初始化下载的基础信息
     *
     * @param url         需要下载的地址 , 全路径名
     * @param filePath    文件的缓存路径
     * @param fileSize    文件的大小
     * @param isTimpParam 是否需要用 tmp 临时文件
     */
    public void init(String url, String filePath, int fileSize, boolean isTimpParam) {
        // Range resume is assumed supported by this overload.
        init(url, filePath, fileSize, isTimpParam, true);
    }

    /**
     * 修改下载状态
     *
     * @param status 下载状态
     */
    public void setDownloadStatus(int status) {
        if (mDownloadInfo != null) {
            mDownloadInfo.downloadStatus = status;
        }
    }

    /**
     * 初始化下载的基础信息
     *
     * @param url         需要下载的地址 , 全路径名
     * @param filePath    文件的缓存路径
     * @param fileSize    文件的大小
     * @param isTimpParam 是否需要用 tmp 临时文件
     * @param isRange     是否支持 分段下载
     */
    public void init(String url, String filePath, int fileSize, boolean isTimpParam, boolean isRange) {
        mFileSize = fileSize;
        mRetryCount = 0;
        mDownloadInfo = new DOWNLOAD_INFO(filePath, url, fileSize, isRange, isTimpParam);
    }

    /**
     * 初始化 HTTP
     *
     * @param needCheckFile 是否做文件CRC校验
     */
    private void initHttp(final boolean needCheckFile) {
        // Without Range support the partial temp file is deleted, so the size read afterwards is 0
        // and the request header becomes "bytes=0-", a full download.
        if (mDownloadInfo != null) {
            if (!mDownloadInfo.isRange)
                FILE.delete(mDownloadInfo.mTmpFilePath);
        }

        // Any previous channel is cancelled and dropped before a new one replaces it.
        if (mHttpChannel != null) {
            mHttpChannel.cancel();
            mHttpChannel = null;
        }
        mErrorMsg = "";
        mHttpChannel = new HttpChannel();
        mHttpChannel.setRecvBufSize(mRecvBufSize);
        // With CDN switching on, the channel makes no retries of its own and recovery is left to
        // CdnExceptionListener; otherwise it retries up to 3 times.
        mHttpChannel.setMaxRetryCount(mIsEnableSwithCdn ? 0 : MAX_RETRY_COUNT);
        if (getHeaders() != null)
            mHttpChannel.setRequestProperty(getHeaders());
        mHttpChannel.setOnHttpEventListener(new HttpEventListener() {

            @Override
            public void onHttpEvent(BaseHttpRequest httpClient, int event, Object obj) {
                ProgressInfo data;

                switch (event) {
                    // Completion path: the temp file must exist, it may be verified with checkFile
                    // (switching CDN if that fails), the switch log is uploaded, the file is
                    // renamed to its final name and only then is onFinish called.
                    case HttpConstants.EVENT_ON_FINISH_FILE: // 文件下载完成
                        if (!FILE.isExist(mDownloadInfo.mTmpFilePath)) {
                            mErrorMsg = "EVENT_ON_FINISH_FILE,isExist=false,mTmpFilePath=" + mDownloadInfo.mTmpFilePath;
                            onError();
                            break;
                        }
                        boolean isOk = true;
                        // start and reStart pass needCheckFile true and switchCdn passes false, so
                        // a file fetched after a CDN switch is not checked again.
                        if (needCheckFile && mIsEnableSwithCdn) {
                            // mCdnUrl is fixed once per run: the channel's CDN URL if it reports
                            // one, otherwise the download URL.
                            if (TextUtils.isEmpty(mCdnUrl))
                                mCdnUrl = TextUtils.isEmpty(httpClient.getCdnUrl()) ?
                                        mDownloadInfo.mDownloadURL :
                                        httpClient.getCdnUrl();
                            String url = mCdnUrl;
                            isOk = checkFile(mDownloadInfo.mTmpFilePath);
                            if (isOk == false) {
                                // The temp file is deleted before switching, so the substitute
                                // request resumes from "bytes=0-" rather than appending to bad
                                // data; at most 3 switches happen on this path because the count
                                // must be below MAX_RETRY_COUNT.
                                final String fixedUrl = DnsManager.getInstance().getFixedCdnUrl(url, getFileType(), mCdnRetryCount);
                                if (!StringUtil.isEmpty(fixedUrl) && mCdnRetryCount < MAX_RETRY_COUNT && !mIsCanceled) {
                                    FILE.delete(mDownloadInfo.mTmpFilePath);
                                    mSwithRecord.put(fixedUrl, mCdnUrl);
                                    switchCdn(fixedUrl, "com.torbedor.CRCError");
                                    break;
                                } else {
                                    // No usable substitute remains, so the failure is logged with
                                    // fixedFlag 0, the bad file is removed and the error is
                                    // reported.
                                    if (mSwitchCndLog != null) {
                                        mSwitchCndLog.fixedFlag = 0;
                                        mSwitchCndLog.uploadLog();
                                    }
                                    FILE.delete(mDownloadInfo.mTmpFilePath);
                                    mErrorMsg = "EVENT_ON_FINISH_FILE,checkFile=false,mTmpFilePath=" + mDownloadInfo.mTmpFilePath;
                                    onError();
                                    break;
                                }
                            }
                        }
                        // The log exists only if a switch happened; on success backupExceptions is
                        // cleared before upload, so the uploaded backup_exceptions is empty.
                        if (mSwitchCndLog != null) {
                            if (isOk) {
                                mSwitchCndLog.fixedFlag = 1;
                                mSwitchCndLog.backupExceptions = null;
                                mSwitchCndLog.uploadLog();
                            }
                        }

                        // When the two paths are equal the file already sits at its final name; a
                        // failed rename deletes the temp file and reports an error instead of
                        // finishing.
                        if (!mDownloadInfo.mTmpFilePath.equals(mDownloadInfo.filePathName)) {
                            boolean rename = FILE.rename(mDownloadInfo.mTmpFilePath, mDownloadInfo.filePathName);
                            if (!rename) {
                                FILE.deleteFileSafe(mDownloadInfo.mTmpFilePath);
                                mErrorMsg = "EVENT_ON_FINISH_FILE,rename=false,filePathName=" + mDownloadInfo.filePathName;
                                onError();
                                break;
                            }
                        }
                        onFinish();
                        break;
                    case HttpConstants.EVENT_ON_RECV: // 接收到数据
                        data = (ProgressInfo) obj;
                        // The total size is set only while it is 0: response length plus bytes
                        // already on disk, e.g. 600 remaining + 400 resumed = 1000;
                        // onFileTotalSize then fires once.
                        if (mDownloadInfo.fileTotalSize == 0) {
                            mDownloadInfo.fileTotalSize = data.contentLength + mDownloadInfo.fileCurrSize;
                            onFileTotalSize();
                        }
                        // downloadSize adds the bytes received by this response to fileCurrSize.
                        mDownloadInfo.downloadSize = mDownloadInfo.fileCurrSize + data.recvLength;
                        break;
                    case HttpConstants.EVENT_ON_FILE_WRITE: // 文件下载进度
                        // Progress comes from the real size of the temp file on disk, not from a
                        // counter, and listeners are told through onRecv after each write.
                        mDownloadInfo.fileCurrSize = (int) FILE.getSize(mDownloadInfo.mTmpFilePath);
                        mDownloadInfo.mPercentage = DOWNLOAD_INFO.createProgress(mDownloadInfo.fileTotalSize, mDownloadInfo.fileCurrSize);
                        onRecv();
                        break;
                    case HttpConstants.EVENT_ON_ERROR: // 下载出错
                        // Errors that arrive after cancellation are dropped, so listeners get no
                        // onError after onCancel.
                        if (!mIsCanceled) {
                            mErrorMsg = "EVENT_ON_ERROR=" + (obj == null ? "" : obj.toString());
                            onError();
                        }
                        break;
                }
            }
        });
    }
    
    /**
     * 开始下载
     */
    public void start() {
        // Resets all per-run CDN state before building the channel; mDownloadInfo must already be
        // set by an init call.
        mDownloadInfo.mDownloadURL = URL.appendURLParam(mDownloadInfo.mDownloadURL);
        mIsCanceled = false;
        mCdnRetryCount = 0;
        mSwitchCndLog = null;
        mCdnUrl = null;

        initHttp(true);
        mDownloadInfo.downloadStatus = STATUS_RUN;
        // The resume offset is the temp file's length, e.g. 2048 bytes on disk gives "Range:
        // bytes=2048-".
        mDownloadInfo.fileCurrSize = (int) FILE.getSize(mDownloadInfo.mTmpFilePath);
        String range = "bytes=" + mDownloadInfo.fileCurrSize + "-";
        if (mHttpChannel == null) {
            mErrorMsg = "mHttpChannel == null";
            onError();
            return;
        }
        
        mHttpChannel.setRequestProperty("Range", range);
        mHttpChannel.getUrlFileContinue(mDownloadInfo.mDownloadURL, mDownloadInfo.mTmpFilePath);
        // The CDN exception listener is attached only when switching is enabled.
        if (mIsEnableSwithCdn)
            mHttpChannel.setOnHttpExceptionListener(new CdnExceptionListener());
    }

    private String mCdnUrl;

    /**
     * Restarts the download against a substitute URL, resuming from the temp file's length, and
     * records the switch: the first switch creates the log with the abandoned URL and its host,
     * and later switches append their exception and host.
     */
    private void switchCdn(String url, String throwable) {
        if (!mIsCanceled) {
            // false skips checkFile on the next completion, so a substitute download is not
            // verified again.
            initHttp(false);
            mHttpChannel.setOnHttpExceptionListener(new CdnExceptionListener());
            mDownloadInfo.downloadStatus = STATUS_RUN;
            mDownloadInfo.fileCurrSize = (int) FILE.getSize(mDownloadInfo.mTmpFilePath);
            String range = "bytes=" + mDownloadInfo.fileCurrSize + "-";
            mHttpChannel.setRequestProperty("Range", range);
            mHttpChannel.getUrlFileContinue(url, mDownloadInfo.mTmpFilePath);

            if (mSwitchCndLog == null) {
                mSwitchCndLog = new SwitchCdnLog();
                // The abandoned URL is looked up from mSwithRecord, which the caller fills before
                // calling switchCdn.
                mSwitchCndLog.switchUrl = mSwithRecord.get(url);
                mSwitchCndLog.switchException = throwable;
                mSwitchCndLog.switchDomain = DnsManager.getInstance().getHost(mSwitchCndLog.switchUrl);
                mSwitchCndLog.dnsServer = DnsUtil.getRadomDNSServer();
                mSwitchCndLog.backupDomains = DnsManager.getInstance().getHost(url);
            } else {
                if (mSwitchCndLog.backupExceptions == null)
                    mSwitchCndLog.backupExceptions = new StringBuilder(throwable);
                else
                    mSwitchCndLog.backupExceptions.append("," + throwable);

                mSwitchCndLog.backupDomains += "," + DnsManager.getInstance().getHost(url);
            }
            // The count rises only when a switch actually runs, that is, when the download was not
            // cancelled.
            mCdnRetryCount++;
        }
    }

    /**
     * 重新初始化HTTP，并从本地已下载的文件长度开始断点下载
     */
    public void reStart() {
        // Resumes like start but keeps the current URL and CDN state, appends no URL parameters
        // and attaches no CDN exception listener.
        initHttp(true);
        mDownloadInfo.downloadStatus = STATUS_RUN;
        mDownloadInfo.fileCurrSize = (int) FILE.getSize(mDownloadInfo.mTmpFilePath);
        String range = "bytes=" + mDownloadInfo.fileCurrSize + "-";
        mHttpChannel.setRequestProperty("Range", range);
        mHttpChannel.getUrlFileContinue(mDownloadInfo.mDownloadURL, mDownloadInfo.mTmpFilePath);
    }

    /**
     * 设置下载的URL
     */
    public void setURL(String url) {
        mDownloadInfo.mDownloadURL = url;
    }

    /**
     * 暂停
     */
    public void pause() {
        // Cancels the channel but leaves the temp file in place, so a later start or reStart
        // resumes from its length.
        mDownloadInfo.downloadStatus = STATUS_PAUSE;
        mRetryCount = 0;
        if (mHttpChannel != null)
            mHttpChannel.cancel();

        if (mDownloadListenerList != null) {
            Iterator<DownloadListener> iterator = mDownloadListenerList.iterator();
            while (iterator.hasNext()) {
                DownloadListener listener = iterator.next();
                listener.onPause();
            }
        }
    }

    /**
     * 等待
     */
    public void waiting() {
        // Same as pause but tells no listeners.
        mDownloadInfo.downloadStatus = STATUS_WAIT;
        mRetryCount = 0;
        if (mHttpChannel != null)
            mHttpChannel.cancel();
    }

    /**
     * 取消
     */
    public void cancel() {
        // The flag is set first so that late events from the cancelled channel cause no error
        // reports or CDN switches; exceptions from cancelling or deleting the file are ignored.
        mIsCanceled = true;
        if (mDownloadInfo != null) {
            mDownloadInfo.downloadStatus = STATUS_STOP;
        }
        if (mHttpChannel != null)
            try {
                mHttpChannel.cancel();
                mHttpChannel.deleteFile();
            } catch (Exception e) {
            }
        if (mDownloadListenerList != null)
            for (DownloadListener listener : mDownloadListenerList) {
                listener.onCancel();
            }
    }

    /**
     * Stops the transfer and deletes the file like cancel, but leaves the status unchanged and
     * notifies no listeners.
     */
    public void cancelDownload() {
        mIsCanceled = true;
        if (mHttpChannel != null) {
            mHttpChannel.cancel();
            mHttpChannel.deleteFile();
        }
    }

    public void save() {

    }

    /**
     * 文件获取成功大小回调
     */
    protected void onFileTotalSize() {

    }

    /**
     * 下载错误 回调
     */
    protected void onError() {
        // A failed download is marked PAUSE, not ERROR, so it appears paused and can be resumed;
        // each listener receives mErrorMsg.
        mDownloadInfo.downloadStatus = STATUS_PAUSE;
        if (mDownloadListenerList != null) {
            Iterator<DownloadListener> iterator = mDownloadListenerList.iterator();
            while (iterator.hasNext()) {
                DownloadListener listener = iterator.next();
                listener.onError(mErrorMsg);
            }
        }
    }

    /**
     * 接收到每一帧的数据
     **/
    protected void onRecv() {
        if (mDownloadListenerList != null) {
            Iterator<DownloadListener> iterator = mDownloadListenerList.iterator();
            while (iterator.hasNext()) {
                DownloadListener downloadListener = iterator.next();
                downloadListener.onRecv(mDownloadInfo);
            }
        }
    }

    /**
     * 所有文件下载完
     */
    public void finish() {}

    /**
     * 下载完成回调
     **/
    protected void onFinish() {
        // Runs only after the temp file has been checked and renamed to its final name.
        mDownloadInfo.downloadStatus = STATUS_FINISH;
        if (mDownloadListenerList != null) {
            Iterator<DownloadListener> iterator = mDownloadListenerList.iterator();
            while (iterator.hasNext()) {
                DownloadListener downloadListener = iterator.next();
                downloadListener.onFinish();
            }
        }
    }

    /**
     * Must be set before start, because initHttp reads it when it configures the channel's
     * retries.
     */
    public void enableSwitchCdn(boolean enable) {
        this.mIsEnableSwithCdn = enable;
    }

    /**
     * Never returns null, so getFixedCdnUrl always receives a string.
     */
    public String getFileType() {
        return mFileType == null ? "" : mFileType;
    }

    public void setFileType(String type) {
        this.mFileType = type;
    }

    /**
     * Accepts every file by default; when a subclass returns false with CDN switching on, the temp
     * file is deleted and the download moves to another CDN.
     */
    protected boolean checkFile(String filePath) {
        return true;
    }

    public void setRecvBufSize(int bufSize) {
        mRecvBufSize = bufSize;
    }

    /**
     * On a channel exception it computes the next substitute URL and posts switchCdn to the main
     * thread, returning true; once no more switches are allowed it uploads the failure log and
     * returns false.
     */
    private class CdnExceptionListener implements HttpExceptionListener {

        @Override
        public boolean onHttpException(BaseHttpRequest httpClient, final Throwable e) {
            if (!mIsCanceled) {
                if (TextUtils.isEmpty(mCdnUrl))
                    mCdnUrl = httpClient.getCdnUrl();

                String url = mCdnUrl;
                final String fixedUrl = DnsManager.getInstance().getFixedCdnUrl(url, getFileType(), mCdnRetryCount);
                // The mapping is stored even when no switch follows.
                mSwithRecord.put(fixedUrl, mCdnUrl);
                // Switches are scheduled while the count is 0 through 3.
                if (mCdnRetryCount <= MAX_RETRY_COUNT && !mIsCanceled) {

                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            switchCdn(fixedUrl, (e != null ? e.toString() : " "));
                        }
                    });
                    return true;
                } else {
                    if (mSwitchCndLog != null) {
                        mSwitchCndLog.fixedFlag = 0;
                        mSwitchCndLog.uploadLog();
                    }
                }
            }
            return false;
        }
    }

    /**
     * Fields collected across CDN switches and sent as one JSON report.
     */
    private static class SwitchCdnLog {
        String switchUrl;
        String switchException;
        String switchDomain;
        String backupDomains;
        StringBuilder backupExceptions;
        String dnsServer;
        int fixedFlag;

        /**
         * Upload failures are printed and dropped, so logging never interrupts the download.
         */
        public void uploadLog() {
            JSONObject json = new JSONObject();
            try {
                json.put("url", switchUrl);
                json.put("exception", switchException);
                json.put("domain", switchDomain);
                json.put("backup_domains", backupDomains);
                json.put("backup_exceptions", backupExceptions == null ? "" : backupExceptions.toString());
                json.put("fixed", fixedFlag);
                NetworkErrorUploader.getInstance().upload(json, "ireader.client.channel_change");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Null by default; a subclass returns headers that initHttp applies to each new channel.
     */
    public Map<String, String> getHeaders() {
        return null;
    }
    
    /**
     * DownloadListener 提供一个简单的 监听
     */
    public interface DownloadListener {

        /**
         * Receives the live shared DOWNLOAD_INFO after each file write, not a copy.
         */
        void onRecv(DOWNLOAD_INFO downloadInfo);

        void onFinish();

        void onError(String msg);

        void onPause();

        void onCancel();
    }
}
