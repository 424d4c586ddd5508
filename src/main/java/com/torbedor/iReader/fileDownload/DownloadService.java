package com.torbedor.iReader.fileDownload;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.ApkInstaller;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.ZipUtil;

import java.io.File;

import app.jsbridge.JsBridge;

/**
 * FileDownloadManager's default listener. Each task event goes to the web pages (JsBridge) and, as
 * message MSG_DOWNLOAD_STATUS carrying the FileDownloadInfor, to the current activity
 * (ActivityPluginBase and its screens refresh their rows from it). A finished file is put in
 * place first.
 */
public class DownloadService extends Service implements DownloadListener {

    public static final int MSG_DOWNLOAD_STATUS = 910050;

    public static Intent getServiceNC(Context ctx) {
        return new Intent(ctx, DownloadService.class);
    }

    /** 通知当前界面某个下载任务的状态有变化 */
    public static void sendMessage(FileDownloadInfor infor) {
        if (infor != null) {
            APP.sendMessage(MSG_DOWNLOAD_STATUS, infor);
        }
    }

    @Override
    public void onUIEvent(FileDownloadInfor info, int event) {
        if (info == null) {
            return;
        }
        if (event == 4 && info.mDownload_INFO.downloadStatus == 4) {
            onFinished(info);
        }
        JsBridge.downloadApkStatus(info, event);
        sendMessage(info);
    }

    /**
     * A finished file is put where it is used: an APK is installed when asked, a skin unpacked
     * into the skin folder, a font into the font folder, a book put on the shelf.
     */
    private static void onFinished(FileDownloadInfor info) {
        String path = info.getFilePath();
        switch (info.mType) {
            case 6:
                if (info.mFileInforExt != null && info.mFileInforExt.isInstall() && APP.getAppContext() != null) {
                    ApkInstaller.install(APP.getAppContext(), path);
                }
                break;
            case 2:
                new ZipUtil().unzip(path, FileDownloadConfig.getSkinUnzipDstPath(info.mShowName), true);
                break;
            case 1:
            case 7:
                String fontPath = FileDownloadConfig.getFontUnzipDstPath(info.mShowName);
                FILE.createDirWithFile(fontPath);
                if (!new ZipUtil().unzip(path, new File(fontPath).getParent(), true)) {
                    FILE.copy(path, fontPath);
                }
                break;
            case 9:
                FileDownloadManager.getInstance().checkBookAndDeleteRecord();
                break;
            default:
                break;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
