package com.torbedor.iReader.fileDownload.UI;

import android.os.Bundle;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.theme.listener.SkinLoadCallback;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.FILE;

import java.io.File;
import java.util.ArrayList;

/**
 * The skins (type 2 tasks): download, pause, and use a downloaded one (已安装 marks the skin in
 * use); the list opens at extra "skin_pos"; a long press removes a skin.
 */
public class ActivitySkin extends ActivityDownloadListBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        reload();
        startDownloads();
        int position = getIntent().getIntExtra("skin_pos", 0);
        if (position > 0 && position < mAdapter.getCount()) {
            listView.setSelection(position);
        }
    }

    @Override
    public void assembleToolbar() {
        setToolbarTitle(APP.getString(R.string.title_skin_plugin));
    }

    @Override
    protected void reload() {
        ArrayList<FileDownloadInfor> items = FileDownloadManager.getInstance().getFilePropertys(2);
        mAdapter.setItems(items);
    }

    private static String skinFile(FileDownloadInfor infor) {
        return FileDownloadConfig.getSkinUnzipDstPath(infor.mShowName) + File.separator + "zy.skin";
    }

    @Override
    protected boolean isInUse(FileDownloadInfor infor) {
        return infor.mShowName.equals(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin);
    }

    @Override
    protected void onDownloadedClick(final FileDownloadInfor infor) {
        if (!FILE.isExist(skinFile(infor))) {
            // Not unpacked: the file is fetched again.
            FILE.delete(infor.getFilePath());
            FileDownloadManager.getInstance().changeStatus(infor.getFilePath());
            return;
        }
        ThemeManager.getInstance().setThemeMode(4, skinFile(infor), new SkinLoadCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess() {
                ConfigMgr.getInstance().getGeneralConfig().changeReaderSkinTo(infor.mShowName);
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailed() {
            }
        });
    }
}
