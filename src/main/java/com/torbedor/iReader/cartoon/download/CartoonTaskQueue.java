/*
 * A per-cartoon queue of paint downloaders, keyed by paint id in ascending order, that lets at
 * most one download run at a time. Callers send a TaskAction to handleAction(), which dispatches
 * it under the tasks lock to add, start, pause, retry, cancel or remove tasks. The free slot is
 * always computed as 1 minus the number of tasks in status 1. Cancelling a paint also cancels its
 * head download through CartoonHeadManager. The count methods read each downloader's DOWNLOAD_INFO
 * status.
 */
package com.torbedor.iReader.cartoon.download;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.TreeMap;

class CartoonTaskQueue {

    protected boolean stopped;
    /**
     * Used to build paint and head file paths for this cartoon.
     */
    private String cartoonId;
    // Download status codes: 1 downloading, 2 paused, 3 waiting, 4 finished
    protected final TreeMap<Integer, CartoonPaintDownloader> tasks = new TreeMap<Integer, CartoonPaintDownloader>();
    protected CartoonTaskQueue(String cartoonId) {
        this.cartoonId = cartoonId;
    }

    public String getCartoonId() {
        return cartoonId;
    }

    /**
     * Returns a new list ordered by paint id, so callers can change it without affecting the
     * queue.
     */
    protected ArrayList<CartoonPaintDownloader> getSortedTasks() {
        ArrayList<CartoonPaintDownloader> tasks = new ArrayList<CartoonPaintDownloader>(
                this.tasks.values());
        if (tasks.size() >= 2) {
            Collections.sort(tasks,
                    new Comparator<CartoonPaintDownloader>() {
                        @Override
                        public int compare(CartoonPaintDownloader lhs,
                                           CartoonPaintDownloader rhs) {
                            return (lhs.mPaintId > rhs.mPaintId) ? 1 : -1;
                        }
                    });
        }
        return tasks;
    }

    /**
     * Collects tasks whose status is not 4, in any other state, and orders them with
     * CartoonUtil.sortPaintTasker.
     */
    protected ArrayList<CartoonPaintDownloader> getUnfinishedTasks() {
        ArrayList<CartoonPaintDownloader> tasks = new ArrayList<CartoonPaintDownloader>();
        Iterator<Entry<Integer, CartoonPaintDownloader>> iterator = this.tasks
                .entrySet().iterator();
        while (iterator.hasNext()) {
            Entry<Integer, CartoonPaintDownloader> entry = iterator.next();
            CartoonPaintDownloader tasker = entry.getValue();
            if(tasker.getDownload().downloadStatus != 4){
                tasks.add(tasker);
            }

        }
        if (tasks.size() >= 2) {
            CartoonUtil.sortPaintTasker(tasks);
        }
        return tasks;
    }

    /**
     * Returns null when no task exists for the paint id.
     */
    protected DOWNLOAD_INFO getDownloadInfo(int paintId) {
        CartoonPaintDownloader tasker = tasks.get(paintId);
        return tasker == null ? null : tasker.getDownload();
    }

    protected boolean hasTask(int paintId) {
        return tasks.containsKey(paintId);
    }

    /**
     * Every change to the queue goes through here while holding the tasks lock. mAttr is cast to a
     * list of downloaders for both add actions.
     */
    protected void handleAction(TaskAction action) {
        synchronized (tasks) {
            switch (action.actionType) {
                case TaskAction.ACTION_ADD_TASKS:
                    // The status from the action applies to new tasks only: 2 pauses them, 3 marks
                    // them waiting, and any other value leaves them as they are.
                    addTasks((ArrayList<CartoonPaintDownloader>) action.mAttr, action.downloadStatus);
                    break;
                case TaskAction.ACTION_START_TASKS:
                    startTasks();
                    break;
                case TaskAction.ACTION_CANCEL_TASK:
                    cancelTask(action.paintId);
                    break;
                case TaskAction.ACTION_PAUSE_ALL:
                    pauseAll();
                    break;
                case TaskAction.ACTION_CANCEL_ALL:
                    cancelAll();
                    break;
                case TaskAction.ACTION_RETRY_TASK:
                    retryTask(action.paintId);
                    break;
                case TaskAction.ACTION_START_WAITING:
                    startWaiting();
                    break;
                // After a removal, startWaiting fills the slot the task may have freed.
                case TaskAction.ACTION_REMOVE_TASK:
                    removeTask(action.paintId);
                    startWaiting();
                    break;
                case TaskAction.ACTION_ADD_WAITING_TASKS:
                    ArrayList<CartoonPaintDownloader> taskers = (ArrayList<CartoonPaintDownloader>) action.mAttr;
                    // New tasks are added as waiting and then started as far as the single slot
                    // allows.
                    if (taskers != null && taskers.size() > 0) addTasks(taskers, 3);
                    startWaiting();
                    break;
                default:
                    break;
            }
        }
    }

    protected void stop() {
        stopped = true;
    }

    /**
     * A plain holder for one queue command. paintId is read by cancel, retry and remove;
     * downloadStatus by add; mAttr carries the downloader list for the add actions.
     */
    protected static class TaskAction {

