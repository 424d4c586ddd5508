/*
 * Singleton that schedules one foreground task and a keyed set of background tasks. Public methods
 * check the key and pass the real work to runOnUiThread, where the *Internal methods change
 * frontTask, backgroundTasks and executedBackgroundTasks. Starting a foreground task pauses
 * running background tasks. An observer added last to each managed task removes it from the
 * manager once it notifies, and for the foreground task it then resumes or launches the waiting
 * background tasks. The class also holds a clamped chapter cache count and a lazily created
 * download manager.
 */
package app.serialepub.task;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.core.serialEpub.SerialEpubDownloadManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;

import java.util.ArrayList;

import task.TaskObservable;
import task.TaskObserver;

/**
 * 任务管理类
 */
public final class TaskManager {

    /**
     * Upper bound applied by setCacheChapNum.
     */
    private static final int MAX_CACHE_CHAP_NUM = 5;

    //下载包管理
    private SerialEpubDownloadManager downloadManager;

    private int cacheChapNum = 1;

    private BaseTask frontTask; //前台任务只允许有一个
    /**
     * Holds queued background tasks by key. Entries leave on cancel, on removeBackgroundTask, on
     * promotion to foreground, or when the task notifies its cleanup observer.
     */
    private ArrayMap<String, BaseTask> backgroundTasks = new ArrayMap<>(); // 后台任务队列,可以包含多个任务
    /**
     * Keys launched by startBackgroundTaskInternal. addBackgroundTaskInternal refuses a key
     * present here, and startBackgroundTaskInternal will not launch it twice.
     */
    private ArrayMap<String, BaseTask> executedBackgroundTasks = new ArrayMap<>(); // 执行后台任务队列,可以有多个任务

    private TaskManager() {

    }

    /**
     * Holder class, so the instance is built on the first getInstance call; JVM class
     * initialisation makes that happen once.
     */
    private static class InstanceHolder {
        private static final TaskManager INSTANCE = new TaskManager();
    }

    public static TaskManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * 开始运行前台任务
     */
    public void startFrontTask(BaseTask readOrderTask, final TaskObserver taskObserver) {
        // A null task or empty key does nothing; otherwise the set is requested before the start,
        // so the start works on this task.
        if (readOrderTask != null && !StringUtil.isEmptyNull(readOrderTask.getKey())) {
            setFrontTask(readOrderTask);
            startFrontTaskWithObserver(taskObserver);
        }
    }

    /**
     * 开始运行前台任务
     */
    public void startFrontTask(BaseTask readOrderTask) {
        if (readOrderTask != null && !StringUtil.isEmptyNull(readOrderTask.getKey())) {
            setFrontTask(readOrderTask);
            startFrontTaskWithObserver(null);
        }
    }

