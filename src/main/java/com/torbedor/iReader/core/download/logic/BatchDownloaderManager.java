/*
 * Queues chapter downloads keyed by book and chapter, saves every change through BatchTaskDao, and
 * runs one task at a time. Public operations change a task's numeric status under the manager's
 * lock and then call scheduleNext. scheduleNext picks the first status 3 task in insertion order,
 * marks it 8 and hands it to prepareAndStart. That method gets a media URL and token from cached
 * purchase data or from a fee query, and start() launches the task with the manager as its
 * listener. The callbacks at the end update progress, remove finished tasks and mark failed ones.
 */
package com.torbedor.iReader.core.download.logic;

import android.os.Handler;
import android.os.Looper;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.voice.down.DownloadStatus;
import com.torbedor.iReader.voice.entity.AlbumAssetBean;
import com.torbedor.net.HttpConstants;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import action.ActionCallback;
import voice.fee.ChapterAsset;

/**
 * 批量下载（听书、知识付费的章节）：任务队列按加入顺序一次下载一个，存于 BatchTaskDao，
 * 开始前取得章节的购买凭据（本地缓存的 AlbumAssetBean，否则走购买查询），状态通知
 * OnDownloadStateChangedListener（回调参数为 bookId, chapterId）。All work runs on the main thread.
 */
public class BatchDownloaderManager implements DownloadListener {

    private static final String TAG = "BatchDownloaderManager";
    /** 同时下载的任务数 */
    private static final int MAX_RUNNING = 1;

    public interface BookTimeStampCallback {
        void onTimeStampUpdated();

        void onTimeStampUpdateFailed();
    }

    public interface TaskOperationListener {
        void onTaskEnqueued(List<DownloadTask> list);

        void onTaskAlreadyExist(List<DownloadTask> list);

        void onTaskCleared(int bookId, int chapterId);

        void onAllTaskCleared(ArrayList<DownloadTask> result);
    }

    private static volatile BatchDownloaderManager sInstance;

    /**
     * Insertion order is the queue order that scheduleNext walks; finished and cleared tasks are
     * removed, so the map holds only unfinished ones.
     */
    private final LinkedHashMap<String, DownloadTask> mTasks = new LinkedHashMap<String, DownloadTask>();
    /**
     * The copy-on-write lists are iterated outside the lock, so listeners can be added or removed
     * while a notification loop is running.
     */
    private final CopyOnWriteArrayList<PluginRely.OnDownloadStateChangedListener> mObservers = new CopyOnWriteArrayList<PluginRely.OnDownloadStateChangedListener>();
    private final CopyOnWriteArrayList<TaskOperationListener> mOperationListeners = new CopyOnWriteArrayList<TaskOperationListener>();
    /**
     * Every scheduleNext pass is posted here, so it runs on the main thread after the calling
     * operation has returned.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private BatchDownloaderManager() {
        // Tasks left from the last run come back stopped; the user restarts them.
        for (DownloadTask task : BatchTaskDao.getInstance().queryAll()) {
            // Rows at status 4, the value onDownloadFinish sets, are not loaded; rows at -1, the
            // value onError sets, keep that status; every other status becomes 2.
            if (task.getStatus() != 4) {
                if (task.getStatus() != -1) {
                    task.setStatus(2);
                }
                mTasks.put(key(task.mBookId, task.mChapterId), task);
            }
        }
    }

    /**
     * Double-checked locking on the volatile field creates the single instance on first use;
     * creating it loads the stored tasks.
     */
    public static BatchDownloaderManager instance() {
        if (sInstance == null) {
            synchronized (BatchDownloaderManager.class) {
                if (sInstance == null) {
                    sInstance = new BatchDownloaderManager();
                }
            }
        }
        return sInstance;
    }

    private static String key(int bookId, int chapterId) {
        // Book 12, chapter 3 gives "12_3"; the type is not part of the key, so one chapter can
        // hold only one task whatever its type.
        return bookId + "_" + chapterId;
    }

    // ------------------------------------------------------------ observers

