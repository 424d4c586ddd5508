package com.torbedor.iReader.fileDownload.UI;

import android.os.Bundle;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.tools.ApkInstaller;
import com.torbedor.iReader.tools.FILE;

import java.util.ArrayList;

/**
 * The download manager for app packages (type 6 tasks): start, pause, install a finished one;
 * a long press removes a task (with its file once finished).
 */
public class ActivityDownload extends ActivityPluginBase implements FileDownloadListAdapter.Host {

    private FileDownloadListAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new FileDownloadListAdapter(this);
        listView.setAdapter(mAdapter);
        if (downloadPaths != null) {
            for (String path : downloadPaths) {
                FileDownloadManager.getInstance().start(path);
            }
        }
        reload();
    }

    @Override
    public void assembleToolbar() {
        setToolbarTitle(APP.getString(R.string.download));
    }

    private void reload() {
        ArrayList<FileDownloadInfor> items = FileDownloadManager.getInstance().getFilePropertys(6);
        mAdapter.setItems(items);
    }

    @Override
    public int displayStatus(FileDownloadInfor infor) {
        return infor.mDownload_INFO.downloadStatus;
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
                ApkInstaller.install(this, path);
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
