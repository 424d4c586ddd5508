/*
 * Keeps the app's single registry of file download tasks, keyed by target file path, and mirrors
 * every add, status change and removal into a TaskStore so the registry survives restarts. Callers
 * add a FileDownloadInfor, then start, pause or cancel it by the same path key. Task callbacks
 * come back through notifyStart, notifyError and onChangeStatus, which persist the task and
 * forward numbered UI events to the current DownloadListener. Type 6 tasks share a cap of
 * MAX_APK_TASKS running at once: extra ones are parked and later started by startAPKWaitingTask.
 * Existing type 9 files can be pushed into the bookshelf database through
 * checkBookAndDeleteRecord.
 */
package com.torbedor.iReader.fileDownload;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.torbedor.iReader.DB.BookSpHelper;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.item.BookHolder;
import com.torbedor.iReader.core.download.logic.VoiceDownloadManager;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class FileDownloadManager {
    /**
     * Key under which a task's DownloadExtras carry the numeric book id that insertBookRecord
     * copies into the bookshelf record.
     */
    public static final String BOOK_ID = "bookId";

    /**
     * Upper bound on type 6 tasks in status 1 at the same time, enforced by waitForApkSlot and
     * respected by startAPKWaitingTask.
     */
    private static final int MAX_APK_TASKS = 3;

    private static FileDownloadManager instance;
    /**
     * All tasks keyed by their file path; the LinkedHashMap keeps insertion order, so every scan,
     * including which waiting task starts first, follows the order tasks were loaded or added.
     */
    private LinkedHashMap<String, FileDownload> taskMap = new LinkedHashMap<String, FileDownload>();
    /**
     * Receives the numbered UI events; replaced by setDownloadListener and reset to a new
     * DownloadService by setDefaultDownloadListener.
     */
    private DownloadListener downloadListener;
    /**
     * Persistent copy of taskMap; writes go here whenever a task is added, saved, changed or
     * deleted.
     */
    private TaskStore taskStore;

    /**
     * Restores saved tasks into taskMap before any caller can reach the instance, so lookups right
     * after getInstance already see earlier downloads.
     */
    private FileDownloadManager() {
        taskStore = new TaskStore();
        taskStore.loadTasks(taskMap);
        setDefaultDownloadListener();
    }

    /**
     * Lazily builds the singleton under a class lock with a second null check, so two threads
     * racing on the first call still create only one manager.
     */
    public static FileDownloadManager getInstance() {
        if (instance == null) {
            synchronized (FileDownloadManager.class) {
                if (instance == null) {
                    instance = new FileDownloadManager();
                } else {
                    return instance;
                }
            }
        }
        return instance;
    }

    /**
     * Shuts down the store and stops the download service; any failure is swallowed so quitting
     * never throws to the caller.
     */
    public synchronized void onQuit(Context ctx) {
        try {
            taskStore.quit();
            Intent intent = DownloadService.getServiceNC(ctx);
            ctx.stopService(intent);
        } catch (Exception e) {

        }
    }

    public synchronized ArrayList<FileDownload> getTasks(int sattus) {
        return getTasksByStatus(sattus);
    }

    /**
     * Returns null, not an empty list, when no task exists; otherwise a fresh list in map order
     * that the caller may modify without touching the map.
     */
    public synchronized ArrayList<FileDownload> getTasks() {
        if (taskMap.isEmpty())
            return null;

        ArrayList<FileDownload> lists = new ArrayList<FileDownload>();
        for (FileDownload task : taskMap.values()) {
            lists.add(task);
        }
        return lists;
    }

    /**
     * Collects the property objects themselves, not copies, of every task whose mType equals type;
     * null when the map is empty, possibly an empty list otherwise.
     */
    public synchronized ArrayList<FileDownloadInfor> getFilePropertys(int type) {
        if (taskMap.isEmpty())
            return null;

        ArrayList<FileDownloadInfor> lists = new ArrayList<FileDownloadInfor>();
        Iterator<Map.Entry<String, FileDownload>> iter = taskMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, FileDownload> entry = iter.next();
            FileDownload task = entry.getValue();
            if (task.mFileProperty.mType == type) {
                lists.add(task.mFileProperty);
            }
        }
        return lists;
    }

    /**
     * Same filter as getFilePropertys plus an exact match on the download status, so a status that
     * no task holds yields an empty list.
     */
    public synchronized ArrayList<FileDownloadInfor> getTasks(int status, int type) {
        if (taskMap.isEmpty())
            return null;

        ArrayList<FileDownloadInfor> lists = new ArrayList<FileDownloadInfor>();
        Iterator<Map.Entry<String, FileDownload>> iter = taskMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, FileDownload> entry = iter.next();
            FileDownload task = entry.getValue();
            if (task.mFileProperty.mType == type && task.mFileProperty.mDownload_INFO.downloadStatus == status) {
                lists.add(task.mFileProperty);
            }
        }
        return lists;
    }

    /**
     * Keeps tasks of the given type whose mAutoDownload flag is false; together with
     * getFileAutoDownloadPropertys it splits one type into two disjoint lists.
     */
    public synchronized ArrayList<FileDownloadInfor> getFileNoneAutoDownloadPropertys(int type) {
        if (taskMap.isEmpty())
            return null;
        ArrayList<FileDownloadInfor> lists = new ArrayList<FileDownloadInfor>();
        Iterator<Map.Entry<String, FileDownload>> iter = taskMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, FileDownload> entry = iter.next();
            FileDownload task = entry.getValue();
            if (task.mFileProperty.mType == type) {
                // has auto download
                if (!task.mFileProperty.mAutoDownload)
                    lists.add(task.mFileProperty);
            }
        }
        return lists;
    }


    /**
     * Mirror of getFileNoneAutoDownloadPropertys, keeping only tasks whose mAutoDownload flag is
     * set.
     */
    public synchronized ArrayList<FileDownloadInfor> getFileAutoDownloadPropertys(int type) {
        if (taskMap.isEmpty())
            return null;
        ArrayList<FileDownloadInfor> lists = new ArrayList<FileDownloadInfor>();
        Iterator<Map.Entry<String, FileDownload>> iter = taskMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, FileDownload> entry = iter.next();
            FileDownload task = entry.getValue();
            if (task.mFileProperty.mType == type) {
                // has auto download
                if (task.mFileProperty.mAutoDownload)
                    lists.add(task.mFileProperty);
            }
        }
        return lists;
    }

    /**
     * Compares each task's display name with the font family in the current read config and
     * returns the first match in map order, or null when none matches.
     */
    public synchronized FileDownloadInfor getCurrentFontInfo(int type) {
        if (taskMap.isEmpty())
            return null;

        FileDownloadInfor infor = null;

        Iterator<Map.Entry<String, FileDownload>> iter = taskMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, FileDownload> entry = iter.next();
            FileDownload task = entry.getValue();
            if (task.mFileProperty.mType == type) {
                if (task.mFileProperty.mShowName.equals(ConfigMgr.getInstance().getReadConfig().mFontFamily))
                    return task.mFileProperty;
            }
        }

        return infor;
    }

    /**
     * Null or empty ids and an empty map short-circuit to null before the map is consulted.
     */
    public synchronized FileDownload getTask(String id) {
        if (StringUtil.isEmptyNull(id))
            return null;

        if (taskMap.isEmpty())
            return null;

        return taskMap.containsKey(id) ? taskMap.get(id) : null;
    }

    public synchronized FileDownloadInfor getProperty(String id) {
        if (StringUtil.isEmptyNull(id))
            return null;

        if (taskMap.isEmpty())
            return null;

        return taskMap.containsKey(id) ? taskMap.get(id).mFileProperty : null;
    }

    /**
     * Forwards to the task's own onChangeStatus; unknown ids are ignored.
     */
    public synchronized void changeStatus(String id) {
        if (StringUtil.isEmptyNull(id))
            return;

        if (taskMap.isEmpty())
            return;

        if (taskMap.containsKey(id)) {
            FileDownload fileDownload = taskMap.get(id);
            fileDownload.onChangeStatus();
        }

    }

    /**
     * Only a task whose status is 1, the value hasRunTask counts as running, is paused; tasks in
     * any other status are left untouched.
     */
    public synchronized void pause(String id) {
        if (StringUtil.isEmpty(id))
            return;

        if (taskMap.isEmpty())
            return;

        if (taskMap.containsKey(id)) {
            FileDownload fileDownload = taskMap.get(id);
            if (fileDownload.mFileProperty.mDownload_INFO.downloadStatus == 1) {
                fileDownload.pause();
            }
        }

    }

    /**
     * A task already stored under the info's file path is reused and has the new values copied
     * into it, so its listeners and state survive a re-add; otherwise a new task is built.
     */
    public synchronized FileDownload add(FileDownloadInfor fileProUI) {
        if (fileProUI == null)
            return null;

        FileDownload task = null;
        if (taskMap.containsKey(fileProUI.getFilePath())) { // force recover
            task = taskMap.get(fileProUI.getFilePath());
            task.mFileProperty.switchValue(fileProUI);
        } else {
            task = new FileDownload(fileProUI);// new task
        }
        if (task == null)
            return null;

        // The task is stored under mDownload_INFO.filePathName and saved at once, so the store
        // matches the map even before the download starts.
        taskMap.put(fileProUI.mDownload_INFO.filePathName, task);
        taskStore.saveTask(task);

        return task;
    }

    /**
     * Same reuse-or-create logic as add, but the given status is set before saving so the
     * persisted record carries it.
     */
    public synchronized FileDownload add(FileDownloadInfor fileProUI, int nStatus) {
        if (fileProUI == null)
            return null;

        FileDownload task = null;
        if (taskMap.containsKey(fileProUI.getFilePath())) { // force recover
            task = taskMap.get(fileProUI.getFilePath());
            task.mFileProperty.switchValue(fileProUI);
        } else {
            task = new FileDownload(fileProUI); // new task
        }

        if (task == null)
            return null;

        task.setDownloadStatus(nStatus);
        taskMap.put(fileProUI.mDownload_INFO.filePathName, task);
        taskStore.saveTask(task);

        return task;
    }

    /**
     * Returns null when the id is unknown or the task was parked by waitForApkSlot, and returns an
     * already running task unchanged instead of starting it twice.
     */
    public synchronized FileDownload start(String id) {
        if (StringUtil.isEmptyNull(id))
            return null;

        if (taskMap.isEmpty())
            return null;

        FileDownload task = null;
        if (taskMap.containsKey(id)) {
            task = taskMap.get(id);
            // The slot check runs first, so a type 6 task beyond the cap is put into waiting
            // rather than started.
            if (waitForApkSlot(task)) {
                return null;
            }
            if (task.mDownloadInfo.downloadStatus == 1) {
                return task;
            }
            task.start();
        }
        return task;
    }

    /**
     * Returns true after calling waiting() on the task when MAX_APK_TASKS type 6 tasks already
     * run; non type 6 tasks and tasks without properties always pass.
     */
    private boolean waitForApkSlot(FileDownload task) {
        // APK整体下载数控制
        if (task.mFileProperty == null || task.mFileProperty.mType != 6) {
            return false;
        }
        Iterator<Map.Entry<String, FileDownload>> iter = taskMap.entrySet().iterator();
        int tasks = 0;
        while (iter.hasNext()) {
            Map.Entry<String, FileDownload> entry = iter.next();
            FileDownload task1 = entry.getValue();
            // Example: with two type 6 tasks in status 1 the count stops at 2 and the new task may
            // start; with three, the count reaches 3 on the third and the new task is parked.
            if (task1.mFileProperty.mType == 6) {
                // 当前是否正在下载
                if (task1.mFileProperty.mDownload_INFO.downloadStatus == 1) {
                    tasks++;
                    if (tasks >= MAX_APK_TASKS) {
                        // 将当前任务置为等待
                        task.waiting();
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 只是获取任务数，取值需要遍历HASH表。谨慎使用
     */
    public synchronized int getRunAPKTaskCount() {
        // Walks every key and counts tasks of type 6 in status 1, skipping any with missing info
        // or properties.
        int runCount = 0;
        if (taskMap == null) {
            return runCount;
        }
        Iterator<String> keyIter = taskMap.keySet().iterator();
        while (keyIter.hasNext()) {
            String id = keyIter.next();
            // getTask is synchronized too, but the lock is already held, so the reentrant call
            // does not block.
            FileDownload task = this.getTask(id);
            if (task != null && task.mDownloadInfo != null && task.mFileProperty != null) {
                if (task.mFileProperty.mType == 6 && task.mDownloadInfo.downloadStatus == 1) {
                    runCount++;
                }
            }
        }
        return runCount;
    }



    /**
     * Fills free type 6 slots with tasks in status 3, in map order, stopping as soon as the count
     * reaches MAX_APK_TASKS.
     */
    public synchronized void startAPKWaitingTask() {
        // 获取当前正在下载的APK总数
        int runCount = getRunAPKTaskCount();
        if (runCount >= MAX_APK_TASKS) {
            return;
        }
        if (taskMap == null) {
            return;
        }
        Iterator<String> keyIter = taskMap.keySet().iterator();
        while (keyIter.hasNext()) {
            String id = keyIter.next();
            FileDownload task = this.getTask(id);
            if (task != null && task.mDownloadInfo != null && task.mFileProperty != null) {
                if (task.mFileProperty.mType == 6 && task.mDownloadInfo.downloadStatus == 3) {
                    task.start();
                    runCount++;
                    // Example: with one task running and three waiting, the first two waiting
                    // tasks start, runCount reaches 3, and the third stays waiting.
                    if (runCount >= MAX_APK_TASKS) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Starts each type 6 task flagged for auto download whose file is not yet on disk; start
     * applies the cap, so tasks past it are parked instead of run.
     */
    public synchronized void startAutoApk() {
        if (taskMap.isEmpty())
            return;

        Iterator<Map.Entry<String, FileDownload>> iter = taskMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, FileDownload> entry = iter.next();
            FileDownload task = entry.getValue();
            if (task.mFileProperty.mType == 6) {
                if (!FILE.isExist(task.mFileProperty.getFilePath())) {
                    if (task.mFileProperty.mAutoDownload) { // has auto download
                        start(task.mFileProperty.mDownload_INFO.filePathName);
                    }
                }
            }
        }
    }

    public synchronized FileDownload cancel(String id) {
        return cancel(true, id);
    }

    /**
     * Cancels the task and deletes its temporary file but keeps it in the map and the store; with
     * bResponse set, the listener gets event 5 followed by event 4.
     */
    public synchronized FileDownload cancel(boolean bResponse, String id) {
        if (StringUtil.isEmptyNull(id))
            return null;

        if (taskMap.isEmpty())
            return null;

        FileDownload task = null;
        if (taskMap.containsKey(id)) {
            task = taskMap.get(id);
            task.cancel();
            FILE.delete(task.mFileProperty.mDownload_INFO.mTmpFilePath);
            if (bResponse)
                notifyTaskChanged(task.mFileProperty);
        }

        return task;
    }

    public synchronized FileDownload cancel(String id, boolean isDelTask) {

        return cancel(id, isDelTask, true);
    }

    /**
     * With isDelTask the persisted record and the map entry are also removed, so the task cannot
     * be restarted by id afterwards; a NullPointerException during this yields null.
     */
    public synchronized FileDownload cancel(String id, boolean isDelTask, boolean bResponse) {
        if (StringUtil.isEmptyNull(id))
            return null;

        FileDownload task = null;
        try {
            task = cancel(bResponse, id);
            if (isDelTask) {
                taskStore.deleteTask(id);
                taskMap.remove(id);
            }
        } catch (NullPointerException e) {
            return null;
        }

        return task;
    }

    public synchronized void setDownloadListener(DownloadListener dl) {
        downloadListener = dl;
    }

    public synchronized void setDefaultDownloadListener() {
        downloadListener = new DownloadService();
    }

    /**
     * True only when at least one task holds status 1; an empty map gives a null list and
     * therefore false.
     */
    public synchronized boolean hasRunTask() {
        ArrayList<FileDownload> lists = getTasks(1);
        if (lists != null && !lists.isEmpty())
            return true;
        else
            return false;
    }

    /**
     * Not synchronized, so it reads taskMap without the manager lock; it first broadcasts the
     * task's progress, sizes and status as an action_plugin_download intent keyed by the task's
     * file name.
     */
    public void onChangeStatus(String id) {
        FileDownload task = taskMap.get(id);
        if(task == null) {
            return;
        }

        // 通知插件的下载状态
        if (null != task.mDownloadInfo && null != task.mFileProperty) {
            Intent dIntent = new Intent("action_plugin_download");
            dIntent.putExtra("pluginId", task.mFileProperty.mFileName);
            if (null != task.mDownloadInfo) {
                dIntent.putExtra("downloadProgress", task.mDownloadInfo.mPercentage);
                dIntent.putExtra("downloadSize", task.mDownloadInfo.downloadStatus);
                dIntent.putExtra("totalSize", task.mDownloadInfo.fileTotalSize);
                dIntent.putExtra("status", task.mDownloadInfo.downloadStatus);
            }
            ActionManager.sendBroadcast(dIntent);
        }

        // The task is persisted only while a listener is set, and the listener then gets event 4
        // for the property.
        if (downloadListener != null) {
            taskStore.addTask(task);
            downloadListener.onUIEvent(task.mFileProperty, 4);
        }

    }

    /**
     * Persists the task whether or not a listener is set, then sends event 1 if one is present.
     */
    protected void notifyStart(String id) {
        FileDownload task = taskMap.get(id);
        if (task != null) {
            taskStore.addTask(task);
            if (downloadListener != null) {
                downloadListener.onUIEvent(task.mFileProperty, 1);

            }
        }
    }

    /**
     * Sends event 3 for a known task; nothing is persisted here.
     */
    protected void notifyError(String id) {
        if (downloadListener != null) {
            FileDownload task = taskMap.get(id);
            if (task != null)
                downloadListener.onUIEvent(task.mFileProperty, 3);
        }
    }

    /**
     * Saves the current state of a known task; unknown ids and a missing store are ignored.
     */
    protected void saveTaskRecord(String id) {
        FileDownload task = taskMap.get(id);
        if (task != null && taskStore != null) {
            taskStore.saveTask(task);
        }
    }

    /**
     * Same effect as saveTaskRecord, callable from outside the package.
     */
    public void saveTask(String id) {
        FileDownload task = taskMap.get(id);
        if (task != null && taskStore != null) {
            taskStore.saveTask(task);
        }
    }

    /**
     * Sends event 5 and then event 4 for the same property, in that order.
     */
    private void notifyTaskChanged(FileDownloadInfor info) {
        if (downloadListener != null&&info!=null ) {
            downloadListener.onUIEvent(info, 5);
            downloadListener.onUIEvent(info, 4);
        }
    }

    /**
     * Returns null for an empty map, otherwise every task whose download status equals the
     * argument, possibly none.
     */
    private ArrayList<FileDownload> getTasksByStatus(int sattus) {
        if (taskMap.isEmpty())
            return null;

        ArrayList<FileDownload> lists = new ArrayList<FileDownload>();
        for (FileDownload task : taskMap.values()) {
            if (task.mDownloadInfo.downloadStatus == sattus)
                lists.add(task);
        }
        return lists;
    }


    /**
     * Inserts a bookshelf record for every downloaded book file that exists.
     */
    public synchronized void checkBookAndDeleteRecord() {

        // Merging the auto and non-auto lists for type 9 yields every type 9 task, since each task
        // lands in exactly one of the two.
        ArrayList<FileDownloadInfor> transBook = new ArrayList<FileDownloadInfor>();

        ArrayList<FileDownloadInfor> tranAutoBook = getFileAutoDownloadPropertys(9);
        ArrayList<FileDownloadInfor> tranNoneAutoBook = getFileNoneAutoDownloadPropertys(9);
        if (tranAutoBook != null&&!tranAutoBook.isEmpty()) {
            transBook.addAll(tranAutoBook);
        }
        if (tranNoneAutoBook != null&&!tranNoneAutoBook.isEmpty()) {
            transBook.addAll(tranNoneAutoBook);
        }

        int size = transBook == null ? 0 : transBook.size();

        // Without an application context no record is inserted at all.
        Context ctx = APP.getAppContext();
        if (ctx != null) {
            for (int i = 0; i < size; i++) {
                FileDownloadInfor tran = transBook.get(i);
                String id = tran.getFilePath();
                if (FILE.isExist(id)) {
                    insertBookRecord(tran);
                }
            }
        }
    }

    /**
     * The store record is deleted only when the map actually held the path, and the return value
     * tells callers whether anything was removed.
     */
    private boolean removeTaskAndRecord(String path) {
        if (taskMap.remove(path) != null) {
            taskStore.deleteTask(path);
            return true;
        }
        return false;
    }

    /**
     * 删除下载任务
     *
     * @param path 下载任务地址
     */
    public synchronized void removeTask(String path) {
        removeTaskAndRecord(path);
    }


    /**
     * 直接调用需要删除推荐数据源
     *
     * @param bookHolder 所需删除的数据源
     */
    public synchronized void removeRecommedData(BookHolder bookHolder) {
        // Removes the download task at the holder's book path, then drops the recommendation
        // preference key built from its type and id.
        if (bookHolder == null) {
            return;
        }
        removeTaskAndRecord(bookHolder.mBookPath);
        BookSpHelper.getInstance().removeKey(FileDownloadManager.getRecommendSpKey(bookHolder.mBookType, bookHolder.mBookId));
    }


    /**
     * Only when a task was really removed is the current time stored under the recommendation key,
     * so an unknown path leaves preferences untouched.
     */
    public synchronized void removeRecommedDb(String path, int booktType, int bookId) {
        if (removeTaskAndRecord(path)) {
            BookSpHelper.getInstance().setLong(FileDownloadManager.getRecommendSpKey(booktType, bookId), System.currentTimeMillis());
        }
    }

    /**
     * Example: type 26 with id 100 gives sp_bkshelf_recommend_bk_26_100, while type 9 with id 100
     * gives sp_bkshelf_recommend_bk100, with no separator.
     */
    public static String getRecommendSpKey(int bookType, int bookId) {
        if (26 == bookType || 27 == bookType) {
            return "sp_bkshelf_recommend_bk_" + bookType + "_" + bookId;
        } else {
            return "sp_bkshelf_recommend_bk" + bookId;
        }
    }

    /**
     * 获取下载任务目录
     */
    public static String getFilePath(int type, String id) {
        // Any type other than 26 or 27, or an empty id, yields the empty string; otherwise the
        // path is the voice base path for that type followed by fils/ and the id.
        String filepath = "";
        if (26 == type || 27 == type) {
            if (!StringUtil.isEmptyNull(id)) {
                filepath = VoiceDownloadManager.instance().createPath(type).getBasePath() + "fils/" + id;
            }
        }
        return filepath;
    }



    /*
    判断当前书是否在列表里
     */
    public boolean isContainBook(String filePath) {
        // Null or empty paths report false without touching the map, and any exception from the
        // lookup also reports false.
        boolean containBook = false;
        if (!TextUtils.isEmpty(filePath)) {
            try {
                containBook = taskMap.containsKey(filePath);
            } catch (Exception e) {
                containBook = false;
            }
        }
        return containBook;
    }

    /**
     * Builds a bookshelf entry for a downloaded file and inserts it; every failure is printed and
     * swallowed so one bad file does not stop checkBookAndDeleteRecord.
     */
    private void insertBookRecord(FileDownloadInfor fileItem) {
        if (fileItem == null) {
            return;
        }
        try {
            String filePath = fileItem.mDownload_INFO.filePathName;

            String coverPath = PATH.getCoverPathName(filePath);
            // The type defaults to 9; only a zyepub extension changes it, to 24, and ebk3 or any
            // other extension keeps 9.
            int bookType = 9;
            String fileType = FILE.getExt(filePath);
            if ("ebk3".equalsIgnoreCase(fileType)) {
                bookType = 9;
            } else if ("zyepub".equalsIgnoreCase(fileType)) {
                bookType = 24;
            }
            BookItem bookItem = new BookItem(filePath);
            // A cover stored under the old path layout is renamed to the new cover path before the
            // record points at it.
            File oldFile = new File(PATH.getCoverPathByOld(filePath));
            File file = new File(coverPath);
            if (oldFile.exists()) {
                oldFile.renameTo(file);
            }
            bookItem.mCoverPath = coverPath;
            if (bookItem != null) {
                bookItem.mType = bookType;
                DownloadExtras exts = fileItem.mFileInforExt;
                if (exts != null) {
                    // A missing or non-numeric book id in the extras is ignored and leaves the
                    // item's default id.
                    try {
                        String bookId = exts.get(BOOK_ID);
                        int intBookId = Integer.parseInt(bookId);
                        bookItem.mBookID = intBookId;
                    } catch (Exception e) {
                    }
                }
                bookItem.mReadTime = System.currentTimeMillis();
                bookItem.mClass = "书架";
                // Callers in this class pass only type 9 items, so the source here is always 2.
                bookItem.mBookSrc = (fileItem.mType == 9) ? 2 : 0;
                DBAdapter.getInstance().insertBook(bookItem);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
