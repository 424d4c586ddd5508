package com.torbedor.iReader.fileDownload;

import android.content.Context;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps FileDownloadManager's tasks across starts: the FileDownloadInfor of every task, keyed by
 * file path in insertion order, serialized to one file in the app's private files directory.
 */
class TaskStore {

    private static final String FILE_NAME = "file_download_tasks.dat";

    private final LinkedHashMap<String, FileDownloadInfor> mRecords = new LinkedHashMap<String, FileDownloadInfor>();

    private File getStoreFile() {
        Context ctx = APP.getAppContext();
        return ctx == null ? null : new File(ctx.getFilesDir(), FILE_NAME);
    }

    @SuppressWarnings("unchecked")
    synchronized void loadTasks(LinkedHashMap<String, FileDownload> taskMap) {
        File file = getStoreFile();
        if (file == null || !file.exists()) {
            return;
        }
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new FileInputStream(file));
            LinkedHashMap<String, FileDownloadInfor> saved = (LinkedHashMap<String, FileDownloadInfor>) in.readObject();
            for (Map.Entry<String, FileDownloadInfor> entry : saved.entrySet()) {
                FileDownloadInfor infor = entry.getValue();
                // A task that was running when the app went away comes back paused.
                if (infor.mDownload_INFO.downloadStatus == 1 || infor.mDownload_INFO.downloadStatus == 3) {
                    infor.mDownload_INFO.downloadStatus = 2;
                }
                mRecords.put(entry.getKey(), infor);
                taskMap.put(entry.getKey(), new FileDownload(infor));
            }
        } catch (Exception e) {
            LOG.E("TaskStore", "loadTasks: " + e);
        } finally {
            try {
                if (in != null) in.close();
            } catch (Exception e) {
            }
        }
    }

    synchronized void saveTask(FileDownload task) {
        if (task == null || task.mFileProperty == null || task.mFileProperty.getFilePath() == null) {
            return;
        }
        mRecords.put(task.mFileProperty.getFilePath(), task.mFileProperty);
        write();
    }

    void addTask(FileDownload task) {
        saveTask(task);
    }

    synchronized void deleteTask(String id) {
        if (mRecords.remove(id) != null) {
            write();
        }
    }

    synchronized void quit() {
        write();
    }

    private void write() {
        File file = getStoreFile();
        if (file == null) {
            return;
        }
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(new FileOutputStream(file));
            out.writeObject(mRecords);
        } catch (Exception e) {
            LOG.E("TaskStore", "write: " + e);
        } finally {
            try {
                if (out != null) out.close();
            } catch (Exception e) {
            }
        }
    }
}