    public void addDownloadObserver(PluginRely.OnDownloadStateChangedListener listener) {
        if (listener != null && !mObservers.contains(listener)) mObservers.add(listener);
    }

    public void removeDownloadObserver(PluginRely.OnDownloadStateChangedListener listener) {
        mObservers.remove(listener);
    }

    public void addTaskEnqueuObserver(TaskOperationListener listener) {
        if (listener != null && !mOperationListeners.contains(listener)) mOperationListeners.add(listener);
    }

    public void removeTaskEnqueuObserver(TaskOperationListener listener) {
        mOperationListeners.remove(listener);
    }

    // ------------------------------------------------------------ queries

    public synchronized List<DownloadTask> getTaskList() {
        // Returns a copy in queue order, so callers can iterate it while the map keeps changing.
        return new ArrayList<DownloadTask>(mTasks.values());
    }

    public synchronized int getNoneFinishTaskCount() {
        return mTasks.size();
    }

    public synchronized boolean isTaskExist(int bookId, int chapterId, int type) {
        DownloadTask task = mTasks.get(key(bookId, chapterId));
        return task != null && task.type == type;
    }

    public boolean isDownloaded(int bookId, int chapterId, int type) {
        DownloadProcesser processer = DownloadProcesserFactory.createProcesser(type, bookId);
        // A missing processor for the type, or any exception from the file check, counts as not
        // downloaded.
        try {
            return processer != null && processer.getFileManager().isDownloaded(bookId, chapterId);
        } catch (Exception e) {
            return false;
        }
    }

    /** 0 到 100 */
    public synchronized float getDownloadPercent(int bookId, int chapterId) {
        DownloadTask task = mTasks.get(key(bookId, chapterId));
        // mPercentage runs from 0 to 1, so 0.45 gives 45; an unknown task gives 0.
        return task == null || task.mDownloadInfo == null ? 0 : (float) (task.mDownloadInfo.mPercentage * 100);
    }

    public synchronized DownloadStatus getDownloadStatus(int bookId, int chapterId, int type) {
        DownloadTask task = mTasks.get(key(bookId, chapterId));
        // A queued task's own status wins; otherwise the file check decides between FINISH and
        // DEFAULT.
        if (task != null && task.mStatus != null) {
            return task.mStatus;
        }
        return isDownloaded(bookId, chapterId, type) ? DownloadStatus.FINISH : DownloadStatus.DEFAULT;
    }

    /** 如 "1.2M/3.4M"；大小未知时为空 */
    public synchronized String getDownloadProgress(int bookId, int chapterId) {
        DownloadTask task = mTasks.get(key(bookId, chapterId));
        if (task == null || task.mDownloadInfo == null || task.mDownloadInfo.fileTotalSize <= 0) {
            return "";
        }
        // Byte counts are divided by 1048576, so 1572864 of 3145728 bytes gives "1.5M/3.0M".
        return String.format(Locale.US, "%.1fM/%.1fM", task.mDownloadInfo.fileCurrSize / 1048576f,
                task.mDownloadInfo.fileTotalSize / 1048576f);
    }

    // ------------------------------------------------------------ operations

    public void startDownloadWithCheckNetwork(int bookId, String bookName, int chapterId, String chapterName, int type) {
        List<DownloadTask> list = new ArrayList<DownloadTask>(1);
        DownloadTask task = new DownloadTask(bookId, bookName, chapterId, chapterName, type);
        task.isBatchTask = false;
        list.add(task);
        startDownloadListWithCheckNetwork(list);
    }

