/*
 * Keeps one head-file download task per head path, reports each download's outcome as an app
 * message, and caches parsed paint heads by file path. A task enters through add(), which attaches
 * the shared headListener. start() runs the task, and fee results reach it through onFeeStatus().
 * The listener parses a finished head through onParserCartoonHead(), posts success, failure or
 * delayed failure, then drops the task from the map. mDrmBuyChapIds is shared with
 * HeadDownloadTask, and maxFeePaintIds feeds canCache().
 */
package com.torbedor.iReader.cartoon.download;

import android.os.Handler;
import android.os.Looper;

import com.torbedor.iReader.JNI.runtime.cartcore;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cartoon.CartoonPaintHead;
import com.torbedor.iReader.cartoon.CartoonHeadWorker;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.cartoon.ui.ActivityCartoon;
import com.torbedor.iReader.core.ebk3.ChapCacheTaskManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CartoonHeadManager {

    /**
     * Created on first use by getInstance().
     */
    private static CartoonHeadManager instance;

    /**
     * Pending tasks keyed by head file path. A task leaves the map when it is cancelled, when a
     * fee result arrives by path, when onExcuteLock runs, or when its listener fires.
     */
    private ConcurrentHashMap<String, HeadDownloadTask> tasks;
    /**
     * One listener serves every added task. Whatever the event, it ends by removing the task for
     * that head path, so the same path can be added again later.
     */
    private HeadDownloadListener headListener = new HeadDownloadListener() {
        @Override
        public void onDownloadHead(int event, CartoonHeadWorker.HeadTask paintHeader) {
            switch (event) {
                case EVENT_CARTOON_FINISH: {
                    // The parsed head can be null when the file is missing or unreadable. It is
                    // still sent with the success message.
                    CartoonPaintHead head = onParserCartoonHead(paintHeader.mHeadPath);
                    sendHeadResult(paintHeader.mFeeType, paintHeader, head);
                    break;
                }
                case EVENT_CARTOON_ERROR: {
                    // Failure is only reported when CartoonUtil.isSendMessage accepts the task's
                    // fee type; otherwise the error is silent.
                    if (CartoonUtil.isSendMessage(paintHeader.mFeeType)) {
                        CartoonHeadResult cResult = new CartoonHeadResult(paintHeader.mFeeType, paintHeader, null);
                        // head download failed
                        APP.sendMessage(910018, cResult);
                    }
                    break;
                }
                case EVENT_CARTOON_CANCEL: {
                    if (CartoonUtil.isSendMessage(paintHeader.mFeeType)) {
                        final CartoonHeadResult cResult = new CartoonHeadResult(paintHeader.mFeeType, paintHeader, null);
                        // A cancel turns off the head-failure toast in ActivityCartoon. It then
                        // posts the failure message 400 ms later on the main looper.
                        ActivityCartoon.setIsShowToastMsgHeadFail(false);
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                APP.sendMessage(910018, cResult);
                            }
                        }, 400);

                    }
                    break;
                }
                default:
                    break;
            }
            removeTask(paintHeader.mHeadPath);
        }
    };
    /**
     * Only start() sets this. cancelCurrent() therefore targets the last started path, and the
     * cancel does nothing if that task has already left the map.
     */
    private String currentHeadPath;
    /**
     * Parsed heads keyed by file path. onParserCartoonHead fills it; cancel() and
     * clearCartoonHeads() empty it.
     */
    private ConcurrentHashMap<String, CartoonPaintHead> headCache;
    /**
     * Paint ids whose head must be downloaded even when a head file already exists.
     * HeadDownloadTask removes an id once that download begins.
     */
    public Set<Integer> mDrmBuyChapIds = new HashSet<>();

    /**
     * Maps a book id to the paint id of the last task passed to setMaxFeePaintId. A later call for
     * the same book overwrites the value.
     */
    private LinkedHashMap<String, Integer> maxFeePaintIds;

    private CartoonHeadManager() {
        tasks = new ConcurrentHashMap<String, HeadDownloadTask>();
        headCache = new ConcurrentHashMap<String, CartoonPaintHead>();
        maxFeePaintIds = new LinkedHashMap<>();
    }

    /**
     * Creation is checked twice: once cheaply, and again under the class lock, so concurrent first
     * calls build one instance.
     */
    public static CartoonHeadManager getInstance() {
        if (instance == null) {
            synchronized (CartoonHeadManager.class) {
                if (instance == null) {
                    instance = new CartoonHeadManager();
                }
            }
        }
        return instance;
    }


    /**
     * If a task for the same head path is already queued, the new task is ignored and never gets a
     * listener.
     */
    public void add(HeadDownloadTask tasker) {
        String headPath = tasker.getPaintHeadPath();
        synchronized (tasks) {
            if (!tasks.containsKey(headPath)) {
                LOG.I("LOG", " AddHead:" + tasker.header.mPaintId);
                tasker.setListener(headListener);
                tasks.put(headPath, tasker);
            }
        }
    }

    /**
     * currentHeadPath is updated even when no task exists for the path.
     */
    public void start(String headpath) {
        synchronized (tasks) {
            currentHeadPath = headpath;
            if (tasks.containsKey(headpath)) {
                HeadDownloadTask tasker = tasks.get(headpath);
                if (tasker != null) {
                    tasker.startTask();
                }
            }
        }
    }

    public void cancelCurrent() {
        if (!StringUtil.isEmpty(currentHeadPath)) {
            cancel(currentHeadPath);
        }
    }

    /**
     * Drops the task and releases its page locker as a failure. No listener event is sent, so no
     * message is posted.
     */
    public void onExcuteLock(String filePath) {
        HeadDownloadTask tasker = tasks.remove(filePath);
        if (tasker != null) {
            tasker.onExcuteLock(false);
        }
    }

    /**
     * The task is removed before cancelling. Its cancel event still triggers the delayed failure
     * message, and the listener's own removeTask then finds nothing.
     */
    public void cancel(String filePath) {
        synchronized (tasks) {
            HeadDownloadTask tasker = tasks.remove(filePath);
            if (tasker != null) {
                tasker.cancelDownload();
            }
        }
    }

    /**
     * Entries are not removed here. Each cancelDownload fires the cancel event, and the listener
     * removes the entry on this same thread. ConcurrentHashMap iteration allows removal during
     * iteration.
     */
    public void cancel() {
        synchronized (tasks) {
            Iterator<Entry<String, HeadDownloadTask>> iter = tasks.entrySet().iterator();
            while (iter.hasNext()) {
                Entry<String, HeadDownloadTask> entry = iter.next();
                HeadDownloadTask tasker = entry.getValue();
                tasker.cancelDownload();
            }
        }
        synchronized (tasks) {
            headCache.clear();
        }
    }

    /**
     * Does nothing if no task is queued for the path.
     */
    public void setMaxFeePaintId(String filePath) {
        synchronized (tasks) {
            HeadDownloadTask tasker = tasks.get(filePath);
            if (tasker != null) {
                maxFeePaintIds.put(tasker.header.mBookId, tasker.header.mPaintId);
            }
        }
    }

    /**
     * With no entry for the cartoon the limit is 0, and every paint may be cached. Example: a
     * stored id of 10 and a next-cache count of 5 allow paints up to 14, but not 15.
     */
    public boolean canCache(String cartoonId, int paintId) {


        int mMaxChapterId;
        if (maxFeePaintIds.containsKey(cartoonId)) {
            mMaxChapterId = maxFeePaintIds.get(cartoonId);
        } else {
            mMaxChapterId = 0;
        }
        int mNextChapMaxNum = ChapCacheTaskManager.getInstance().getNextCacheChapMaxNum();

        return mMaxChapterId + mNextChapMaxNum > paintId ||
                mMaxChapterId == 0;
    }

    /**
     * The first task matching both book id and paint id gets the URL and the fee result. The task
     * stays in the map until its listener fires. Returns that task's head path, or null if none
     * matched.
     */
    public String onFeeStatus(String downloadURL, String cartoonId, int paintId, boolean status) {
        synchronized (tasks) {
            String mHeadPath = null;
            Iterator<Entry<String, HeadDownloadTask>> iter = tasks.entrySet().iterator();
            while (iter.hasNext()) {
                Entry<String, HeadDownloadTask> taskEntry = iter.next();
                HeadDownloadTask tasker = taskEntry.getValue();
                if (tasker.header.mBookId.equals(cartoonId)
                        && tasker.header.mPaintId == paintId) {
                    tasker.setDownloadHeadURL(downloadURL);
                    tasker.onFeeResult(status);
                    mHeadPath = tasker.header.mHeadPath;
                    break;
                }
            }
            return mHeadPath;
        }
    }

    /**
     * Removes the task by path before handing over the result, so the listener's later removal is
     * a no-op.
     */
    public void onFeeStatus(String downloadURL, String filePath, boolean status) {
        synchronized (tasks) {
            HeadDownloadTask tasker = tasks.remove(filePath);
            if (tasker != null) {
                tasker.setDownloadHeadURL(downloadURL);
                tasker.onFeeResult(status);
            }
        }
    }

    public void clearCartoonHeads() {
        synchronized (headCache) {
            headCache.clear();
        }
    }


    /**
     * On a cache hit the file is not touched. On a miss with an existing file, the file is decoded
     * natively, parsed and cached. Any failure deletes the file, so later calls return null. An
     * empty path or a missing file also returns null.
     */
    public CartoonPaintHead onParserCartoonHead(String fileHeadPath) {
        CartoonPaintHead head = null;
        if (StringUtil.isEmptyNull(fileHeadPath)) return head;
        synchronized (headCache) {
            head = headCache.get(fileHeadPath);
            if (head == null && FILE.isExist(fileHeadPath)) {
                try {
                    String resut = cartcore.decodeHeader(fileHeadPath);
                    head = CartoonUtil.parseHeader(resut);
                    // Sends a null parse into the catch block, so the bad file is deleted and
                    // nothing is cached.
                    if (head == null) throw new NullPointerException();
                    headCache.put(fileHeadPath, head);
                } catch (Exception e) {
                    FILE.delete(fileHeadPath);
                    LOG.I("CartoonHeadManager", "onParserCartoonHead()-->parse error");
                }
            }
        }
        return head;

    }

    /**
     * Reads the cache only and never decodes the file. It is null until onParserCartoonHead has
     * succeeded for this path.
     */
    public CartoonPaintHead getCartoonHead(String fileHeadPath) {
        CartoonPaintHead head = null;
        if (StringUtil.isEmptyNull(fileHeadPath)) return head;
        synchronized (headCache) {
            head = headCache.get(fileHeadPath);
        }
        return head;

    }

    public void sendHeadResult(int feeType, CartoonHeadWorker.HeadTask header, CartoonPaintHead result) {
        CartoonHeadResult cResult = new CartoonHeadResult(feeType, header, result);
        // head download succeeded
        APP.sendMessage(910017, cResult);
    }

    private void removeTask(String filePath) {
        synchronized (tasks) {
            tasks.remove(filePath);
        }
    }
}
