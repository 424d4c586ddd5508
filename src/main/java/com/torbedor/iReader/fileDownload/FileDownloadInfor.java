/*
 * Describes one file download: what kind of file it is, how it is shown, and the DOWNLOAD_INFO
 * that carries its path, address, range flag and status. Every constructor ends in the fullest
 * one, which builds that DOWNLOAD_INFO from the path, URL, size and range flag. getFilePath reads
 * the target path back from it. isCRC checksums the file at that path. switchValue copies a newer
 * description into this task but keeps the same DOWNLOAD_INFO object.
 */
package com.torbedor.iReader.fileDownload;

import android.text.TextUtils;

import com.torbedor.iReader.core.download.DOWNLOAD_INFO;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.zip.CRC32;

/**
 * 一个文件下载任务的描述：类型（2 皮肤，6 APK，8 插件包，9 书，17 插件 ...）、显示信息与下载状态。
 * FileDownloadManager keys the task by mDownload_INFO.filePathName.
 */
public class FileDownloadInfor implements Serializable {

    private static final long serialVersionUID = -4176382641125587621L;

    public int mType;
    /** 相对文件名 */
    public String mFileName;
    public String mShowName;
    public String mIconURL;
    /** 显示用的大小，如 "8.2M" */
    public String mShowSize;
    public String mApplyVersion;
    public String mCRC;
    public String mIntroduce;
    public double mVersion;
    public String mCategory;
    public String mPreviewURL;
    /** 是否由程序自动下载（非用户点击） */
    public boolean mAutoDownload;
    public DownloadExtras mFileInforExt;
    public DOWNLOAD_INFO mDownload_INFO;

    public FileDownloadInfor(int type, String filePath, int fileSize, String url, String iconUrl, String fileName,
                             String showSize, String applyVersion, String crc, String introduce, double version,
                             String showName, boolean isRange, DownloadExtras ext) {
        mType = type;
        mFileName = fileName;
        mShowName = showName;
        mIconURL = iconUrl;
        mShowSize = showSize;
        mApplyVersion = applyVersion;
        mCRC = crc;
        mIntroduce = introduce;
        mVersion = version;
        mFileInforExt = ext;
        // The fifth argument is always passed as true here; the other four come straight from this
        // constructor's parameters.
        mDownload_INFO = new DOWNLOAD_INFO(filePath, url, fileSize, isRange, true);
    }

    public FileDownloadInfor(int type, String filePath, int fileSize, String url, String iconUrl, String fileName,
                             String showSize, String applyVersion, String crc, String introduce, double version,
                             String showName, boolean isRange, DownloadExtras ext, String category, String previewUrl) {
        this(type, filePath, fileSize, url, iconUrl, fileName, showSize, applyVersion, crc, introduce, version,
                showName, isRange, ext);
        mCategory = category;
        mPreviewURL = previewUrl;
    }

    public FileDownloadInfor(int type, String filePath, String url, String iconUrl, String fileName, String showSize,
                             double version, String showName, boolean isRange) {
        // The short form passes size 0, empty apply-version, CRC and introduction, and null
        // extras, so mFileInforExt can be null; DownloadService checks it before use.
        this(type, filePath, 0, url, iconUrl, fileName, showSize, "", "", "", version, showName, isRange, null);
    }

    public String getFilePath() {
        // Returns null only when mDownload_INFO is null, which none of these constructors produce.
        return mDownload_INFO == null ? null : mDownload_INFO.filePathName;
    }

    /**
     * 下载的文件与 mCRC（CRC32，十六进制或十进制）相符；没有 CRC 或文件还不在时不作检查。
     */
    public boolean isCRC() {
        String path = getFilePath();
        // Nothing to compare gives true. A task without a CRC always passes, and so does a file
        // that is not on disk yet.
        if (TextUtils.isEmpty(mCRC) || path == null || !new File(path).exists()) {
            return true;
        }
        CRC32 crc = new CRC32();
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            byte[] buf = new byte[8192];
            int n;
            // read returns -1 at end of file, which ends the loop; with an 8192-byte buffer it
            // does not return 0 before that.
            while ((n = in.read(buf)) > 0) {
                crc.update(buf, 0, n);
            }
        } catch (Exception e) {
            // An unreadable file counts as a mismatch rather than as unchecked.
            return false;
        } finally {
            try {
                if (in != null) in.close();
            } catch (Exception e) {
            }
        }
        long value = crc.getValue();
        // Either form is accepted. If the checksum is 255, then "ff", "FF" or "255" match, but a
        // zero-padded "000000ff" does not, because toHexString drops leading zeros.
        return mCRC.trim().equalsIgnoreCase(Long.toHexString(value)) || mCRC.trim().equals(String.valueOf(value));
    }

    /**
     * 以新任务的描述覆盖本任务（同一文件重新加入下载队列时）。下载进度保留，地址与目标换成新的。
     */
    public void switchValue(FileDownloadInfor other) {
        // A null task or the task itself would change nothing, so the method returns.
        if (other == null || other == this) {
            return;
        }
        mType = other.mType;
        mFileName = other.mFileName;
        mShowName = other.mShowName;
        mIconURL = other.mIconURL;
        mShowSize = other.mShowSize;
        mApplyVersion = other.mApplyVersion;
        mCRC = other.mCRC;
        mIntroduce = other.mIntroduce;
        mVersion = other.mVersion;
        mCategory = other.mCategory;
        mPreviewURL = other.mPreviewURL;
        mAutoDownload = other.mAutoDownload;
        mFileInforExt = other.mFileInforExt;
        // Only these five download fields are copied, and into the existing object, so anything
        // already holding this DOWNLOAD_INFO sees the new path and address. The status is taken
        // from the new task. If the new task has no DOWNLOAD_INFO, the old download fields stay as
        // they were.
        if (other.mDownload_INFO != null) {
            mDownload_INFO.filePathName = other.mDownload_INFO.filePathName;
            mDownload_INFO.mTmpFilePath = other.mDownload_INFO.mTmpFilePath;
            mDownload_INFO.mDownloadURL = other.mDownload_INFO.mDownloadURL;
            mDownload_INFO.isRange = other.mDownload_INFO.isRange;
            mDownload_INFO.downloadStatus = other.mDownload_INFO.downloadStatus;
        }
    }
}