    /** 加入队列；没有网络时只排队，并提示 */
    public void startDownloadListWithCheckNetwork(List<DownloadTask> list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        List<DownloadTask> added = new ArrayList<DownloadTask>();
        List<DownloadTask> existing = new ArrayList<DownloadTask>();
        synchronized (this) {
            for (DownloadTask task : list) {
                String key = key(task.mBookId, task.mChapterId);
                // A chapter that is already queued or already on disk is reported back and not
                // queued again.
                if (mTasks.containsKey(key) || isDownloaded(task.mBookId, task.mChapterId, task.type)) {
                    existing.add(task);
                    continue;
                }
                // New tasks enter at status 3, the value scheduleNext looks for, and are saved
                // before any listener hears of them.
                task.setStatus(3);
                mTasks.put(key, task);
                BatchTaskDao.getInstance().insert(task);
                added.add(task);
            }
        }
        for (DownloadTask task : added) {
            for (PluginRely.OnDownloadStateChangedListener l : mObservers) l.onWait(task.mBookId, task.mChapterId);
        }
        for (TaskOperationListener l : mOperationListeners) {
            // With three tasks of which two already exist, listeners get onTaskEnqueued with one
            // task and no onTaskAlreadyExist; onTaskAlreadyExist fires only when nothing was
            // added.
            if (!added.isEmpty()) l.onTaskEnqueued(added);
            if (!existing.isEmpty() && added.isEmpty()) l.onTaskAlreadyExist(existing);
        }
        // Without a network, the tasks stay queued at status 3 and start on a later scheduleNext
        // from any other operation.
        if (Device.getNetType() == HttpConstants.NET_TYPE_INVALID) {
            APP.showToast(R.string.download_net_error_tips);
            return;
        }
        scheduleNext();
    }

    /**
     * 先购买 toBuyIdList 里的章节，成功后把 chapterList 中选中的章节（check status 1）加入下载。
     */
    public void multiFeeWithCheckNetwork(final DownloadProcesser processer, ArrayList<Integer> toBuyIdList, final List<? extends DownloadData> chapterList) {
        if (Device.getNetType() == -1) {
            APP.showToast(R.string.download_net_error_tips);
            return;
        }
        // All the chapters are bought in one fee call; only on success are the checked chapters
        // marked as owned and queued, so a failed purchase queues nothing.
        processer.fee(true, toBuyIdList, "batch", 0, new ActionCallback<ChapterAsset>() {
            @Override
            public void onActionSuccess(ChapterAsset data) {
                List<DownloadTask> tasks = new ArrayList<DownloadTask>();
                for (DownloadData item : chapterList) {
                    if (item.getCheckedStatus() == 1) {
                        item.setAsset(true);
                        tasks.add(new DownloadTask(Integer.parseInt(item.getBookId()), item.getBookName(),
                                item.getChapterId(), item.getChapterName(), item.getType()));
                    }
                }
                startDownloadListWithCheckNetwork(tasks);
            }

            @Override
            public void onActionFailed(ChapterAsset data) {
                APP.showToast(R.string.chap_download_buy_fail);
            }
        });
    }

    public void restartDownload(int bookId, int chapterId) {
        DownloadTask task;
        synchronized (this) {
            task = mTasks.get(key(bookId, chapterId));
            // Tasks at 1 or 8 already hold the slot and are left alone; any other task, including
            // one at -1, goes back to 3 in its current queue position.
            if (task == null || task.getStatus() == 1 || task.getStatus() == 8) {
                return;
            }
            task.setStatus(3);
            BatchTaskDao.getInstance().update(task);
        }
        for (PluginRely.OnDownloadStateChangedListener l : mObservers) l.onWait(bookId, chapterId);
        scheduleNext();
    }

    public void stopDownload(int bookId, int chapterId) {
        DownloadTask task;
        synchronized (this) {
            task = mTasks.get(key(bookId, chapterId));
            if (task == null) {
                return;
            }
            // Only a task at status 1 has a transfer to pause; one at 8 is waiting on its fee
            // query, and status 2 makes start() drop it when that query returns.
            if (task.getStatus() == 1) {
                task.pause();
            }
            task.setStatus(2);
            BatchTaskDao.getInstance().update(task);
        }
        for (PluginRely.OnDownloadStateChangedListener l : mObservers) l.onStop(bookId, chapterId);
        scheduleNext();
    }

    public void startAllDownloads() {
        synchronized (this) {
            for (DownloadTask task : mTasks.values()) {
                // Tasks at 1 or 8 keep their in-memory status, and every other task, failed ones
                // included, goes back to 3.
                if (task.getStatus() != 1 && task.getStatus() != 8) {
                    task.setStatus(3);
                }
            }
            BatchTaskDao.getInstance().updateAllStatus(3);
        }
        scheduleNext();
    }

