/*
 * Runs one background thread that turns cartoon chapter head requests into head results. Callers
 * queue HeadTask objects through addTask. enqueue keeps at most one pending task per head path in
 * tasksByPath, and the thread unregisters a path once it has handled that task. For each task the
 * thread does one of three things: it parses the header of a local epub and posts message 910012,
 * it reuses a head already saved at mHeadPath, or it hands a HeadDownloadTask to
 * CartoonHeadManager and waits on the shared headLock. quit sets a flag, wakes that lock and
 * queues an empty task so that a blocked take returns.
 */
package com.torbedor.iReader.cartoon;

import com.torbedor.iReader.JNI.runtime.cartcore;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cartoon.download.CartoonHeadManager;
import com.torbedor.iReader.cartoon.download.CartoonHeadResult;
import com.torbedor.iReader.cartoon.download.CartoonPageDownload.PageLocker;
import com.torbedor.iReader.cartoon.download.HeadDownloadTask;
import com.torbedor.iReader.core.drm.DrmPaths;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;

public class CartoonHeadWorker {
    private final PriorityBlockingQueue<HeadTask> taskQueue;
    private final HeadThread workThread ;
    /**
     * quit writes this on the caller's thread and the worker reads it only between steps, so a
     * task already being handled runs to its end first.
     */
    private boolean quitting;
    /**
     * Keyed by head path, so the same head cannot be queued twice while it is pending or in
     * progress; all access goes through synchronized blocks on this map.
     */
    private final ConcurrentHashMap<String, HeadTask> tasksByPath = new ConcurrentHashMap<String, HeadTask>();
    /**
     * Static, so every CartoonHeadWorker shares this one lock object.
     */
    private static final PageLocker headLock = new PageLocker();

    private class HeadThread extends Thread {

        private HeadThread(){
            super("---Cartoon HeadWork Thread");
        }

        @Override
        public void run() {
            // Declared outside the loop so the finally block can reach it; if take is interrupted
            // it still holds the previous task, and removing that path again does nothing.
            HeadTask paintHeader = null;
            while (true) {
                try {
                    if (quitting) {
                        return;
                    }
                    // Blocks until a task is available and hands out the least element by
                    // compareTo first.
                    paintHeader = taskQueue.take();
                    headLock.prepare();
                    if (paintHeader == null) {
                        continue;
                    }
                    // 表示不是真正的任务
                    if (StringUtil.isEmptyNull(paintHeader.mBookId)
                            && paintHeader.mPaintId == 0) {
                        if (quitting) {
                            return;
                        }
                        continue;
                    }

                    PATH.getCartoonPaintHeadPath(
                            paintHeader.mBookId,
                            String.valueOf(paintHeader.mPaintId));
                    // Chapters listed in mDrmBuyChapIds always take the download branch, even when
                    // a local epub or a saved head exists.
                    boolean isFromDrm=CartoonHeadManager.getInstance().mDrmBuyChapIds.contains(paintHeader.mPaintId);
                    if (FILE.isExist(paintHeader.mEpubPath) && !isFromDrm) {
                        parseAndNotify(paintHeader);
                    } else {
                        // Example: book id "12" and paint id 3 give URL_CHAP_FEE + "12&cp=3&rt=3"
                        // followed by the fee key, and appendURLParam then adds the common
                        // parameters.
                        String url = buildFeeUrl(paintHeader.mBookId, paintHeader.mPaintId);
                        url = URL.appendURLParam(url);
                        HeadDownloadTask headDownload = new HeadDownloadTask(url,paintHeader);
                        // A head file already saved at mHeadPath is parsed first, so the download
                        // runs only when none can be read or the chapter came from DRM purchase.
                        CartoonPaintHead head=CartoonHeadManager.getInstance().onParserCartoonHead(paintHeader.mHeadPath);
                        if(head!=null && !isFromDrm){
                            CartoonHeadManager.getInstance().sendHeadResult(paintHeader.mFeeType,paintHeader,head);
                        }else{
                            headDownload.setHeadLocker(headLock);
                            CartoonHeadManager.getInstance().add(headDownload);
                            CartoonHeadManager.getInstance().start(paintHeader.mHeadPath);
                            // wait is entered only while mExcutesReady is false, so a signal set
                            // before this point is not lost; quit also calls notifyAll here to
                            // release the wait.
                            synchronized (headLock) {
                                if (!headLock.mExcutesReady) {
                                    headLock.wait();
                                }
                            }
                        }
                    }
                    if (quitting) {
                        return;
                    }
                } catch (InterruptedException e) {
                    if (quitting) {
                        return;
                    }
                    continue;
                } finally {
                    if (paintHeader != null) {
                        removeTask(paintHeader.mHeadPath);
                    }
                }
            }
        }

        /**
         * Reads the header through the native cartcore.getEpubHeader, parses it and posts the
         * result as message 910012 from the worker thread.
         */
        private void parseAndNotify(HeadTask tasker) {
            CartoonPaintHead head = CartoonUtil
                    .parseHeader(cartcore.getEpubHeader(tasker.mEpubPath));
            CartoonHeadResult cResult = new CartoonHeadResult(tasker.mFeeType,
                    tasker, head);
            APP.sendMessage(910012, cResult);
        }
    }
    
   
    /**
     * The thread starts at construction, so tasks may be added as soon as the object exists.
     */
    CartoonHeadWorker() {
        taskQueue = new PriorityBlockingQueue<HeadTask>();
        workThread = new HeadThread();
        workThread.start();
    }
    
