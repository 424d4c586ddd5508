/*
 * Routes the download status messages handed to this presenter into ThemeDetailFragment.
 */
package com.torbedor.iReader.ui.presenter;

import android.os.Message;

import com.torbedor.iReader.fileDownload.DownloadService;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.ui.fragment.ThemeDetailFragment;

/**
 * Hands the skin download progress that DownloadService posts to the theme detail page.
 */
public class ThemeDetailPresenter extends FragmentPresenter<ThemeDetailFragment> {

    public ThemeDetailPresenter(ThemeDetailFragment view) {
        super(view);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Only a status message whose object is a FileDownloadInfor reaches the fragment, and only
        // while it is attached; any other message, or any message while detached, goes to the base
        // handler.
        if (msg.what == DownloadService.MSG_DOWNLOAD_STATUS && msg.obj instanceof FileDownloadInfor && isViewAttached()) {
            mView.onDownloadStatus((FileDownloadInfor) msg.obj);
            return true;
        }
        return super.handleMessage(msg);
    }
}
