package app.download;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.item.BookHolder;
import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.core.download.DownloadTaskManager;
import com.torbedor.iReader.read.Book.BookItem;

/**
 * 书架上的手写笔记本（书籍类型 29）从云端下载回本地。Tasks are keyed by the notebook's file path,
 * like the other download queues; the notebook is fetched from the cloud notebook endpoint by the
 * id the note file carries (its shelf record's ISBN, the same id the cloud delete sends as
 * notepadId). Progress and completion reach the shelf as messages 920021, 920022 and 920026.
 */
public class BookDownloadManager extends DownloadTaskManager {

    private static BookDownloadManager instance;

    private BookDownloadManager() {
        init();
    }

    public static synchronized BookDownloadManager getInstance() {
        if (instance == null) {
            instance = new BookDownloadManager();
        }
        return instance;
    }

    /**
     * Queues the notebook of this shelf entry. Returns its file path, or "" when the shelf has no
     * record of it or the record carries no notebook id, so nothing can be fetched.
     */
    public String addTask(BookHolder holder) {
        String path = holder == null ? null : holder.getBookPath();
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        if (isHaveTask(path)) {
            return path;
        }
        BookItem item = DBAdapter.getInstance().queryBook(path);
        if (item == null || TextUtils.isEmpty(item.mISBN)) {
            return "";
        }
        if (!addTask(new NotebookDownload(item.mISBN, path))) {
            return "";
        }
        item.mDownStatus = Download.STATUS_WAIT;
        DBAdapter.getInstance().updateBook(item);
        return path;
    }

    private class NotebookDownload extends Download {

        NotebookDownload(String notepadId, String path) {
            init(URL.URL_CLOUD_NOTEBOOK + "?notepadId=" + notepadId, path, 0, true);
            mDownloadInfo.downloadStatus = STATUS_PAUSE;
        }

        @Override
        public void pause() {
            super.pause();
            startWaitingTask();
        }

        @Override
        protected void onRecv() {
            super.onRecv();
            sendProgress();
        }

        @Override
        protected void onError() {
            super.onError();
            sendProgress();
            startWaitingTask();
        }

        @Override
        protected void onFinish() {
            super.onFinish();
            removeTask(mDownloadInfo.filePathName);
            BookItem item = DBAdapter.getInstance().queryBook(mDownloadInfo.filePathName);
            if (item != null) {
                item.mDownStatus = 0;
                DBAdapter.getInstance().updateBook(item);
            }
            APP.sendMessage(920022, mDownloadInfo.filePathName);
            APP.sendMessage(920026, mDownloadInfo.filePathName);
            startWaitingTask();
        }

        private void sendProgress() {
            Message msg = new Message();
            msg.what = 920021;
            Bundle bundle = new Bundle();
            bundle.putSerializable("downloadInfo", mDownloadInfo);
            msg.setData(bundle);
            APP.sendMessage(msg);
        }
    }
}
