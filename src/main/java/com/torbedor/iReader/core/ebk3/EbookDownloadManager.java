/*
 * Runs e-book downloads as a lazily created singleton that lets one task run and queues the rest
 * as waiting. On creation it reloads unfinished books from the database and registers them again.
 * Type-24 books go to the serial-epub download manager and all others become EbookDownloadTask
 * entries. The startTask overloads add a task only if none exists for the path, then start it,
 * queue it, save it or hand it to the fee flow. Status lookups and status changes are shared with
 * the serial-epub download manager.
 */
package com.torbedor.iReader.core.ebk3;

import android.database.Cursor;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.AppStrings;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.core.download.DownloadTaskManager;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.core.serialEpub.SerialEpubDownload;
import com.torbedor.iReader.tools.Util;

import java.util.HashMap;

import app.serialepub.task.TaskManager;

public class EbookDownloadManager extends DownloadTaskManager
{
    /**
     * FLAG_ONE doubles as the concurrency limit that getMAXExecNum returns.
     */
    private final static int FLAG_ONE = 1;
    public final static int BOOK_VERSION_DEFAULT = 0;
    /**
     * The one instance, created under the class lock in getInstance.
     */
    private static EbookDownloadManager instance = null;

    /**
     * Private, so instances come only from getInstance. Construction runs init, which reads the
     * database, so the first getInstance call does that work.
     */
    private EbookDownloadManager()
    {
        init();
    }

    public static EbookDownloadManager getInstance()
    {
        // Locking on the class makes the null check and the creation one step, so two threads
        // cannot each build a manager and run init twice.
        synchronized (EbookDownloadManager.class)
        {
            if (instance != null)
            {
                return instance;
            }
            instance = new EbookDownloadManager();
            return instance;
        }
    }

    /**
     * 最大执行任务数，如果超出，放入等待队列
     */
    @Override
    public int getMAXExecNum()
    {
        // With a limit of 1, startTask queues any task whenever another one is already running.
        return FLAG_ONE;
    }

