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
public class ActivitySkin extends ActivityPluginBase implements FileDownloadListAdapter.Host {

    private FileDownloadListAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new FileDownloadListAdapter(this);
        listView.setAdapter(mAdapter);
        reload();
        if (downloadPaths != null) {
            for (String path : downloadPaths) {
                FileDownloadManager.getInstance().start(path);
            }
        }
        int position = getIntent().getIntExtra("skin_pos", 0);
        if (position > 0 && position < mAdapter.getCount()) {
            listView.setSelection(position);
        }
    }

    @Override
    public void assembleToolbar() {
        setToolbarTitle(APP.getString(R.string.title_skin_plugin));
    }

    private void reload() {
        ArrayList<FileDownloadInfor> items = FileDownloadManager.getInstance().getFilePropertys(2);
        mAdapter.setItems(items);
    }

    private static String skinFile(FileDownloadInfor infor) {
        return FileDownloadConfig.getSkinUnzipDstPath(infor.mShowName) + File.separator + "zy.skin";
    }

    @Override
    public int displayStatus(FileDownloadInfor infor) {
        int status = infor.mDownload_INFO.downloadStatus;
        if (status == 4) {
            return infor.mShowName.equals(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin) ? 6 : 4;
        }
        return status;
    }

    @Override
    public void onStatusClick(final FileDownloadInfor infor) {
        String path = infor.getFilePath();
        switch (infor.mDownload_INFO.downloadStatus) {
            case 1:
            case 3:
                FileDownloadManager.getInstance().pause(path);
                break;
            case 4:
                if (!FILE.isExist(skinFile(infor))) {
                    // Not unpacked: the file is fetched again.
                    FILE.delete(path);
                    FileDownloadManager.getInstance().changeStatus(path);
                    break;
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
