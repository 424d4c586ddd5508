/*
 * Downloads a backup archive and, after the base class finishes the transfer, unzips it into the
 * shared-preferences directory. On success it deletes the archive, notifies the listener and sends
 * an app message; unzip failures and download errors both reach the listener as a RESTORE failure.
 */
package com.torbedor.iReader.core.download;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.ZipUtil;

public class FileDownloadRestore extends Download {

    private String mPath;

    private BackupRestoreListener mListener;

    @Override
    public void init(String url, String filePath, int fileSize, boolean isTimpParam) {

        url = "" + URL.appendURLParam(url);
        // The final file path is kept so onFinish can unzip the archive once super.onFinish has
        // run.
        mPath = filePath;
        super.init(url, filePath, fileSize, isTimpParam);
    }

    @Override
    protected void onError() {
        super.onError();
        if (mListener != null)
            mListener.onFail(BackupRestoreType.RESTORE);
    }

    @Override
    protected void onFinish() {
        super.onFinish();
        ZipUtil vUtil = new ZipUtil();
        boolean unZip = vUtil.unzip(mPath, PATH.getSharePrefsDir(), true);
        if (unZip) {
            // The archive is deleted only after a successful unzip; if unzipping fails it stays on
            // disk.
            FILE.delete(mPath);
            if (mListener != null)
                mListener.onSuccess(BackupRestoreType.RESTORE);
            APP.sendEmptyMessage(621);
        } else {
            if (mListener != null)
                mListener.onFail(BackupRestoreType.RESTORE);
        }
    }

    public void setOnBackupRestoreEventListener(BackupRestoreListener listener) {
        mListener = listener;
    }
}
