package com.torbedor.iReader.fileDownload.UI;

import android.os.Bundle;

import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.tools.FILE;

/**
 * Base of the font, skin and download screens: their tasks in a FileDownloadListAdapter. A tap on
 * the status button pauses a running task, starts a waiting one and hands a downloaded one to
 * onDownloadedClick; a downloaded file in use shows 已安装 (status 6); a long press offers to
 * remove the task.
 */
public abstract class ActivityDownloadListBase extends ActivityPluginBase implements FileDownloadListAdapter.Host {

    protected FileDownloadListAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new FileDownloadListAdapter(this);
        listView.setAdapter(mAdapter);
    }

    /** Lists the screen's tasks anew. */
    protected abstract void reload();

    /** What a tap on a downloaded (status 4) file does. */
    protected abstract void onDownloadedClick(FileDownloadInfor infor);

    /** Whether a downloaded file is the one in use. */
    protected boolean isInUse(FileDownloadInfor infor) {
        return false;
    }

    /** Starts the files the screen was opened to download. */
    protected void startDownloads() {
        if (downloadPaths != null) {
            for (String path : downloadPaths) {
                FileDownloadManager.getInstance().start(path);
            }
        }
    }

    @Override
    public int displayStatus(FileDownloadInfor infor) {
        int status = infor.mDownload_INFO.downloadStatus;
        if (status == 4) {
            return isInUse(infor) ? 6 : 4;
        }
        return status;
    }

    @Override
    public void onStatusClick(FileDownloadInfor infor) {
        String path = infor.getFilePath();
        switch (infor.mDownload_INFO.downloadStatus) {
            case 1:
            case 3:
                FileDownloadManager.getInstance().pause(path);
                break;
            case 4:
                onDownloadedClick(infor);
                break;
            default:
                FileDownloadManager.getInstance().start(path);
                break;
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLongClick(FileDownloadInfor infor) {
        showOperationDialog(infor);
    }

    @Override
    public void onDownloadStatus(FileDownloadInfor property) {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onUninstallRequest(FileDownloadInfor property) {
        FileDownloadManager.getInstance().cancel(property.getFilePath(), true);
        FILE.delete(property.getFilePath());
        reload();
    }

    @Override
    protected void onDownloadUndo(FileDownloadInfor property) {
        FileDownloadManager.getInstance().cancel(property.getFilePath(), true);
        reload();
    }
}