        protected static final int ACTION_ADD_TASKS = 1;
        protected static final int ACTION_START_TASKS = 2;
        protected static final int ACTION_PAUSE_ALL = 3;
        protected static final int ACTION_CANCEL_TASK = 4;
        protected static final int ACTION_CANCEL_ALL = 5;
        protected static final int ACTION_RETRY_TASK = 7;
        protected static final int ACTION_REMOVE_TASK = 9;
        protected static final int ACTION_START_WAITING = 17;
        protected static final int ACTION_ADD_WAITING_TASKS = 8;

        protected int actionType;
        protected int paintId;
        protected int downloadStatus;
        public Object mAttr;
    }

    /**
     * Counts every status except 4, so downloading, paused and waiting tasks all count as
     * unfinished.
     */
    protected int getUnfinishedCount() {
        int noFinishSize = 0;
        Iterator<Entry<Integer, CartoonPaintDownloader>> iterator = tasks
                .entrySet().iterator();
        while (iterator.hasNext()) {
            Entry<Integer, CartoonPaintDownloader> entry = iterator.next();
            CartoonPaintDownloader tasker = entry.getValue();
            if (tasker.getDownload().downloadStatus != 4) {
                noFinishSize++;
            }
        }
        return noFinishSize;
    }

    protected int getDownloadingCount() {
        int size = 0;
        Iterator<Entry<Integer, CartoonPaintDownloader>> iterator = tasks
                .entrySet().iterator();
        while (iterator.hasNext()) {
            Entry<Integer, CartoonPaintDownloader> entry = iterator.next();
            CartoonPaintDownloader tasker = entry.getValue();
            if (tasker.getDownload().downloadStatus == 1) {
                size++;
            }
        }
        return size;
    }

    protected int getWaitingCount() {
        int size = 0;
        Iterator<Entry<Integer, CartoonPaintDownloader>> iterator = tasks
                .entrySet().iterator();
        while (iterator.hasNext()) {
            Entry<Integer, CartoonPaintDownloader> entry = iterator.next();
            CartoonPaintDownloader tasker = entry.getValue();
            if (tasker.getDownload().downloadStatus == 3) {
                size++;
            }
        }
        return size;
    }

    /**
     * Walks tasks in ascending paint id and skips finished and running ones. The downloading count
     * is read again for each entry. The one-at-a-time limit therefore holds only if startDownload
     * sets status 1 before the next entry is checked; the remaining tasks are set to waiting.
     */
    private void startTasks() {
        synchronized (tasks) {
            Iterator<Entry<Integer, CartoonPaintDownloader>> iterator = tasks
                    .entrySet().iterator();
            while (iterator.hasNext()) {
                Entry<Integer, CartoonPaintDownloader> entry = iterator.next();
                CartoonPaintDownloader tasker = entry.getValue();
                DOWNLOAD_INFO downloadInfo = tasker.getDownload();
                if ((downloadInfo.downloadStatus != 4) && (downloadInfo.downloadStatus != 1)) {
                    // at most one download runs at a time
                    int maxSize = 1 - getDownloadingCount();
                    if (maxSize <= 0) {
                        tasker.waiting();
                    } else {
                        tasker.startDownload();
                    }
                }
            }
        }
    }

    private void startWaiting() {
        LOG.I("Tasker", "---startWaiting----");
        synchronized (tasks) {
            // maxSize is at most 1 and is positive only when nothing is downloading.
            int maxSize = 1 - getDownloadingCount();
            if (maxSize > 0) {
                int tmpIndex = 0;
                Iterator<Entry<Integer, CartoonPaintDownloader>> iterator = tasks
                        .entrySet().iterator();
                while (iterator.hasNext()) {
                    Entry<Integer, CartoonPaintDownloader> entry = iterator
                            .next();
                    // Stops once as many waiting tasks have started as there are free slots.
                    if (tmpIndex >= maxSize) {
                        break;
                    }
                    CartoonPaintDownloader tasker = entry.getValue();
                    int netType = DeviceInfor
                            .getNetType(APP.getAppContext());
                    DOWNLOAD_INFO info = tasker.getDownload();
                    if (info == null) continue;
                    // -1: no network available
                    if (netType == HttpConstants.NET_TYPE_INVALID
                            && info.downloadStatus != 4) {
                        tasker.pause2();
                    } else {
                        // Only waiting tasks (status 3) are started; paused ones (status 2) stay
                        // paused.
                        if (info.downloadStatus == 3) {
                            tmpIndex++;
                            tasker.startDownload();
                        }
                    }
                }
            }
        }
    }