    public void stopAllDownloads() {
        List<DownloadTask> stopped;
        synchronized (this) {
            stopped = new ArrayList<DownloadTask>(mTasks.values());
            for (DownloadTask task : stopped) {
                if (task.getStatus() == 1) {
                    task.pause();
                }
                task.setStatus(2);
            }
            // No scheduleNext follows, since every task is now at status 2.
            BatchTaskDao.getInstance().updateAllStatus(2);
        }
        for (DownloadTask task : stopped) {
            for (PluginRely.OnDownloadStateChangedListener l : mObservers) l.onStop(task.mBookId, task.mChapterId);
        }
    }

    /** 从队列删除一个任务及其未完成的文件 */
    public void clearTask(int bookId, int chapterId) {
        synchronized (this) {
            // Taking the task out of the map first also makes a pending start() for it return
            // early, because its key no longer maps to it.
            DownloadTask task = mTasks.remove(key(bookId, chapterId));
            if (task == null) {
                return;
            }
            task.cancel();
            BatchTaskDao.getInstance().delete(task);
        }
        for (TaskOperationListener l : mOperationListeners) l.onTaskCleared(bookId, chapterId);
        scheduleNext();
    }

    public void clearAllTasks() {
        ArrayList<DownloadTask> cleared;
        synchronized (this) {
            cleared = new ArrayList<DownloadTask>(mTasks.values());
            for (DownloadTask task : cleared) {
                task.cancel();
            }
            // With the queue empty there is nothing to schedule, so only the operation listeners
            // are told, with the cancelled tasks.
            mTasks.clear();
            BatchTaskDao.getInstance().deleteAll();
        }
        for (TaskOperationListener l : mOperationListeners) l.onAllTaskCleared(cleared);
    }

    // ------------------------------------------------------------ running

