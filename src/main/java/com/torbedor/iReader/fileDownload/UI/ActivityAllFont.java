package com.torbedor.iReader.fileDownload.UI;

import android.os.Bundle;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.fileDownload.FontDownloadLoader;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.FILE;

import java.util.ArrayList;

/**
 * The fonts to download (kind 1 Chinese, 7 English, listed by FontDownloadLoader): download,
 * pause, and use a downloaded one for reading (已安装 marks the font in use); a long press removes
 * it.
 */
public class ActivityAllFont extends ActivityPluginBase implements FileDownloadListAdapter.Host {

    private FileDownloadListAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new FileDownloadListAdapter(this);
        listView.setAdapter(mAdapter);
        reload();
        FontDownloadLoader.LoadCallback callback = new FontDownloadLoader.LoadCallback() {
            @Override
            public void onLoadFinish(int kind, ArrayList<FileDownloadInfor> items) {
                reload();
                if (downloadPaths != null) {
                    for (String path : downloadPaths) {
                        FileDownloadManager.getInstance().start(path);
                    }
                    downloadPaths = null;
                }
            }
        };
        new FontDownloadLoader(callback).load(1, false);
        new FontDownloadLoader(callback).load(7, false);
    }

    @Override
    public void assembleToolbar() {
        setToolbarTitle(APP.getString(R.string.menu_read_font));
    }

    private void reload() {
        ArrayList<FileDownloadInfor> items = new ArrayList<FileDownloadInfor>();
        for (int kind : new int[]{1, 7}) {
            ArrayList<FileDownloadInfor> fonts = FileDownloadManager.getInstance().getFilePropertys(kind);
            if (fonts != null) items.addAll(fonts);
        }
        mAdapter.setItems(items);
    }

    private static boolean isInUse(FileDownloadInfor infor) {
        return infor.mShowName != null && (infor.mShowName.equals(ConfigMgr.getInstance().getReadConfig().mFontFamily)
                || infor.mShowName.equals(ConfigMgr.getInstance().getReadConfig().mFontEnFamily));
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
                if (FILE.isExist(FileDownloadConfig.getFontUnzipDstPath(infor.mShowName))) {
                    new ConfigChanger().fontFamilyTo(infor.mShowName, infor.mType == 7 ? 1 : 0);
                } else {
                    // Not unpacked: the file is fetched again.
                    FILE.delete(path);
                    FileDownloadManager.getInstance().changeStatus(path);
                }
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
        FILE.delete(FileDownloadConfig.getFontUnzipDstPath(property.mShowName));
        reload();
    }

    @Override
    protected void onDownloadUndo(FileDownloadInfor property) {
        FileDownloadManager.getInstance().cancel(property.getFilePath(), true);
        reload();
    }
}
