package com.torbedor.iReader.fileDownload;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.torbedor.iReader.app.APP;

import app.jsbridge.JsBridge;

/**
 * FileDownloadManager's default listener. Each task event goes to the web pages (JsBridge) and, as
 * message MSG_DOWNLOAD_STATUS carrying the FileDownloadInfor, to the current activity
 * (ActivityPluginBase and its screens refresh their rows from it).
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
        JsBridge.downloadApkStatus(info, event);
        sendMessage(info);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