    @Override
    public void init()
    {
        // The base init runs first, before any restored task is added.
        super.init();
        int len = 0;
        // Selects books that have a book id and a non-zero download status; markFinished in
        // EbookDownloadTask writes 0 on completion. Rows come newest-read first by readlasttime.
        String whereClause = "bookid != 0 and downstatus <> 0 ";
        Cursor bookCursor = DBAdapter.getInstance().queryBooks(whereClause,
                "readlasttime desc", null);
        if (bookCursor != null)
        {
            len = bookCursor.getCount();
        }
        // Covers both a null cursor, where len stays 0, and an empty result; Util.close is given
        // the possibly null cursor.
        if (len <= 0)
        {
            Util.close(bookCursor);
            return;
        }
        bookCursor.moveToFirst();
        int bookId;
        for (int i = 0; i < len; i++)
        {
            bookId = bookCursor.getInt(bookCursor.getColumnIndex("bookid"));
            int type = bookCursor.getInt(bookCursor.getColumnIndex("type"));
            String downloadURL = bookCursor.getString(bookCursor.getColumnIndex("downurl"));
            String filePathName = bookCursor.getString(bookCursor.getColumnIndex("path"));
            int fileTotalSize = bookCursor.getInt(bookCursor.getColumnIndex("downtotalsize"));
            HashMap<String, Object> paramsMap = new HashMap<String, Object>();
            // getDRMAuth set to false means EbookDownloadTask.init finds the key but
            // isDrmAuthNeeded returns false, so restored tasks never request a DRM token.
            paramsMap.put("getDRMAuth", false);
            Cursor catalogCursor = null;
            try
            {
                catalogCursor = DBAdapter.getInstance().queryCatalogItemById(
                        bookCursor.getLong(bookCursor.getColumnIndex("_id")));
                if (catalogCursor != null && catalogCursor.moveToFirst())
                {
                    paramsMap.put("resourceName",
                            catalogCursor.getString(catalogCursor.getColumnIndex("resource_name")));
                    paramsMap.put("resourceId",
                            catalogCursor.getInt(catalogCursor.getColumnIndex("resource_id")));
                    paramsMap.put("resourceType",
                            catalogCursor.getInt(catalogCursor.getColumnIndex("resource_type")));
                    paramsMap.put("resourceVersion",
                            catalogCursor.getInt(catalogCursor.getColumnIndex("resource_version")));
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                // Closed in finally so the catalog cursor is released even when a column read
                // throws.
                Util.close(catalogCursor);
            }
            // Type-24 books go to the serial-epub download manager instead of this one.
            if (type == 24)
            {
                SerialEpubDownload task = new SerialEpubDownload(false);
                task.init(URL.appendURLParam(downloadURL), filePathName, fileTotalSize, true);
                // Restored tasks get status 2, the same status the isStart overload of startTask
                // gives; they are registered here but not started.
                task.mDownloadInfo.downloadStatus = 2;
                TaskManager.getInstance().getDownloadManager().addTask(task);
            }
            else
            {
                addTaskWithStatus(bookId, downloadURL, filePathName, fileTotalSize, 2,
                        paramsMap);
            }
            // Advances once per row; the loop runs exactly getCount times.
            bookCursor.moveToNext();
        }
        bookCursor.close();
    }

    @Override
    public DOWNLOAD_INFO getDownloadInfo(String filePath)
    {
        // This manager is checked first. The serial-epub manager's info replaces the result when
        // this manager has none, or when the serial-epub task for the same path has status 1.
        DOWNLOAD_INFO dl = super.getDownloadInfo(filePath);
        Download task = TaskManager.getInstance().getDownloadManager().get(filePath);
        if (dl == null || (task != null && task.mDownloadInfo.downloadStatus == 1))
        {
            dl = TaskManager.getInstance().getDownloadManager().getDownloadInfo(filePath);
        }
        return dl;
    }

    /**
     * 开始下载任务，如果当前下载任务已经达到并发数量，就把此任务加入等待队列
     */
    @Override
    public void startTask(String filePathName)
    {
        startTask(filePathName, null);
    }

    @Override
    public void startTask(String filePathName, String downloadURL)
    {
        // When the one slot is taken, a non-empty URL is recorded on the task before it is moved
        // to waiting. A null or empty URL leaves the stored URL as it was.
        if (getRunTaskCount() >= getMAXExecNum())
        {
            if (downloadURL != null && downloadURL.length() > 0)
            {
                setTaskURL(filePathName, downloadURL);
            }
            waitingTask(filePathName);
        }
        else
        {
            super.startTask(filePathName, downloadURL);
        }
    }

    /**
     * Fee-aware start. It returns filePathName in every case, whether the task is new or already
     * present.
     */
    public String startTask(int bookId, String filePathName, int fileTotalSize, String feeURL,
            String downloadURL, HashMap<String, Object> paramsMap)
    {
        String result = null;
        // An existing task for the path is left as it is: nothing is added, saved or started.
        if (isHaveTask(filePathName))
        {
            return filePathName;
        }
        // The new task gets status 0, not the 2 used by the other paths.
        addTaskDefault(bookId, downloadURL, filePathName, fileTotalSize, paramsMap);
        // With a fee URL, the path and the parameter-appended URL go to FeeManager, and this
        // method neither saves nor starts the task. Without one, the task is saved and then goes
        // through the concurrency-limited startTask.
        if (feeURL != null && feeURL.length() > 0)
        {
            FeeManager.getInstance().startFee(URL.appendURLParam(feeURL), filePathName, 1);
        }
        else
        {
            saveTask(filePathName);
            startTask(filePathName);
        }
        result = filePathName;
        return result;
    }

    /**
     * Shorthand for the full overload with no sync-book handling and no cloud temp path.
     */
    public String startTask(int bookId, String filePathName, int fileTotalSize,
            String downloadURL, boolean isStart, HashMap<String, Object> paramsMap)
    {
        return startTask(bookId, filePathName, fileTotalSize, downloadURL, isStart, paramsMap, false,
                null);
    }

    public String startTask(int bookId, String filePathName, int fileTotalSize,
            String downloadURL, boolean isStart, HashMap<String, Object> paramsMap,
            boolean isDownloadSyncBook, String mCloudTmpPath)
    {
        // Same duplicate guard as above: the path is returned and nothing changes.
        if (isHaveTask(filePathName))
        {
            return filePathName;
        }
        createAndAddTask(bookId, downloadURL, filePathName, fileTotalSize, 2,
                paramsMap, isDownloadSyncBook, mCloudTmpPath);
        saveTask(filePathName);
        // Sync-book downloads call the base class's startTask directly, not this class's override
        // that queues at the limit. Other tasks start through the override only when isStart is
        // true; otherwise they stay added and saved.
        if (isDownloadSyncBook)
        {
            super.startTask(filePathName);
        }
        else if (isStart)
        {
            startTask(filePathName);
        }
        return filePathName;
    }

    public String getEBK3FeeURL(int bookId)
    {
        // Example: bookId 42 gives URL.URL_CHAP_FEE followed by "42&rt=3", and then the common
        // parameters are appended.
        String feeURLTemplate = URL.URL_CHAP_FEE + bookId + "&rt=3";
        return URL.appendURLParam(feeURLTemplate);
    }

    public static void showTaskProgressDialog(String message, String filePath)
    {
        // The dialog always shows the opening tip. filePath is passed as the tag, which onCancel
        // casts back to a String and cancels as a task path.
        APP.showProgressDialog(AppStrings.STR_OPENING_TIP, new APP.ProgressCancelListener() {

            @Override
            public void onCancel(Object tag)
            {
                EbookDownloadManager.getInstance().cancelTask((String) tag);
            }
        }, filePath);
    }

    public boolean isOrderPack()
    {
        return orderPack;
    }

    /**
     * Only stored and returned by these accessors; nothing else in this class reads it.
     */
    private boolean orderPack;

    public void setOrderPack(boolean orderPack)
    {
        this.orderPack = orderPack;
    }

    protected void replaceTask(String oldPath, String newPath, Download task)
    {
        removeTask(oldPath);
        addTask(task);
    }

    /**
     * Status-0 variant, used by the fee-aware startTask.
     */
    private String addTaskDefault(int bookId, String downloadURL, String filePathName,
            int fileTotalSize, HashMap<String, Object> paramsMap)
    {
        return addTaskWithStatus(bookId, downloadURL, filePathName, fileTotalSize, 0,
                paramsMap);
    }

    private String addTaskWithStatus(int bookId, String downloadURL, String filePathName,
            int fileTotalSize, int status, HashMap<String, Object> paramsMap)
    {
        return createAndAddTask(bookId, downloadURL, filePathName, fileTotalSize, status,
                paramsMap, false, null);
    }

    /**
     * Builds every EbookDownloadTask this manager adds. The sync flag and cloud temp path are set
     * before init, and the status after init, so the passed status is the one the task carries
     * when it is added.
     */
    private String createAndAddTask(int bookId, String downloadURL, String filePathName,
            int fileTotalSize, int status, HashMap<String, Object> paramsMap,
            boolean isDownloadSyncBook, String mCloudTmpPath)
    {
        EbookDownloadTask task = new EbookDownloadTask();
        task.mIsDownloadSyncBook = isDownloadSyncBook;
        task.mCloudTmpPath = mCloudTmpPath;
        task.init(bookId, downloadURL, filePathName, fileTotalSize, paramsMap);
        task.mDownloadInfo.downloadStatus = status;
        addTask(task);
        return filePathName;
    }

    @Override
    public void changeTaskStatus(String filePathName)
    {
        // Forwards the same path to the serial-epub manager as well, so a task held by either
        // manager gets its status changed.
        super.changeTaskStatus(filePathName);
        TaskManager.getInstance().getDownloadManager().changeTaskStatus(filePathName);
    }
}