    private void scheduleNext() {
        // The scan and the change to 8 happen in one locked step, so a later pass sees the slot as
        // taken.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                DownloadTask next = null;
                synchronized (BatchDownloaderManager.this) {
                    int running = 0;
                    for (DownloadTask task : mTasks.values()) {
                        // Statuses [2, 8, 3] count one running task, so nothing starts; [2, -1, 3,
                        // 3] picks the first 3.
                        if (task.getStatus() == 1 || task.getStatus() == 8) running++;
                        else if (next == null && task.getStatus() == 3) next = task;
                    }
                    if (running >= MAX_RUNNING || next == null) {
                        return;
                    }
                    next.setStatus(8);
                }
                // prepareAndStart runs outside the lock; the task at 8 keeps the slot until
                // start(), onError or a cancelled fee query moves it off that status.
                prepareAndStart(next);
            }
        });
    }

    /** 取得凭据后开始下载；缓存里没有有效凭据时先走购买查询 */
    private void prepareAndStart(final DownloadTask task) {
        for (PluginRely.OnDownloadStateChangedListener l : mObservers) l.onLoadTasker(task.mBookId, task.mChapterId);
        final DownloadFileManager fileManager = task.getProcessor().getFileManager();
        // A cached, valid AlbumAssetBean lets the task skip the fee query.
        AlbumAssetBean asset = fileManager.getOrderInfo(task.mBookId, task.mChapterId);
        if (asset != null && asset.isValid()) {
            start(task, asset.mUrl, asset.mToken);
            return;
        }
        task.getProcessor().fee(false, task.mChapterId, "download", 0, new ActionCallback<ChapterAsset>() {
            @Override
            public void onActionSuccess(ChapterAsset data) {
                // A success without a media URL is handled as a failure, which sets the task to -1
                // through onError.
                if (data == null || data.mMediaUrl == null) {
                    onActionFailed(data);
                    return;
                }
                AlbumAssetBean bean = new AlbumAssetBean();
                bean.mAlbumId = task.mBookId;
                bean.mAudioId = task.mChapterId;
                bean.mType = task.type;
                bean.mUrl = data.mMediaUrl;
                bean.mToken = data.mToken;
                bean.mTokenType = data.mTokenType;
                bean.mVipCode = data.mVipCode;
                bean.mQuality = data.mQuality;
                bean.mStatus = data.mStatus;
                // The purchase data is saved, so the next download of this chapter finds it
                // through getOrderInfo and skips the query.
                fileManager.saveOrderInfo(bean);
                start(task, data.mMediaUrl, data.mToken);
            }

            @Override
            public void onActionFailed(ChapterAsset data) {
                // When the answer carries no error, onError gets a new Exception with the text
                // "fee failed".
                onError(task.mBookId, task.mChapterId, task.type,
                        data != null && data.mError != null ? data.mError : new Exception("fee failed"));
            }

            @Override
            public void onActionCancel(ChapterAsset data) {
                synchronized (BatchDownloaderManager.this) {
                    // A cancelled fee query sets status 2, which frees the slot, and the next task
                    // is then scheduled.
                    task.setStatus(2);
                    BatchTaskDao.getInstance().update(task);
                }
                for (PluginRely.OnDownloadStateChangedListener l : mObservers) l.onCancelFee(task.mBookId, task.mChapterId);
                scheduleNext();
            }
        });
    }

    private void start(DownloadTask task, String url, String token) {
        // The identity check also catches a task that was cleared and re-added under the same key:
        // the new instance differs, so the old callback cannot start it.
        synchronized (this) {
            // Stopped or cleared while the fee query ran.
            if (mTasks.get(key(task.mBookId, task.mChapterId)) != task || task.getStatus() != 8) {
                return;
            }
            task.mMediaUrl = url;
            task.mMediaToken = token;
            // Passing the manager as the DownloadListener sends progress, size, finish and error
            // back to the callbacks below; status 1 is set only after start has been called.
            task.start(this);
            task.setStatus(1);
            BatchTaskDao.getInstance().update(task);
        }
        for (PluginRely.OnDownloadStateChangedListener l : mObservers) l.onStart(task.mBookId, task.mChapterId);
    }

    @Override
    public void onDownloadPositionChanged(DownloadTask bean) {
        // The percent is truncated, so 0.456 gives 45; it is kept in mProgress and sent to
        // observers but not written to the DAO.
        int percent = (int) (bean.mDownloadInfo.mPercentage * 100);
        bean.mProgress = percent;
        for (PluginRely.OnDownloadStateChangedListener l : mObservers) l.onProgressChanged(bean.mBookId, bean.mChapterId, percent);
    }

    @Override
    public void onFileTotalSize(DownloadTask bean) {
        bean.mFileSize = bean.mDownloadInfo.fileTotalSize;
        BatchTaskDao.getInstance().update(bean);
    }

    @Override
    public void onDownloadFinish(DownloadTask bean) {
        synchronized (this) {
            // The task leaves both the map and the DAO, so getNoneFinishTaskCount drops by one and
            // the next pass can use the slot.
            bean.setStatus(4);
            mTasks.remove(key(bean.mBookId, bean.mChapterId));
            BatchTaskDao.getInstance().delete(bean);
        }
        for (PluginRely.OnDownloadStateChangedListener l : mObservers) l.onCompleted(bean.mBookId, bean.mChapterId);
        scheduleNext();
    }

    /** DownloadTask reports (bookId, chapterId, type, e). */
    @Override
    public void onError(int bookId, int chapterId, int type, Exception e) {
        LOG.E(TAG, "download " + bookId + "_" + chapterId + " failed: " + e);
        synchronized (this) {
            DownloadTask task = mTasks.get(key(bookId, chapterId));
            if (task != null) {
                // The task stays queued at -1, which scheduleNext skips, until restartDownload or
                // startAllDownloads sets it back to 3; a task that was already cleared is not
                // found, and only the observers hear of the failure.
                task.setStatus(-1);
                BatchTaskDao.getInstance().update(task);
            }
        }
        for (PluginRely.OnDownloadStateChangedListener l : mObservers) l.onError(bookId, chapterId, e);
        scheduleNext();
    }
}
