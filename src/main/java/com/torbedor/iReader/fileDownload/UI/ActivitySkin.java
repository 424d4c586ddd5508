package com.torbedor.iReader.fileDownload.UI;

import android.os.Bundle;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.fileDownload.FontDownloadLoader;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.theme.ITheme;
import com.torbedor.iReader.theme.listener.SkinLoadCallback;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.FILE;

import java.io.File;
import java.util.ArrayList;

/**
 * The skins (type 2 tasks, listed by the server as the fonts are): the default one first, then
 * download, pause, and use a downloaded one (已安装 marks the skin in use); the list opens at
 * extra "skin_pos"; a long press removes a skin. A skin that fails to apply is removed and says so.
 */
public class ActivitySkin extends ActivityDownloadListBase {

    /** The built-in skin, always there to go back to. */
    private FileDownloadInfor mDefaultSkin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDefaultSkin = new FileDownloadInfor(2, null, 0, null, null, ITheme.DEFAULT_SKIN_NAME, "", "", null, null, 0,
                ITheme.DEFAULT_SKIN_NAME, false, null);
        mDefaultSkin.mDownload_INFO.downloadStatus = 4;
        reload();
        new FontDownloadLoader(new FontDownloadLoader.LoadCallback() {
            @Override
            public void onLoadFinish(int kind, ArrayList<FileDownloadInfor> items) {
                reload();
                startDownloads();
                int position = getIntent().getIntExtra("skin_pos", 0);
                if (position > 0 && position < mAdapter.getCount()) {
                    listView.setSelection(position);
                }
            }
        }).load(2, false);
    }

    @Override
    public void assembleToolbar() {
        setToolbarTitle(APP.getString(R.string.setting_skin));
    }

    @Override
    protected void reload() {
        ArrayList<FileDownloadInfor> items = new ArrayList<FileDownloadInfor>();
        items.add(mDefaultSkin);
        ArrayList<FileDownloadInfor> skins = FileDownloadManager.getInstance().getFilePropertys(2);
        if (skins != null) {
            items.addAll(skins);
        }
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
    public void onLongClick(FileDownloadInfor infor) {
        if (infor != mDefaultSkin) {
            super.onLongClick(infor);
        }
    }

    @Override
    protected void onDownloadedClick(final FileDownloadInfor infor) {
        if (infor != mDefaultSkin && !FILE.isExist(skinFile(infor))) {
            // Not unpacked: the file is fetched again.
            FILE.delete(infor.getFilePath());
            FileDownloadManager.getInstance().changeStatus(infor.getFilePath());
            return;
        }
        ThemeManager.getInstance().setThemeMode(infor == mDefaultSkin ? ThemeManager.THEME_DEFAULT : ThemeManager.THEME_SKIN,
                infor == mDefaultSkin ? null : skinFile(infor), new SkinLoadCallback() {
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
                // A skin that can't be read is removed, to be fetched again, as the theme page does.
                FILE.delete(skinFile(infor));
                FILE.delete(infor.getFilePath());
                infor.mDownload_INFO.reset();
                mAdapter.notifyDataSetChanged();
                APP.showToast(APP.getString(R.string.theme_apply_fail));
            }
        });
    }
}
