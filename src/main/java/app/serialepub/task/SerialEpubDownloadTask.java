/*
 * Downloads one serial-epub chapter file through the shared SerialEpubDownloadManager, and reports
 * the outcome as task finish or failure. The constructor checks its inputs, signs the URL and
 * creates the book's directories. execute reuses a Download already known to the manager for the
 * same file path, or makes a new one. It then attaches a listener and either starts the download,
 * marks it waiting when the manager is at its run limit, or hands it to the manager as a common
 * task. The listener's finish, error and cancel callbacks remove the common task for the path and
 * detach the listener, so a reused Download stops reporting to this task. Progress is forwarded to
 * the app as message 121.
 */
package app.serialepub.task;

import android.os.Bundle;
import android.os.Message;

import com.torbedor.iReader.account.AccountLoginBase;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.core.serialEpub.SerialEpubDownloadManager;
import com.torbedor.iReader.core.serialEpub.SerialEpubHelper;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.net.HttpConstants;

/**
 * 图书阅读引擎下载epub章节文件，普通下载使用Download
 *
 */
public final class SerialEpubDownloadTask extends BaseTask {

    private int bookId;
    private String downloadUrl;
    private String filePathName;
    private SerialEpubDownloadManager downloadManager;
    private Download download;
    private Download.DownloadListener downloadListener;
    private boolean enableSwitchCdn;
    private String fileType;

    public SerialEpubDownloadTask(int bookId, String downloadUrl, String filePathName) {
        // Without the extra arguments, CDN switching is off and the file type is null.
        this(bookId, downloadUrl, filePathName, false, null);
    }

    public SerialEpubDownloadTask(int bookId, String downloadUrl, String filePathName, boolean enableSwitchCdn, String fileType) {
        // The constructor throws RuntimeException instead of building a task that could not
        // download: bookId must be positive and both strings non-empty.
        if (bookId > 0 && !StringUtil.isEmptyNull(downloadUrl) && !StringUtil.isEmptyNull(filePathName)) {
            AccountLoginBase.tryFixAccount();
            this.enableSwitchCdn = enableSwitchCdn;
            this.fileType = fileType;
            this.bookId = bookId;
            // URL.appendURLParam adds the app's standard parameters to the caller's URL, and the
            // result is also used in getKey.
            this.downloadUrl = URL.appendURLParam(downloadUrl);
            this.filePathName = filePathName;
            downloadManager = TaskManager.getInstance().getDownloadManager();

            FILE.createDir(PATH.getSerialEpubBookDir(this.bookId));
            FILE.createDir(PATH.getSerialEpubBookResDir(this.bookId));
        } else {
            throw new RuntimeException("bookId or downloadUrl or filePathName can not be null");
        }
    }

    @Override
    protected String getKey() {
        // The key includes the file path and the final URL, so one book can have several download
        // tasks at once.
        return "DownloadTask_" + bookId + "_" + filePathName + "_" + downloadUrl;
    }

    @Override
    protected int getBookId() {
        return bookId;
    }

    @Override
    public void execute() {
        super.execute();
        // A Download left from an earlier execute is cancelled first, so running again does not
        // keep two downloads for this task.
        if (download != null) {
            download.cancel();
        }

        if (Device.getNetType() == HttpConstants.NET_TYPE_INVALID) {
            notifyFailure("HTTP.NET_TYPE_INVALID");
        } else {
            download = downloadManager.get(filePathName);
            // The lookup order is the manager's own task for this path, then a common task with
            // the same path, and only then a new Download. Two tasks for one file therefore share
            // a single Download.
            if (download == null
                    //判断当前是否有路径相同的下载任务
                    && (download = downloadManager.getCommonTask(filePathName)) == null) {
                download = new Download();
                // A new Download is set up only when none is found. CDN switching and file type
                // are set only on a new one, not on a reused one.
                download.init(downloadUrl, filePathName, 0, true,
                        false);
                download.enableSwitchCdn(enableSwitchCdn);
                download.setFileType(fileType);
            }

            downloadListener = new Download.DownloadListener() {
                @Override
                public void onError(String errorMsg) {
                    downloadManager.removeCommonTask(filePathName);
                    download.removeDownloadListener(downloadListener);
                    notifyFailure("DownloadListener.onError," + errorMsg);
                    LOG.E("SERIALEPUB", "SerialEpubDownloadManager onError ::" + filePathName);
                }

                @Override
                public void onFinish() {
                    downloadManager.removeCommonTask(filePathName);
                    download.removeDownloadListener(downloadListener);
                    notifyTaskFinish();
                    LOG.D("SERIALEPUB", "SerialEpubDownloadManager onFinish ::" + filePathName);
                }

                @Override
                public void onPause() {
                    // A pause counts as failure only when the manager still holds this path and
                    // the book's pack fast task is registered. Otherwise it is only logged, and
                    // the task stays open.
                    if (downloadManager.isHaveTask(filePathName)
                            && TaskManager.getInstance().hasTask(SerialEpubHelper.getPackDownloadFastTaskKey(String.valueOf(bookId)))) {
                        notifyFailure("DownloadListener.onPause");
                    }
                    LOG.E("SERIALEPUB", "SerialEpubDownloadManager onPause ::" + filePathName);
                }

                @Override
                public void onCancel() {
                    downloadManager.removeCommonTask(filePathName);
                    download.removeDownloadListener(downloadListener);
                    notifyFailure("DownloadListener.onCancel");
                    LOG.E("SERIALEPUB", "SerialEpubDownloadManager onCancel ::" + filePathName);
                }

                @Override
                public void onRecv(DOWNLOAD_INFO mDownloadInfo) {
                    Message msg = new Message();
                    // DOWNLOAD_INFO is put in a Bundle under "downloadInfo" and sent with what 121
                    // through APP.sendMessage.
                    msg.what = 121;
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("downloadInfo", mDownloadInfo);
                    msg.setData(bundle);
                    APP.sendMessage(msg);
                }
            };
            download.addDownloadListener(downloadListener);
            // If the manager already tracks this path, the run limit decides: at or above
            // getMAXExecNum the download waits, unless it is the one running now. Below the limit
            // it starts. An untracked path is handed to startCommonTask.
            if (downloadManager.isHaveTask(filePathName)) {
                if (downloadManager.getRunTaskCount() >= downloadManager.getMAXExecNum()) {
                    if (downloadManager.getRunTask() != download) {
                        download.waiting();
                    }
                } else {
                    download.start();
                }
            } else {
                downloadManager.startCommonTask(filePathName, download);
            }
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        if (download != null) {
            download.cancel();
        }
    }

    @Override
    public void pause() {
        super.pause();
        if (download != null) {
            download.pause();
        }
    }

    @Override
    public void resume() {
        super.resume();
        if (download != null) {
            // resume uses reStart on the Download, not start, to continue a paused download.
            download.reStart();
        }
    }

}