    /**
     * Skips any paint whose file already exists and any paint id already queued. Each new task's
     * head URL is registered with CartoonHeadCache before the task enters the map.
     */
    private void addTasks(ArrayList<CartoonPaintDownloader> taskers, int downloadStatus) {
        synchronized (tasks) {

            int size = taskers == null ? 0 : taskers.size();
            for (int i = 0; i < size; i++) {
                CartoonPaintDownloader tasker = taskers.get(i);
                String path = PATH.getPaintPath(cartoonId,
                        String.valueOf(tasker.mPaintId));
                if (FILE.isExist(path)) {
                    continue;
                }
                if (!tasks.containsKey(tasker.mPaintId)) {
                    switch (downloadStatus) {
                        case 2:{
                            tasker.pause2();
                            break;
                        }
                        case 3:{
                            tasker.waiting();
                            break;
                        }
                        default:
                            break;
                    }
                    CartoonHeadCache.getInstance().addChapter(tasker.mCartoonId, tasker.mPaintId, tasker.downloadHeadUrl);
                    tasks.put(tasker.mPaintId, tasker);
                }
            }
        }
    }

    /**
     * Pauses every unfinished task, including the one currently downloading. Tasks without
     * download info are skipped.
     */
    private void pauseAll() {
        synchronized (tasks) {
            Iterator<Entry<Integer, CartoonPaintDownloader>> iterator = tasks
                    .entrySet().iterator();
            while (iterator.hasNext()) {
                Entry<Integer, CartoonPaintDownloader> entry = iterator.next();
                CartoonPaintDownloader tasker = entry.getValue();
                DOWNLOAD_INFO downloadInfo = tasker.getDownload();
                if (downloadInfo != null
                        && downloadInfo.downloadStatus != 4) {
                    tasker.pause2();
                }
            }
        }
    }

    /**
     * Removal alone starts nothing; handleAction follows it with startWaiting.
     */
    private void removeTask(int mPaintId) {
        synchronized (tasks) {
            if (tasks.containsKey(mPaintId)) {
                tasks.remove(mPaintId);
            }
        }
    }

    private void cancelTask(int paintId) {
        synchronized (tasks) {
            // The head download for this paint is cancelled by its head path even when no paint
            // downloader is queued.
            CartoonHeadManager.getInstance().cancel(PATH.getCartoonPaintHeadPath(cartoonId, String.valueOf(paintId)));
            if (tasks.containsKey(paintId)) {
                CartoonPaintDownloader tasker = tasks.remove(paintId);
                if (tasker != null) {
                    tasker.cancelDownload2();
                }
            }
        }
    }

    /**
     * Every entry is removed from the map and its head download cancelled. Only unfinished
     * downloaders get cancelDownload2; finished ones are just dropped.
     */
    private void cancelAll() {
        synchronized (tasks) {
            Iterator<Entry<Integer, CartoonPaintDownloader>> iterator = tasks.entrySet().iterator();
            while (iterator.hasNext()) {
                Entry<Integer, CartoonPaintDownloader> entry = iterator
                        .next();
                CartoonPaintDownloader task = entry.getValue();
                // The entry is removed through the iterator before cancelling, which is the only
                // way to remove from a TreeMap during iteration.
                iterator.remove();
                CartoonHeadManager.getInstance().cancel(PATH.getCartoonPaintHeadPath(cartoonId, String.valueOf(task.mPaintId)));
                if (task.getDownload().downloadStatus != 4) {
                    task.cancelDownload2();
                }
            }
        }
    }

    /**
     * The free slot is computed once, before the switch. Status 1 pauses the running task and
     * hands the slot to the next waiting one. Status 2 starts the task, or marks it waiting if no
     * slot is free. Status 3 and unknown codes start the task, or pause it if no slot is free.
     * Status 4 does nothing.
     */
    private void retryTask(int paintId) {
        synchronized (tasks) {
            int canStartSize = 1
                    - getDownloadingCount();
            if (tasks.containsKey(paintId)) {
                CartoonPaintDownloader task = tasks.get(paintId);
                if (task != null) {
                    DOWNLOAD_INFO downloadInfo = task.getDownload();
                    switch (downloadInfo.downloadStatus) {
                        case 4:
                            break;
                        case 1: {
                            task.pause2();
                            startWaiting();
                            break;
                        }
                        case 2:{
                            if (canStartSize > 0) {
                                task.startDownload();
                            } else {
                                task.waiting();
                            }
                            break;
                        }
                        case 3:{
                            if (canStartSize > 0) {
                                task.startDownload();
                            } else {
                                task.pause2();
                            }
                            break;
                        }
                        default: {
                            if (canStartSize > 0) {
                                task.startDownload();
                            } else {
                                task.pause2();
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Looks only at the first waiting task in paint-id order and starts it if nothing is
     * downloading. If the slot is taken, it stops without trying later tasks.
     */
    public void startNext() {
        synchronized (tasks) {
            Iterator<Entry<Integer, CartoonPaintDownloader>> iterator = tasks.entrySet().iterator();
            while (iterator.hasNext()) {
                Entry<Integer, CartoonPaintDownloader> entry = iterator.next();
                CartoonPaintDownloader task = entry.getValue();
                if(task.getDownload().downloadStatus != 3){
                    continue;
                }
                int canStartSize = 1
                        - getDownloadingCount();
                if(canStartSize > 0) {
                    task.startDownload();
                }
                break;
            }
        }
    }

}
