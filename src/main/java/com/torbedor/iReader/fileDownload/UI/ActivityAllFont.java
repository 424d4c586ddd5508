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
public class ActivityAllFont extends ActivityDownloadListBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        reload();
        FontDownloadLoader.LoadCallback callback = new FontDownloadLoader.LoadCallback() {
            @Override
            public void onLoadFinish(int kind, ArrayList<FileDownloadInfor> items) {
                reload();
                startDownloads();
                downloadPaths = null;
            }
        };
        new FontDownloadLoader(callback).load(1, false);
        new FontDownloadLoader(callback).load(7, false);
    }

    @Override
    public void assembleToolbar() {
        setToolbarTitle(APP.getString(R.string.menu_read_font));
    }

    @Override
    protected void reload() {
        ArrayList<FileDownloadInfor> items = new ArrayList<FileDownloadInfor>();
        for (int kind : new int[]{1, 7}) {
            ArrayList<FileDownloadInfor> fonts = FileDownloadManager.getInstance().getFilePropertys(kind);
            if (fonts != null) items.addAll(fonts);
        }
        mAdapter.setItems(items);
    }

    @Override
    protected boolean isInUse(FileDownloadInfor infor) {
        return infor.mShowName != null && (infor.mShowName.equals(ConfigMgr.getInstance().getReadConfig().mFontFamily)
                || infor.mShowName.equals(ConfigMgr.getInstance().getReadConfig().mFontEnFamily));
    }

    @Override
    protected void onDownloadedClick(FileDownloadInfor infor) {
        if (FILE.isExist(FileDownloadConfig.getFontUnzipDstPath(infor.mShowName))) {
            new ConfigChanger().fontFamilyTo(infor.mShowName, infor.mType == 7 ? 1 : 0);
        } else {
            // Not unpacked: the file is fetched again.
            FILE.delete(infor.getFilePath());
            FileDownloadManager.getInstance().changeStatus(infor.getFilePath());
        }
    }

    @Override
    protected void onUninstallRequest(FileDownloadInfor property) {
        super.onUninstallRequest(property);
        FILE.delete(FileDownloadConfig.getFontUnzipDstPath(property.mShowName));
    }
}
