/*
 * Starts shelf downloads through two managers: ordinary books through a CloudDownload task and
 * notebooks through BookDownloadManager. Each is followed by a status change keyed by the book
 * path. A notebook that cannot be queued prompts the user to remove its file and record.
 */
package com.torbedor.iReader.bookshelf.manager;

import android.text.TextUtils;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.item.BookHolder;
import com.torbedor.iReader.core.download.CloudDownload;
import com.torbedor.iReader.core.ebk3.EbookDownloadManager;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import app.download.BookDownloadManager;
import handwrite.notebitmap.NoteBitmapUtils;

/**
 * 书架下载管理器
 */
public class BookshelfDownloader {

    public void downloadBook(BookHolder bookHolder) {

        CloudDownload cloudDownload = new CloudDownload(bookHolder);
        EbookDownloadManager.getInstance().addTask(cloudDownload);

        // changeTaskStatus is keyed by the book path, not by the task object.
        String filePathName = bookHolder.getBookPath();
        EbookDownloadManager.getInstance().changeTaskStatus(filePathName);
    }

    public void downloadNotebookBook(BookHolder bookHolder) {

        String filePathName = BookDownloadManager.getInstance().addTask(bookHolder);

        // A null or empty path from addTask skips the status change and opens the removal dialog
        // instead.
        if (!TextUtils.isEmpty(filePathName)) {
            BookDownloadManager.getInstance().changeTaskStatus(filePathName);
        } else {
            // 找不到书时提示并删除记录
            APP.showDialog(APP.getString(R.string.remove_book),
                    APP.getString(R.string.bookshelf_sync_unfound_book),
                    R.array.alert_btn_d,
                    new IDefaultFooterListener() {
                        @Override
                        public void onEvent(int id, Object obj) {
                            // Only button id 11 removes anything: first the notebook file on a
                            // background thread, then the database row, then message 920024 is
                            // sent. Other ids do nothing here.
                            if (id == 11) {
                                NoteBitmapUtils.deleteNotebookFileOnThread(bookHolder.getBookPath());
                                DBAdapter.getInstance().deleteBook(bookHolder.getBookPath());
                                APP.sendEmptyMessage(920024);
                            }
                        }
                    }, null);
        }

    }

}
