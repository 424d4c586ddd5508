package com.torbedor.iReader.fileDownload.UI;

import android.os.Bundle;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.tools.ApkInstaller;

import java.util.ArrayList;

/**
 * The download manager for app packages (type 6 tasks): start, pause, install a finished one;
 * a long press removes a task (with its file once finished).
 */
public class ActivityDownload extends ActivityDownloadListBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startDownloads();
        reload();
    }

    @Override
    public void assembleToolbar() {
        setToolbarTitle(APP.getString(R.string.download));
    }

    @Override
    protected void reload() {
        ArrayList<FileDownloadInfor> items = FileDownloadManager.getInstance().getFilePropertys(6);
        mAdapter.setItems(items);
    }

    @Override
    protected void onDownloadedClick(FileDownloadInfor infor) {
        ApkInstaller.install(this, infor.getFilePath());
    }
}