    /**
     * Works on whatever frontTask is current when the runnable runs, so callers must set it first.
     */
    public void startFrontTaskWithObserver(final TaskObserver taskObserver) {
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                startFrontTaskInternal(taskObserver);
            }
        });
    }

    /**
     * 设置前台任务
     */
    public void setFrontTask(final BaseTask readOrderTask) {
        if (readOrderTask != null && !StringUtil.isEmptyNull(readOrderTask.getKey())) {
            // Checked on the calling thread. When the current front task has the same key it is
            // kept, and the new instance is dropped.
            if (isFrontTask(readOrderTask)) {
                LOG.D("SERIALEPUB", "setFrontTask  hasFrontTask::" + readOrderTask.getKey());
            } else {
                IreaderApplication.getInstance().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        setFrontTaskInternal(readOrderTask);
                    }
                });
            }
        }

    }

    public void cancelFrontTask() {
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                cancelFrontTaskInternal();
            }
        });
    }

    public void cancelTask(final String taskKey) {
        if (!StringUtil.isEmptyNull(taskKey)) {
            IreaderApplication.getInstance().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    cancelTaskInternal(taskKey);
                }
            });
        }
    }

    public void tryStartBackgroundTask(BaseTask readOrderTask) {
        if (readOrderTask != null && !StringUtil.isEmptyNull(readOrderTask.getKey())) {
            // The add is requested before the start, which looks the task up by key in
            // backgroundTasks; a key already queued keeps its existing instance.
            addBackgroundTask(readOrderTask);
            startBackgroundTask(readOrderTask.getKey());
        }
    }

    public void addBackgroundTask(final BaseTask readOrderTask) {
        if (readOrderTask != null && !StringUtil.isEmptyNull(readOrderTask.getKey())) {
            if (!isBackgroundTask(readOrderTask)) {
                IreaderApplication.getInstance().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        addBackgroundTaskInternal(readOrderTask);
                    }
                });
            }
        }
    }

    public void removeBackgroundTask(BaseTask readOrderTask) {
        if (readOrderTask != null && !StringUtil.isEmptyNull(readOrderTask.getKey())) {
            // Runs directly on the calling thread, not through runOnUiThread, and removes
            // observers without cancelling the task.
            readOrderTask.deleteObservers();
            executedBackgroundTasks.remove(readOrderTask.getKey());
            backgroundTasks.remove(readOrderTask.getKey());
        }
    }

    public boolean hasTask(String taskKey) {
        if (StringUtil.isEmptyNull(taskKey)) {
            return false;
        }
        // Only frontTask and backgroundTasks are searched, not executedBackgroundTasks.
        if ((frontTask != null && frontTask.getKey().equals(taskKey))
                || (backgroundTasks != null && backgroundTasks.containsKey(taskKey))) {
            return true;
        } else {
            return false;
        }
    }

    public BaseTask getTask(String taskKey) {
        if (!StringUtil.isEmptyNull(taskKey)) {
            if (frontTask != null && frontTask.getKey().equals(taskKey)) {
                return frontTask;
            }
            if (backgroundTasks != null) {
                return backgroundTasks.get(taskKey);
            }
        }
        return null;
    }

    public int getTaskStatus(String taskKey) {
        BaseTask readOrderTask = getTask(taskKey);
        if (readOrderTask != null) {
            return readOrderTask.getStatus();
        }
        // 没有该任务
        return -1;
    }

    /**
     * Throws on a null task or key; the public callers filter these out first.
     */
    private boolean isFrontTask(BaseTask readOrderTask) {
        if (readOrderTask == null || readOrderTask.getKey() == null) {
            throw new RuntimeException("ReadOrderTask or key can not be null");
        }
        String taskKey = readOrderTask.getKey();
        if (frontTask != null && taskKey.equals(frontTask.getKey())) {
            return true;
        }
        return false;
    }

    private boolean isBackgroundTask(BaseTask readOrderTask) {
        if (readOrderTask == null || readOrderTask.getKey() == null) {
            throw new RuntimeException("ReadOrderTask or key can not be null");
        }
        String taskKey = readOrderTask.getKey();
        if (backgroundTasks.containsKey(taskKey)) {
            return true;
        }
        return false;
    }

    private void startBackgroundTask(final String taskKey) {
        if (!StringUtil.isEmptyNull(taskKey)) {
            IreaderApplication.getInstance().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    startBackgroundTaskInternal(taskKey);
                }
            });
        }
    }

    private void pauseAllBackgroundTasks() {
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                pauseAllBackgroundTaskInternal();
            }
        });
    }

    private void resumeAllBackgroundTasks() {
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                resumeAllBackgroundTaskInternal();
            }
        });
    }

    private void setFrontTaskInternal(final BaseTask readOrderTask) {
        // A key already launched in the background is cancelled through cancelTask, which runs
        // later through runOnUiThread; a key that is only queued is just dropped from the queue.
        if (executedBackgroundTasks.containsKey(readOrderTask.getKey())) {
            LOG.E("SERIALEPUB", "setFrontTaskInner mHasExcuteBackgroundReadOrderTasks containsKey::" + readOrderTask.getKey());
            cancelTask(readOrderTask.getKey());
        } else if (backgroundTasks.containsKey(readOrderTask.getKey())) {
            LOG.E("SERIALEPUB", "setFrontTaskInner mBackgroundReadOrderTasks containsKey::" + readOrderTask.getKey());
            backgroundTasks.remove(readOrderTask.getKey());
        }
        if (frontTask != null) {
            LOG.E("SERIALEPUB", "setFrontTaskInner mfrontReadOrderTask != null ");
            // The old task's observers are removed before cancel, so its cleanup observer cannot
            // resume background tasks or clear the new frontTask.
            frontTask.deleteObservers();
            frontTask.cancel();
            frontTask = null;
        }
        frontTask = readOrderTask;
        // On any success or failure notice this observer clears frontTask and restarts background
        // work. The identity check ignores notices from a task that has since been replaced.
        frontTask.addObserverLast(new TaskObserver() {

            @Override
            public void update(TaskObservable observable, boolean isSuccess, Object arg) {
                if (frontTask != null && frontTask == observable) {
                    frontTask.deleteObservers();
                    frontTask = null;
                    resumeAllBackgroundTasks();
                }
            }
        });
    }

    private void startFrontTaskInternal(final TaskObserver taskObserver) {
        if (frontTask != null) {
            // Status 2 (logged PAUSED) and status 0 (IDLE) pause running background tasks, attach
            // the observer, then resume or execute. Status 3 (CANCELED) hides the progress dialog
            // and drops the task. Status 1 (RUNNING) only logs, and the given observer is then not
            // attached.
            if (frontTask.getStatus() == 2) {
                LOG.E("SERIALEPUB", "startFrontTaskInternal PAUSED ");
                pauseAllBackgroundTasks();
                if (taskObserver != null) {
                    frontTask.addObserver(taskObserver);
                }
                frontTask.resume();
            } else if (frontTask.getStatus() == 0) {
                LOG.D("SERIALEPUB", "startFrontTaskInternal IDLE ");
                pauseAllBackgroundTasks();
                if (taskObserver != null) {
                    frontTask.addObserver(taskObserver);
                }
                frontTask.execute();
            } else if (frontTask.getStatus() == 3) {
                LOG.E("SERIALEPUB", "startFrontTaskInternal CANCELED ");
                APP.hideProgressDialog();
                frontTask.deleteObservers();
                frontTask = null;
            } else if (frontTask.getStatus() == 1) {
                LOG.E("SERIALEPUB", "startFrontTaskInternal RUNNING:: " + frontTask.getKey());
            }
        } else {
            LOG.E("SERIALEPUB", "startFrontTaskInternal mfrontReadOrderTask == null ");
        }
    }

    private void cancelFrontTaskInternal() {
        // Skipped when there is no front task or it is already at status 3.
        if (frontTask != null && frontTask.getStatus() != 3) {
            LOG.D("SERIALEPUB", "cancelFrontTaskInternal");
            frontTask.cancel();
            // cancel can lead the cleanup observer to null frontTask, so it is checked again
            // before the failure notice is sent.
            if (frontTask != null) {
                frontTask.setChanged();
                frontTask.notifyObserversFail();
            }
            APP.sendEmptyMessage(920004);
        } else {
            LOG.E("SERIALEPUB", "cancelFrontTaskInternal  fail");
        }
    }

    private void cancelTaskInternal(final String taskKey) {
        if (StringUtil.isEmptyNull(taskKey)) {
            return;
        }
        if (frontTask != null && frontTask.getKey().equals(taskKey)) {
            LOG.D("SERIALEPUB", "cancelTaskInternal cancelFrontTask");
            // cancelFrontTask goes through runOnUiThread once more.
            cancelFrontTask();
        } else if (backgroundTasks != null && backgroundTasks.containsKey(taskKey)) {
            BaseTask task = backgroundTasks.get(taskKey);
            // A background task already at status 3 stays in both maps;
            // resumeAllBackgroundTaskInternal removes such tasks later.
            if (task != null && task.getStatus() != 3) {
                LOG.D("SERIALEPUB", "cancelTaskInternal cancelBackgroundTask");
                // Observers are removed before cancel so the cleanup observer does not run; the
                // maps are updated here instead.
                task.deleteObservers();
                task.cancel();
                backgroundTasks.remove(taskKey);
                executedBackgroundTasks.remove(taskKey);
            }
        }

    }

    private void addBackgroundTaskInternal(final BaseTask readOrderTask) {
        if (readOrderTask == null || readOrderTask.getKey() == null) {
            return;
        }
        // Moving the current front task's key to the background pauses that task and clears
        // frontTask without removing its observers.
        if (frontTask != null && frontTask.getKey().equals(readOrderTask.getKey())) {
            LOG.E("SERIALEPUB", "addBackgroundTaskInternal equals frontReadOrderTask");
            frontTask.pause();
            frontTask = null;
        }
        // A duplicate key keeps the first instance.
        if (!backgroundTasks.containsKey(readOrderTask.getKey()) && !executedBackgroundTasks.containsKey(readOrderTask.getKey())) {
            LOG.D("SERIALEPUB", "addBackgroundTaskInternal");
            backgroundTasks.put(readOrderTask.getKey(), readOrderTask);
        }

    }

    private void startBackgroundTaskInternal(final String taskKey) {
        // Nothing starts while the front task is at status 1 (RUNNING), or when the key was
        // already launched.
        if (frontTask != null && frontTask.getStatus() == 1) {
            LOG.E("SERIALEPUB", "startBackgroundTaskInternal fail");
        } else if (StringUtil.isEmptyNull(taskKey)) {
            LOG.E("SERIALEPUB", "startBackgroundTaskInternal fail");
        } else if (!executedBackgroundTasks.containsKey(taskKey)) {
            BaseTask task = backgroundTasks.get(taskKey);
            // The task must be queued in backgroundTasks and not already running.
            if (task != null && task.getStatus() != 1) {
                // Recorded before execute, so a second start of the same key is refused while this
                // run is live.
                executedBackgroundTasks.put(taskKey, task);
                // Any success or failure notice removes the task from both maps.
                task.addObserverLast(new TaskObserver() {

                    @Override
                    public void update(TaskObservable observable, boolean isSuccess, Object arg) {
                        if (task != null && task == observable) {
                            task.deleteObservers();
                            executedBackgroundTasks.remove(taskKey);
                            backgroundTasks.remove(taskKey);
                        }
                    }
                });
                LOG.D("SERIALEPUB", "startBackgroundTaskInternal");
                task.execute();
            } else {
                LOG.E("SERIALEPUB", "startBackgroundTaskInternal fail");
            }
        }
    }

    private void pauseAllBackgroundTaskInternal() {
        if (backgroundTasks != null) {
            LOG.D("SERIALEPUB", "pauseAllBackgroundTaskInternal");
            ArrayList<BaseTask> pauseBackTasks = null;
            // Running (status 1) tasks are collected first and paused after the loop, so pause
            // callbacks that change backgroundTasks do not run during iteration.
            for (BaseTask readOrderTask : backgroundTasks.values()) {
                if (readOrderTask != null && readOrderTask.getStatus() == 1) {
                    if (pauseBackTasks == null) {
                        pauseBackTasks = new ArrayList<BaseTask>();
                    }
                    pauseBackTasks.add(readOrderTask);
                }
            }
            if (pauseBackTasks != null) {
                for (BaseTask pauseTask : pauseBackTasks) {
                    pauseTask.pause();
                }
            }
        }
    }

    private void resumeAllBackgroundTaskInternal() {
        ArrayList<BaseTask> delBackTasks = null;
        for (final BaseTask readOrderTask : backgroundTasks.values()) {
            LOG.D("SERIALEPUB", "resumeAllBackgroundTaskInternal");
            if (readOrderTask != null) {
                // Status 2 and status 0 tasks are posted to the main looper, so resume or execute
                // and their map removals happen after this loop ends. Each gets an observer that
                // removes it from both maps when it notifies.
                if (readOrderTask.getStatus() == 2) {
                    LOG.E("SERIALEPUB", "resumeAllBackgroundTaskInternal PAUSED::" + readOrderTask.getKey());
                    new Handler(Looper.getMainLooper()).post(new Runnable() {

                        @Override
                        public void run() {
                            readOrderTask.addObserverLast(new TaskObserver() {

                                @Override
                                public void update(TaskObservable observable, boolean isSuccess, Object arg) {
                                    BaseTask task = (BaseTask) observable;
                                    task.deleteObservers();
                                    executedBackgroundTasks.remove(task.getKey());
                                    backgroundTasks.remove(task.getKey());
                                }
                            });
                            readOrderTask.resume();
                        }
                    });

                } else if (readOrderTask.getStatus() == 0) {
                    LOG.D("SERIALEPUB", "resumeAllBackgroundTaskInternal IDLE::" + readOrderTask.getKey());
                    new Handler(Looper.getMainLooper()).post(new Runnable() {

                        @Override
                        public void run() {
                            readOrderTask.addObserverLast(new TaskObserver() {

                                @Override
                                public void update(TaskObservable observable, boolean isSuccess, Object arg) {
                                    BaseTask task = (BaseTask) observable;
                                    task.deleteObservers();
                                    executedBackgroundTasks.remove(task.getKey());
                                    backgroundTasks.remove(task.getKey());
                                }
                            });
                            readOrderTask.execute();
                        }
                    });

                } else if (readOrderTask.getStatus() == 3) {
                    // Status 3 tasks are collected and dropped after the loop; status 1 tasks are
                    // left running.
                    if (delBackTasks == null) {
                        delBackTasks = new ArrayList<BaseTask>();
                    }
                    delBackTasks.add(readOrderTask);
                }
            }
        }
        if (delBackTasks != null) {
            for (BaseTask delTask : delBackTasks) {
                LOG.E("SERIALEPUB", "resumeAllBackgroundTaskInternal CANCELED::" + delTask.getKey());
                delTask.deleteObservers();
                executedBackgroundTasks.remove(delTask.getKey());
                backgroundTasks.remove(delTask.getKey());
            }
        }
    }

    protected void setCacheChapNum(int nextCacheMaxNum) {
        // Zero or negative values are ignored, and values above 5 are clamped: 8 becomes 5, 3
        // stays 3.
        if (nextCacheMaxNum > 0) {
            cacheChapNum = nextCacheMaxNum;
            if (cacheChapNum > MAX_CACHE_CHAP_NUM) {
                cacheChapNum = MAX_CACHE_CHAP_NUM;
            }
        }
    }

    public int getCacheChapNum() {
        return cacheChapNum;
    }

    public SerialEpubDownloadManager getDownloadManager() {
        // Created on the first call and reused afterwards.
        if (downloadManager == null) {
            downloadManager = new SerialEpubDownloadManager();
        }
        return downloadManager;
    }

    /**
     * Cancels every background task whose getBookId equals bookId, whether queued or launched; the
     * front task is not touched. For FeeTask, a bookId of 0 also matches tasks whose URL has no
     * parsable bid.
     */
    public void cancelAllBackgroundTask(final int bookId) {
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (backgroundTasks != null && backgroundTasks.size() > 0) {
                    ArrayList<BaseTask> delBackTasks = null;
                    // Matches are collected first, then their observers are removed and they are
                    // cancelled after the loop, so the map does not change during iteration.
                    for (BaseTask task : backgroundTasks.values()) {
                        if (task.getBookId() == bookId) {
                            if (delBackTasks == null) {
                                delBackTasks = new ArrayList<>();
                            }
                            delBackTasks.add(task);
                        }
                    }
                    if (delBackTasks != null) {
                        for (BaseTask delTask : delBackTasks) {
                            LOG.D("SERIALEPUB", "cancelAllBackgroundTask CANCELED::" + delTask.getKey());
                            delTask.deleteObservers();
                            delTask.cancel();
                            executedBackgroundTasks.remove(delTask.getKey());
                            backgroundTasks.remove(delTask.getKey());

                        }
                    }
                }
            }
        });
    }


}