    public void quit() {
        quitting = true;
        //防止taskQueue.take一直不返回
        try {
            synchronized (headLock) {
                headLock.notifyAll();
            }
        } catch (Exception e) {
        }
        // An empty book id keeps the HeadTask constructor from parsing it as a number and sets
        // mTokenPath to "".
        enqueue(new HeadTask("", 0, 0, "", -1,""));
        // Drops every registration, the sentinel's included, so the worker's later removeTask
        // calls find nothing.
        clearTasks();
      }
    
    private void clearTasks() {
        synchronized(tasksByPath) {
            tasksByPath.clear();
        }
    }

    protected void addTask(String mEpubPath, String mHeadPath, String mBookId,
            int mPaintId, int mPageId, int mFeeType) {
        HeadTask tasker = new HeadTask(mBookId, mPaintId, mPageId, mEpubPath,
                mFeeType,mHeadPath);
        enqueue(tasker);
    }
    
    
    /**
     * For a path already registered, the queued task is kept; it takes the new fee type and a
     * fresh timestamp only when the fee type differs and passes isSendMessage.
     */
    private void enqueue(HeadTask paintHeader) {
        synchronized (tasksByPath) {
            if(tasksByPath.containsKey(paintHeader.mHeadPath)){
                HeadTask t = tasksByPath.get(paintHeader.mHeadPath);
                if(paintHeader.mFeeType != t.mFeeType && CartoonUtil.isSendMessage(paintHeader.mFeeType)){
                    t.mFeeType = paintHeader.mFeeType;
                    t.refreshTimestamp();
                }
            } else {
                if(tryRegister(paintHeader)){
                    taskQueue.add(paintHeader);
                }
            }
        }
    }
    
    /**
     * 如果未注册,才能注册任务
     *
     * @param tasker
     * @return 是否注册成功
     */
    private boolean tryRegister(HeadTask tasker) {
        boolean isRegisted = true;
        synchronized (tasksByPath) {
            if (!tasksByPath.containsKey(tasker.mHeadPath)) {
                LOG.I("LOG", "PaintId:" + tasker.mPaintId + " Path:" + tasker.mHeadPath);
                tasksByPath.put(tasker.mHeadPath, tasker);
                isRegisted = true;
            } else {
                isRegisted = false;
            }
        }
        return isRegisted;
    }
    
    private void removeTask(String headPath) {
        synchronized (tasksByPath) {
            if (tasksByPath.containsKey(headPath)) {
                tasksByPath.remove(headPath);
            }
        }
    }
    
    /**
     * 购买下载地址
     */
    private String buildFeeUrl(String chapId, int paintId) {
        StringBuilder sb = new StringBuilder();
        sb.append(URL.URL_CHAP_FEE).append(chapId);
        sb.append("&cp=").append(paintId);
        sb.append("&rt=3").append(FeeManager.getInstance().getPk());
        return sb.toString();
    }
    
    /**
     * Ordering uses fee type and timestamp only, so two tasks for different heads can compare as
     * equal.
     */
    public static class HeadTask implements Comparable<HeadTask> {
        public String mBookId;
        public int mPaintId;
        public int mPageId;
        public String mEpubPath;
        public int mFeeType;
        public String mTokenPath;
        public String mHeadPath;
        private long timestamp;

        public HeadTask(String bookId, int paintId, int pageId, String path,
                int feeType,String headPath) {
            this.mBookId = bookId;
            this.mPaintId = paintId;
            this.mPageId = pageId;
            this.mEpubPath = path;
            // Integer.parseInt throws NumberFormatException for a non-empty book id that is not a
            // decimal integer, and the task is then never built.
            mTokenPath = StringUtil.isEmptyNull(bookId) ? ""
                    : DrmPaths.getDRMTokenDownloadPath(
                            Integer.parseInt(bookId), paintId);
            this.mFeeType = feeType;
            mHeadPath=headPath;
            refreshTimestamp();
        }

        /**
         * Tasks whose fee type passes isSendMessage are taken first; among tasks of equal
         * priority the later timestamp is taken first. Returns 1 when another goes first, -1
         * when this goes first, otherwise 0.
         */
        @Override
        public int compareTo(HeadTask another) {
            boolean mine = CartoonUtil.isSendMessage(this.mFeeType);
            boolean theirs = CartoonUtil.isSendMessage(another.mFeeType);
            if (mine != theirs) {
                return theirs ? 1 : -1;
            }
            if (another.timestamp > this.timestamp) {
                return 1;
            }
            // The timestamp comes from the system clock in milliseconds, so tasks created within
            // the same millisecond compare as 0.
            return another.timestamp < this.timestamp ? -1 : 0;
        }
        
        private void refreshTimestamp() {
            timestamp = System.currentTimeMillis();
        }

    }
}
