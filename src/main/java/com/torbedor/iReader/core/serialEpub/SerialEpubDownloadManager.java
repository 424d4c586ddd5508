/*
 * Keeps at most one serial EPUB Download per file path, starting new tasks and restarting paused
 * ones. All three methods are synchronized on the instance and ignore null or empty paths. Entries
 * are removed only through removeCommonTask.
 */
package com.torbedor.iReader.core.serialEpub;

import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.core.download.DownloadTaskManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;

import java.util.concurrent.ConcurrentHashMap;

public class SerialEpubDownloadManager extends DownloadTaskManager {
    /**
     * 下载任务列表
     */
    private ConcurrentHashMap<String, Download> downloadTasks;

    public SerialEpubDownloadManager() {
        super();
        super.init();
        if (downloadTasks == null)
            downloadTasks = new ConcurrentHashMap<String, Download>();
    }


    /**
     * If the path is already mapped, the passed task is ignored. Status 1 or 3 (logged as running
     * or waiting) is left alone, and 2 (paused) is restarted. Any other status, such as 4 after
     * finishing, does nothing, so the entry blocks new tasks until it is removed.
     */
    public synchronized void startCommonTask(String filePathName, Download task) {
        if (downloadTasks != null && !StringUtil.isEmptyNull(filePathName) && task != null) {
            if (downloadTasks.containsKey(filePathName)) {
                LOG.D("SERIALEPUB", "SerialEpubDownloadManager startCommonTask  containsKey::"+filePathName);
                Download downloadTask = downloadTasks.get(filePathName);
                int status = downloadTask.mDownloadInfo.downloadStatus;
                if (status == 1
                        || status == 3) {
                    LOG.E("SERIALEPUB", "SerialEpubDownloadManager startCommonTask  STATUS_RUN STATUS_WAIT::"+status);
                } else if (status == 2) {
                    LOG.E("SERIALEPUB", "SerialEpubDownloadManager startCommonTask  STATUS_PAUSE::");
                    downloadTask.start();
                }
            } else {
                LOG.D("SERIALEPUB", "SerialEpubDownloadManager startCommonTask ::"+filePathName);
                // The task is stored before start, so a nested call for the same path finds it.
                downloadTasks.put(filePathName, task);
                task.start();
            }
        }
    }


    public synchronized void removeCommonTask(String filePathName) {
        if (downloadTasks != null && !StringUtil.isEmptyNull(filePathName)) {
            downloadTasks.remove(filePathName);
        }
    }



    /**
     * Returns null for an empty path or an unmapped one.
     */
    public synchronized Download getCommonTask(String filePathName) {
        if (downloadTasks != null && !StringUtil.isEmptyNull(filePathName)) {
            return downloadTasks.get(filePathName);
        }
        return null;
    }

}
