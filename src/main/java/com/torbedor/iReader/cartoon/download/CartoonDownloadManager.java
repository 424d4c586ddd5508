/*
 * Keeps one CartoonTaskQueue per cartoon id and turns each public request into a TaskAction with a
 * numeric actionType. Requests include adding, starting, pausing, cancelling, changing status, and
 * reporting a UI finish or error. dispatchAction routes each action to that cartoon's queue,
 * creating the queue on first use. Start-type actions (2, 7 and 17) are held back off Wi-Fi until
 * mobile data is allowed; a confirmation dialog then reruns the same dispatch. The protected send
 * methods wrap a paint downloader's ids and download state in a CartoonDownloadResult and post it
 * through APP.sendMessage.
 */
package com.torbedor.iReader.cartoon.download;

import android.content.DialogInterface;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.threadpool.ThreadPool;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.IDismissListener;
import com.torbedor.net.HttpConstants;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class CartoonDownloadManager {

    /**
     * Created once by getInstance, which checks for null both before and inside a lock on the
     * class.
     */
    private static CartoonDownloadManager instance;

    /**
     * Keyed by cartoon id; the LinkedHashMap keeps insertion order, so the bulk start, pause,
     * cancel and collect loops visit cartoons in the order their queues were created.
     */
    private final LinkedHashMap<String, CartoonTaskQueue> taskers = new LinkedHashMap<String, CartoonTaskQueue>();
    /**
     * Process-wide switch, set to true only when the network dialog reports event 11; nothing here
     * sets it back, so after one confirmation later start actions skip the dialog.
     */
    public static boolean mIsDataPlanAllowed = false;

    private CartoonDownloadManager() {
    }

    public static CartoonDownloadManager getInstance() {
        if (instance == null) {
            synchronized (CartoonDownloadManager.class) {
                if (instance == null) {
                    instance = new CartoonDownloadManager();
                }
            }
        }
        return instance;
    }

    /**
     * Removes and stops the queue; a later action for the same id makes dispatchAction create a
     * fresh, empty queue.
     */
    public synchronized void quit(String cartoonId) {
        synchronized (taskers) {
            CartoonTaskQueue task = taskers.remove(cartoonId);
            if (task != null) {
                task.stop();
            }
        }
    }

    /**
     * Only constructs a downloader; it joins no queue until it is passed to add.
     */
    public synchronized CartoonPaintDownloader build(String cartoonId, int paintId, String feeURL, String donwloadHeadURL) {
        return new CartoonPaintDownloader(cartoonId, paintId, feeURL, donwloadHeadURL);
    }

    public synchronized CartoonPaintDownloader build(String cartoonId, int paintId, String downloadURL) {
        return new CartoonPaintDownloader(cartoonId, paintId, downloadURL);
    }

    /**
     * addTasks ignores a null or empty id and a null or empty list, so nothing is queued in those
     * cases.
     */
    public synchronized void add(String cartoonId, ArrayList<CartoonPaintDownloader> mHostTaskers, int downloadStatus) {
        addTasks(cartoonId, mHostTaskers, downloadStatus);
    }

    /**
     * Returns null when the cartoon has no queue, unlike the no-argument overload, which returns
     * an empty list.
     */
    public synchronized ArrayList<CartoonPaintDownloader> getNoneFinishTaskers(String cartoonId) {
        ArrayList<CartoonPaintDownloader> rx = null;
        synchronized (taskers) {
            if (taskers.containsKey(cartoonId)) {
                CartoonTaskQueue task = taskers.get(cartoonId);
                if (task != null) {
                    rx = task.getUnfinishedTasks();
                }
            }
            return rx;
        }
    }

    /**
     * Merges every queue's unfinished downloaders into one new list and sorts it with
     * CartoonUtil.sortPaintTasker after leaving the map lock.
     */
    public synchronized ArrayList<CartoonPaintDownloader> getNoneFinishTaskers() {
        ArrayList<CartoonPaintDownloader> rx = new ArrayList<CartoonPaintDownloader>();
        synchronized (taskers) {
            Iterator<Map.Entry<String, CartoonTaskQueue>> iter = taskers.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, CartoonTaskQueue> item = iter.next();
                CartoonTaskQueue task = item.getValue();
                if (task != null && task.getUnfinishedTasks() != null) {
                    rx.addAll(task.getUnfinishedTasks());
                }
            }
        }
        CartoonUtil.sortPaintTasker(rx);
        return rx;
    }

    /**
     * Sums downloading and waiting counts over all queues, skipping any whose unfinished list is
     * null; for example, queues with 1+2 and 0+1 give 4.
     */
    public synchronized int getRunningTaskersCount() {
        int rx = 0;
        synchronized (taskers) {
            Iterator<Map.Entry<String, CartoonTaskQueue>> iter = taskers.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, CartoonTaskQueue> item = iter.next();
                CartoonTaskQueue task = item.getValue();
                if (task != null && task.getUnfinishedTasks() != null) {
                    rx += task.getDownloadingCount();
                    rx += task.getWaitingCount();
                }
            }
        }
        return rx;
    }

    /**
     * False when no queue exists for the cartoon.
     */
    public synchronized boolean isHavaTask(String cartoonId, int paintId) {
        boolean rx = false;
        synchronized (taskers) {
            if (taskers.containsKey(cartoonId)) {
                CartoonTaskQueue task = taskers.get(cartoonId);
                if (task != null) {
                    rx = task.hasTask(paintId);
                }
            }
        }
        return rx;

    }

    /**
     * Action 8 carries the given downloaders in mAttr and is not network-gated, since
     * dispatchAction gates only 2, 7 and 17.
     */
    public synchronized void onStartWaitingTaskers(String cartoonId, ArrayList<CartoonPaintDownloader> mHostTaskers) {
        CartoonTaskQueue.TaskAction action = new CartoonTaskQueue.TaskAction();
        action.actionType = 8;
        action.mAttr = mHostTaskers;
        dispatchAction(cartoonId, action);
    }

    /**
     * Action 2 is network-gated and may wait behind the data-plan dialog.
     */
    public synchronized void onStartTaskers(String cartoonId) {
        CartoonTaskQueue.TaskAction action = new CartoonTaskQueue.TaskAction();
        action.actionType = 2;
        dispatchAction(cartoonId, action);
    }

    /**
     * Action 3 is not gated, so pausing works even when starting would need the dialog.
     */
    public synchronized void onPause(String cartoonId) {
        CartoonTaskQueue.TaskAction action = new CartoonTaskQueue.TaskAction();
        action.actionType = 3;
        dispatchAction(cartoonId, action);
    }

    /**
     * Action 7 targets one paint and is network-gated like a start.
     */
    public synchronized void changeStatus(String cartoonId, int paintId) {
        CartoonTaskQueue.TaskAction action = new CartoonTaskQueue.TaskAction();
        action.actionType = 7;
        action.paintId = paintId;
        dispatchAction(cartoonId, action);
    }

    /**
     * Action 4 targets one paint; the queue itself stays in the map.
     */
    public synchronized void cancel(String cartoonId, int paintId) {
        CartoonTaskQueue.TaskAction action = new CartoonTaskQueue.TaskAction();
        action.actionType = 4;
        action.paintId = paintId;
        dispatchAction(cartoonId, action);
    }

    /**
     * Calls the queue directly rather than through dispatchAction, so there is no network check
     * and no queue is created for an unknown id.
     */
    public synchronized void startNext(String cartoonId) {
        synchronized (taskers) {
            if (taskers.containsKey(cartoonId)) {
                CartoonTaskQueue task = taskers.get(cartoonId);
                if (task != null && task.getUnfinishedTasks() != null) {
                    task.startNext();
                }
            }
        }
    }

    /**
     * Returns 0 for an unknown id; a key mapped to null is not checked before getUnfinishedCount.
     */
    public synchronized int getNoneFinishTasks(String cartoonId) {
        int rx = 0;
        synchronized (taskers) {
            if (taskers.containsKey(cartoonId)) {
                CartoonTaskQueue task = taskers.get(cartoonId);
                rx = task.getUnfinishedCount();
            }
        }
        return rx;

    }

    /**
     * Reads the map under the manager's monitor only, not the taskers lock; returns null for a
     * null or empty id or an id with no queue.
     */
    public synchronized DOWNLOAD_INFO getDownLoadInfo(String cartoonId, int paintId) {
        DOWNLOAD_INFO info = null;
        if (cartoonId != null && !cartoonId.equals("")) {
            if (taskers.containsKey(cartoonId)) {
                CartoonTaskQueue task = taskers.get(cartoonId);
                info = task.getDownloadInfo(paintId);
            }
        }
        return info;
    }

    /**
     * Action 5 covers the whole cartoon; unlike quit, it leaves the queue in the map.
     */
    public synchronized void cancel(String cartoonId) {
        CartoonTaskQueue.TaskAction action = new CartoonTaskQueue.TaskAction();
        action.actionType = 5;
        dispatchAction(cartoonId, action);
    }

    /**
     * Action 9 carries the paint id taken from the result; a null result is ignored.
     */
    public synchronized void onUIFinish(CartoonDownloadResult download) {
        if (download != null) {
            CartoonTaskQueue.TaskAction action = new CartoonTaskQueue.TaskAction();
            action.actionType = 9;
            action.paintId = download.mPaintId;
            dispatchAction(download.mCartoonId, action);
        }
    }

    /**
     * Sends the same gated action 17 as onStartWaitings; the result's paint id is not passed on.
     */
    public synchronized void onUIError(CartoonDownloadResult download) {
        if (download != null) {
            CartoonTaskQueue.TaskAction action = new CartoonTaskQueue.TaskAction();
            action.actionType = 17;
            dispatchAction(download.mCartoonId, action);
        }
    }

    public synchronized void onStartWaitings(String cartoonId) {
        if (!StringUtil.isEmptyNull(cartoonId)) {
            CartoonTaskQueue.TaskAction action = new CartoonTaskQueue.TaskAction();
            action.actionType = 17;
            dispatchAction(cartoonId, action);
        }
    }

    /**
     * Each send method builds a CartoonDownloadResult from the downloader's cartoon id, paint id
     * and getDownload(), differing only in the message code it posts.
     */
    protected void sendFinishMessage(CartoonPaintDownloader taskDownload) {
        APP.sendMessage(910004, new CartoonDownloadResult(taskDownload.mCartoonId, taskDownload.mPaintId, taskDownload.getDownload()));
    }

    protected void sendErrorMessage(CartoonPaintDownloader taskDownload) {
        APP.sendMessage(910006, new CartoonDownloadResult(taskDownload.mCartoonId, taskDownload.mPaintId, taskDownload.getDownload()));
    }

    protected void sendPauseMessage(CartoonPaintDownloader taskDownload) {
        APP.sendMessage(910003, new CartoonDownloadResult(taskDownload.mCartoonId, taskDownload.mPaintId, taskDownload.getDownload()));
    }

    protected void sendUpdateMessage(CartoonPaintDownloader taskDownload) {
        APP.sendMessage(910005, new CartoonDownloadResult(taskDownload.mCartoonId, taskDownload.mPaintId, taskDownload.getDownload()));
    }

    /**
     * Action 1 carries the list and the status; an empty list dispatches nothing, so no queue is
     * created for it.
     */
    private void addTasks(String cartoonId, ArrayList<CartoonPaintDownloader> tasks, int donwloadStatus) {
        if (cartoonId != null && !cartoonId.equals("")) {
            int size = tasks == null ? 0 : tasks.size();
            if (size != 0) {
                CartoonTaskQueue.TaskAction action = new CartoonTaskQueue.TaskAction();
                action.actionType = 1;
                action.mAttr = tasks;
                action.downloadStatus = donwloadStatus;
                dispatchAction(cartoonId, action);
            }
        }
    }

    private void dispatchAction(final String bookId, final CartoonTaskQueue.TaskAction action) {
        if (action != null) {
            // Only action types 2, 7 and 17 pass through the network gate; every other type goes
            // straight to the queue.
            switch (action.actionType) {
                case 2:
                case 7:
                case 17:
                    // The no-network toast does not return, so the code still reaches the Wi-Fi
                    // check below.
                    if (!mIsDataPlanAllowed) {
                        int iNetType = Device.getNetType();
                        if (iNetType == HttpConstants.NET_TYPE_INVALID) {
                            APP.showToast(R.string.reminder_update_fail);
                        }
                        // On Wi-Fi the action falls through to its queue. Otherwise the dialog's
                        // runnable re-enters dispatchAction once the flag is true, so the second
                        // pass skips this gate. The return means the queue is not created yet.
                        if (iNetType == HttpConstants.NET_TYPE_WIFI) {
                        } else {
                            showCartNetTypeDialog(new Runnable() {

                                @Override
                                public void run() {
                                    dispatchAction(bookId, action);
                                }
                            });
                            return;
                        }
                    }
                    break;
                default:
                    break;
            }

            // Any action for an unknown id, including pause or cancel, puts a new queue in the map
            // before handling it.
            synchronized (taskers) {
                if (!taskers.containsKey(bookId)) {
                    CartoonTaskQueue thread = new CartoonTaskQueue(bookId);
                    taskers.put(bookId, thread);
                }
                CartoonTaskQueue task = taskers.get(bookId);
                if (task != null) {
                    task.handleAction(action);
                }
            }
        }
    }

    /**
     * Checks the network once for all queues. With no network it only shows a toast. On Wi-Fi, or
     * once mobile data is allowed, it starts every queue; otherwise it defers to the dialog.
     */
    public void onStartAll() {
        int iNetType = Device.getNetType();
        if (iNetType == HttpConstants.NET_TYPE_INVALID) {
            APP.showToast(R.string.reminder_update_fail);
        } else if (iNetType == HttpConstants.NET_TYPE_WIFI) {
            doOnStartAll();
        } else {
            if (!CartoonDownloadManager.mIsDataPlanAllowed) {
                showCartNetTypeDialog(new Runnable() {
                    @Override
                    public void run() {
                        doOnStartAll();
                    }
                });
            } else {
                doOnStartAll();
            }
        }
    }

    /**
     * Each onStartTaskers call re-enters both monitors; Java monitors are reentrant on the same
     * thread, so the nested locking does not block.
     */
    public synchronized void doOnStartAll() {
        synchronized (taskers) {
            Iterator<Map.Entry<String, CartoonTaskQueue>> iter = taskers.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, CartoonTaskQueue> item = iter.next();
                CartoonTaskQueue task = item.getValue();
                if (task != null && task.getUnfinishedTasks() != null) {
                    String cartoonId = task.getCartoonId();
                    onStartTaskers(cartoonId);
                }
            }
        }
    }

    /**
     * Dispatches the ungated pause action 3 to every queue whose unfinished list is not null.
     */
    public synchronized void onPauseAll() {
        synchronized (taskers) {
            Iterator<Map.Entry<String, CartoonTaskQueue>> iter = taskers.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, CartoonTaskQueue> item = iter.next();
                CartoonTaskQueue task = item.getValue();
                if (task != null && task.getUnfinishedTasks() != null) {
                    String cartoonId = task.getCartoonId();
                    onPause(cartoonId);
                }
            }
        }
    }

    /**
     * Cancels and stops each queue with an unfinished list and clears its head cache on a pool
     * thread. It then removes every entry, including ones with a null unfinished list.
     */
    public synchronized void onCancelAll() {
        synchronized (taskers) {
            Iterator<Map.Entry<String, CartoonTaskQueue>> iter = taskers.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, CartoonTaskQueue> item = iter.next();
                CartoonTaskQueue task = item.getValue();
                if (task != null && task.getUnfinishedTasks() != null) {
                    final String cartoonId = task.getCartoonId();
                    cancel(cartoonId);
                    task.stop();
                    ThreadPool.submit(new Runnable() {
                        @Override
                        public void run() {
                            CartoonHeadCache.getInstance().clear(cartoonId);
                        }
                    });
                }
                // Removing through the iterator avoids modifying the map outside its own
                // iteration.
                iter.remove();
            }
        }
    }

    /**
     * Scans all queues for a matching cartoon id, cancels that paint, then removes the paint from
     * the head cache and saves it on a pool thread. A null id matches nothing.
     */
    public synchronized void clear(String cartoonId, final int paintId) {
        synchronized (taskers) {
            Iterator<Map.Entry<String, CartoonTaskQueue>> iter = taskers.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, CartoonTaskQueue> item = iter.next();
                CartoonTaskQueue task = item.getValue();
                if (task != null) {
                    if (task.getCartoonId() != null && task.getCartoonId().equals(cartoonId)) {
                        final String finalCartoonId = cartoonId;
                        cancel(cartoonId, paintId);
                        ThreadPool.submit(new Runnable() {
                            @Override
                            public void run() {
                                CartoonHeadCache.getInstance().clear(finalCartoonId, paintId);
                                CartoonHeadCache.getInstance().save(finalCartoonId);
                            }
                        });
                    }
                }
            }
        }
    }

    public void showCartNetTypeDialog(final Runnable runnable) {
        // A one-element array lets the footer listener and the dismiss listener share a flag they
        // can both set.
        final boolean[] mIsButtonYesClicked = {false};
        final IDefaultFooterListener listener = new IDefaultFooterListener() {
            @Override
            public void onEvent(int what, Object arg) {
                // Event 12 pauses every queue. Event 11 sets both flags and runs the deferred
                // runnable only if a network is present.
                if (what == 12) {
                    onPauseAll();
                } else {
                    boolean isSendMessage = what == 11;
                    if (isSendMessage) {
                        mIsButtonYesClicked[0] = true;
                        mIsDataPlanAllowed = true;
                        int iNetType = Device.getNetType();
                        if (iNetType == HttpConstants.NET_TYPE_INVALID) {
                            APP.showToast(R.string.reminder_update_fail);
                        } else {
                            if (runnable != null) {
                                runnable.run();
                            }
                        }
                    }
                }
            }
        };
        // The dialog is shown through the application's handler. If the current activity is not an
        // ActivityBase, nothing is shown and the deferred runnable never runs.
        IreaderApplication.getInstance().getHandler().post(new Runnable() {

            @Override
            public void run() {
                if (APP.getCurrActivity() != null && APP.getCurrActivity() instanceof ActivityBase) {
                    ((ActivityBase) APP.getCurrActivity()).getAlertDialogController().setListenerResult(listener);
                    ((ActivityBase) APP.getCurrActivity()).getAlertDialogController().setDismissListener(new IDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog, Object obj) {
                            // A dismiss without event 11 pauses every queue, so declining leaves
                            // downloads paused, not pending.
                            if (!mIsButtonYesClicked[0]) {
                                onPauseAll();
                            }
                        }
                    });
                    ((ActivityBase) APP.getCurrActivity()).getAlertDialogController().showDialog(APP.getCurrActivity(), APP.getString(R.string.warn_network_not_wifi), APP.getString(R.string.ask_tital), "取消", "继续下载", true, true);
                }
            }
        });
    }

}
