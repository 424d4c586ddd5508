/*
 * Handles the install_result broadcast, which reports whether a hotfix install succeeded. It
 * updates SoftUpdateManager's state, then resets the download records of the installed file and of
 * its diff file.
 */
package com.torbedor.iReader.core.softUpdate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.fileDownload.FileDownloadManager;

public class HotfixInstallReceiver extends BroadcastReceiver {
    public static String HOTFIX_INSTALL_RESULT = "install_result";
    public static String RESULT = "result";
    public static String FILE_PATH = "file_path";

    public HotfixInstallReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Any other action is ignored, so this receiver does nothing for other broadcasts it is
        // registered for.
        if (HOTFIX_INSTALL_RESULT.equals(action)) {
            String file_path = intent.getStringExtra(FILE_PATH);
            boolean result = intent.getBooleanExtra(RESULT, false);
            // On success, the stored update info is cleared only when the reported path is the
            // file SoftUpdateManager downloaded. On failure, or when the result extra is missing
            // and defaults to false, a fresh update check starts.
            if (result) {
                if (file_path != null && file_path.equals(SoftUpdateManager.getDownloadFilePath())) {
                    SoftUpdateManager.clearUpdateInfoKey();
                }
            } else {
                SoftUpdateManager.checkHaveUpdate();
            }
            if (!TextUtils.isEmpty(file_path)) {
                // a download still marked as installing (5) goes back to completed (4)
                FileDownloadInfor itemInfor = FileDownloadManager.getInstance().getProperty(file_path);
                if (itemInfor != null && itemInfor.mDownload_INFO != null) {
                    if (itemInfor.mDownload_INFO.downloadStatus == 5) {
                        itemInfor.mDownload_INFO.downloadStatus = 4;
                    }
                }
                // The same reset is applied to the path that SoftUpdateManager.toDiffFilePath
                // derives from file_path, so both the full file's record and its diff record are
                // covered.
                itemInfor = FileDownloadManager.getInstance().getProperty(SoftUpdateManager.toDiffFilePath(file_path));
                if (itemInfor != null && itemInfor.mDownload_INFO != null) {
                    if (itemInfor.mDownload_INFO.downloadStatus == 5) {
                        itemInfor.mDownload_INFO.downloadStatus = 4;
                    }
                }
            }
        }
    }

}
