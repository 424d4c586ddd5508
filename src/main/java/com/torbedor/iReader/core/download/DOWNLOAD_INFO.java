/*
 * Holds one download's state, which is passed in Bundles as Serializable. The static helpers turn
 * byte counts into a clamped 0-to-1 fraction and into a percent text.
 */
package com.torbedor.iReader.core.download;

import java.io.Serializable;
import java.util.Locale;

/**
 * 一个下载任务的状态：地址、目标文件、临时文件、大小与进度。
 * downloadStatus takes the Download.STATUS_* values.
 */
public class DOWNLOAD_INFO implements Serializable {

    /**
     * A fixed serialVersionUID is kept because instances go into a Bundle through putSerializable.
     */
    private static final long serialVersionUID = 2880437521934520436L;

    public static final String TMP_SUFFIX = ".tmp";

    /** 目标文件全路径 */
    public String filePathName;
    /** 下载中的临时文件，完成后改名为 filePathName */
    public String mTmpFilePath;
    public String mDownloadURL;
    public int fileTotalSize;
    /** 临时文件里已有的字节数 */
    public int fileCurrSize;
    /** 已下载的字节数（含本次接收） */
    public int downloadSize;
    /** 0 到 1 */
    public double mPercentage;
    public int downloadStatus;
    /** 是否支持断点续传 */
    public boolean isRange;

    public DOWNLOAD_INFO(String filePath, String url, int fileSize, boolean isRange, boolean isTmp) {
        this.filePathName = filePath;
        this.mDownloadURL = url;
        this.fileTotalSize = fileSize;
        this.isRange = isRange;
        // With isTmp, data goes to the path plus ".tmp", so "/b/a.epub" becomes "/b/a.epub.tmp";
        // without it, data is written straight to the target.
        this.mTmpFilePath = isTmp ? createTmpPathName(filePath) : filePath;
        this.downloadStatus = Download.STATUS_STOP;
    }

    public static String createTmpPathName(String filePath) {
        return filePath + TMP_SUFFIX;
    }

    /** 已下载部分占总大小的比例，0 到 1 */
    public static double createProgress(int totalSize, int currSize) {
        // A total of zero or less gives 0 instead of dividing by it; the clamp turns 250 of 200
        // bytes into 1 and a negative count into 0.
        if (totalSize <= 0) {
            return 0;
        }
        return Math.min(1d, Math.max(0d, (double) currSize / totalSize));
    }

    public static double createDownloadProgress(int totalSize, int downloadSize) {
        return createProgress(totalSize, downloadSize);
    }

    /** 如 "45%" */
    public static String createProgressText(int totalSize, int downloadSize) {
        // The fraction is truncated, not rounded, so 0.456 gives "45%"; Locale.US keeps the digits
        // ASCII.
        return String.format(Locale.US, "%d%%", (int) (createDownloadProgress(totalSize, downloadSize) * 100));
    }

    public double getDownloadProgress() {
        return createDownloadProgress(fileTotalSize, downloadSize);
    }

    /** 目标文件已不在时从头下载 */
    public void reset() {
        // Paths, URL and isRange are kept, so the same task can start again from byte 0.
        fileTotalSize = 0;
        fileCurrSize = 0;
        downloadSize = 0;
        mPercentage = 0;
        downloadStatus = Download.STATUS_STOP;
    }
}
