/*
 * Loads comic pages for display on one background worker thread. Each request is answered from the
 * first source that has it: the memory bitmap cache, then a local DRM paint file, then a file
 * already on disk, then a network download. Callers go through add(), which either replies at once
 * from the cache or queues a CartoonPageDownload; results leave as app messages carrying a
 * CartoonDownloadResult. Network use on connections other than WiFi is gated by a static lock
 * shared by the worker, isCanLoadNet() and loadNet(), so the worker can block until the UI answers
 * a prompt. quit() sets the stop flag and wakes the waiters so the threads can end.
 */
package com.torbedor.iReader.cartoon;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.vellelor.xincao.midu.R;
import com.google.webp.libwebpJNI;
import app.imagecache.BitmapCache;
import com.torbedor.iReader.JNI.runtime.cartcore;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cartoon.download.CartoonDownloadResult;
import com.torbedor.iReader.cartoon.download.CartoonPageDownload;
import com.torbedor.iReader.core.drm.DrmPaths;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.net.HttpConstants;

import java.util.LinkedHashMap;
import java.util.concurrent.PriorityBlockingQueue;

public class CartoonPageLoader {

    /**
     * Remembered answer to the mobile-network prompt: DEFAULT means ask again, ALLOW and DENY are
     * sticky until enableReadNetTips() or clearNetTipsFlag() resets them.
     */
    private static final int STATE_DEFAULT = 0;
    private static final int STATE_ALLOW = 1;
    private static final int STATE_DENY = 2;

    private int netState = STATE_DEFAULT;

    /**
     * Field initializers run before this body, so diskWriter and bitmapCache already exist when
     * the disk writer thread is started here.
     */
    public CartoonPageLoader() {
        diskWriter.start();
        // PriorityBlockingQueue orders tasks by CartoonPageDownload's natural ordering and blocks
        // take() in the worker until a task arrives.
        taskQueue = new PriorityBlockingQueue<CartoonPageDownload>();
        // Keyed by the task's getPath(), so two requests for the same page share one entry;
        // insertion order is kept by LinkedHashMap.
        pendingTasks = new LinkedHashMap<String, CartoonPageDownload>();
        workThread = new PageWorkThread();
        workThread.start();
    }

    private BitmapCache bitmapCache = VolleyLoader.getInstance().getImageLoader().getMemoryCache();
    private CartoonDiskCacheThread diskWriter = new CartoonDiskCacheThread();
    private final PriorityBlockingQueue<CartoonPageDownload> taskQueue;

    private final LinkedHashMap<String, CartoonPageDownload> pendingTasks;
    private final PageWorkThread workThread;

    /**
     * Read by the worker loop and set only by quit(); it is not volatile, so the sentinel task and
     * notifyAll calls in quit() are what make the worker re-check it.
     */
    private boolean quitFlag;

    /**
     * Static, so every loader instance and the static isLoadCartoonNetPage() share one network
     * gate and one mDownloadSuccess flag.
     */
    private static final CartoonPageDownload.PageLocker netLoadLock = new CartoonPageDownload.PageLocker();

    /**
     * Shared result holder for decodeOnlinePage(); it is reset before each use, unlike
     * loadDrmPage(), which makes a fresh token per call.
     */
    private static final CartoonDrmLoader.DrmLockToken drmToken = new CartoonDrmLoader.DrmLockToken();

    /**
     * Wraps the page's URL, chapter id, index, size and type in a download task and keeps the page
     * itself on the task, because region decoding later reads its top, width and bottom.
     */
    public CartoonPageDownload add(CartoonPaintHead.CartoonPage page, String cartoonId, int feeType) {
        CartoonPageDownload pageTask = new CartoonPageDownload(page.mUrl, cartoonId, page.mChapter.mChapID,
                page.mIndex, page.mSize, feeType, page.mType);
        pageTask.mCartoonPage = page;
        enqueueTask(pageTask);
        return pageTask;
    }

    /**
     * The flag is raised before anything is woken, so every thread that wakes afterwards sees
     * quitFlag set and leaves its loop.
     */
    public void quit() {
        quitFlag = true;

        try {
            // An empty task wakes the work thread so it can see the quit flag
            enqueueTask(new CartoonPageDownload("", "", 0, 0, 0, 0, ""));

            // Wakes a worker blocked in isCanLoadNet() or in the ready wait of the run loop.
            synchronized (netLoadLock) {
                netLoadLock.prepare();
                netLoadLock.notifyAll();
            }
            // Wakes any thread waiting on the shared DRM token.
            synchronized (drmToken) {
                drmToken.reset();
                drmToken.notifyAll();
            }
            synchronized (pendingTasks) {
                pendingTasks.clear();
            }
            if (diskWriter != null) {
                diskWriter.quit();
            }
        } catch (Exception e) {

        }
    }

    /**
     * A page already in the memory cache is answered at once with message 910015 and never queued.
     * A page already pending only has its fee type upgraded. Anything else is queued.
     */
    private void enqueueTask(CartoonPageDownload pageTask) {

        String filePath;
        if (pageTask == null) {
            filePath = "";
        } else {
            filePath = pageTask.getPath();
        }
        if (pageTask != null) {

            // The lookup is made a second time when the first result is recycled, before the page
            // is treated as missing.
            Bitmap bitmap = bitmapCache.get(filePath);
            if (BitmapUtil.isRecycle(bitmap)) {
                bitmap = bitmapCache.get(filePath);
            }
            if (!BitmapUtil.isRecycle(bitmap)) {

                if (CartoonUtil.isSendMessage(pageTask.mFeeType)) {
                    CartoonDownloadResult cResult = new CartoonDownloadResult(pageTask.mCartoonId,
                            pageTask.mPaintId, pageTask.mPageId);
                    cResult.mBitmap = bitmap;
                    APP.sendMessage(910015, cResult);
                }
            } else {

                // Duplicate requests for the same path are not queued twice. If the new request
                // has a different fee type that sends messages, the pending task takes that fee
                // type and a fresh load date, so its result will be reported.
                if (pendingTasks.containsKey(filePath)) {
                    CartoonPageDownload t = pendingTasks.get(filePath);
                    if (t != null) {
                        if (t.mFeeType != pageTask.mFeeType) {
                            if (CartoonUtil.isSendMessage(pageTask.mFeeType)) {
                                t.changeFeeType(pageTask.mFeeType);
                                t.setLoadDate();
                            }
                        }
                    }
                } else {
                    taskQueue.add(pageTask);
                }
            }
        }
    }

    /**
     * Keeps the first task stored for a path; later tasks with the same path are ignored.
     */
    private void addPending(CartoonPageDownload pageTask) {
        String filepath;
        if (pageTask == null) {
            filepath = "";
        } else {
            filepath = pageTask.getPath();
        }
        synchronized (pendingTasks) {
            if (!pendingTasks.containsKey(filepath)) {
                pendingTasks.put(filepath, pageTask);
            }
        }
    }

    private void removePending(String pagePath) {
        synchronized (pendingTasks) {
            pendingTasks.remove(pagePath);
        }
    }

    /**
     * Both collections are cleared under the pendingTasks lock, so no pending entry is left
     * pointing at a task that has been dropped from the queue.
     */
    public void clear() {
        synchronized (pendingTasks) {
            pendingTasks.clear();
            taskQueue.clear();
        }
    }

    /**
     * Recycled bitmaps and empty keys are never stored.
     */
    private void cacheBitmap(String keyCache, Bitmap bitmap) {
        synchronized (bitmapCache) {
            if (!BitmapUtil.isRecycle(bitmap) && !StringUtil.isEmptyNull(keyCache)) {
                bitmapCache.put(keyCache, bitmap);
            }
        }
    }

    private class PageWorkThread extends Thread {
        /**
         * Counts decode attempts for the current task. It is reset for each task and caps the
         * recursive DRM retries in loadDrmPage() and decodeOnlinePage().
         */
        private int decodeCount;
        private PageWorkThread() {
            super("---Cartoon PageWork Thread");
        }

        public void run() {

            CartoonPageDownload tasker = null;

            // Per task, the sources are tried in order: memory cache, local DRM paint file, file
            // on disk, network download. The finally block removes the task from pendingTasks on
            // every exit, including continue and break.
            while (!quitFlag) {
                try {
                    tasker = taskQueue.take();
                    // Recognises the sentinel queued by quit() by its empty cartoon id and zero
                    // paint id; it is never processed as a page.
                    if (tasker != null && StringUtil.isEmpty(tasker.mCartoonId)
                            && tasker.mPaintId == 0) {
                        if (quitFlag) {
                            break;
                        } else {
                            continue;
                        }
                    }
                    netLoadLock.prepare();

                    decodeCount = 0;
                    String dstPath = tasker.getPath();

                    Bitmap bitmap = bitmapCache.get(dstPath);
                    if (BitmapUtil.isRecycle(bitmap)) {
                        bitmap = bitmapCache.get(dstPath);
                    }

                    if (!BitmapUtil.isRecycle(bitmap)) {
                        LOG.I("LOG", "onPageFinish Cache:" + dstPath);
                        sendCachedPage(tasker, bitmap);
                        continue;
                    }

                    String paintPath = PATH.getPaintPath(tasker.mCartoonId,
                            String.valueOf(tasker.mPaintId));

                    // A local paint file for this cartoon and paint means the page is decoded from
                    // that file through cartcore, with no download.
                    if (FILE.isExist(paintPath)) {
                        loadDrmPage(tasker);
                        continue;
                    }

                    if (tasker != null) {

                        String filePath = tasker.getFileDstPath();
                        if (!FILE.isExist(filePath)) {
                            // May block inside isCanLoadNet() until the user answers the network
                            // prompt through loadNet(); the outcome is then read from the shared
                            // mDownloadSuccess flag.
                            CartoonPageLoader.this.isCanLoadNet();
                            if (!isLoadCartoonNetPage()) {

                                if (CartoonUtil.isSendMessage(tasker.mFeeType)) {
                                    APP.sendMessage(
                                            910016,
                                            new CartoonDownloadResult(tasker.mCartoonId,
                                                    tasker.mPaintId, tasker.mPageId));
                                }
                                continue;
                            }
                            if (quitFlag) {
                                break;
                            }

                            // The download task receives the shared lock, so the wait below is the
                            // point where it hands control back.
                            netLoadLock.prepare();
                            tasker.setPageLocker(netLoadLock);
                            tasker.start();
                        } else {

                            // The file is already on disk, so the lock is marked ready straight
                            // away and the wait below is skipped.
                            netLoadLock.readyedOk();
                        }

                        // wait() is only entered when mExcutesReady is still false. quit() also
                        // notifies this lock, which is why quitFlag is checked right after.
                        synchronized (netLoadLock) {
                            if (!netLoadLock.mExcutesReady) {
                                netLoadLock.wait();
                            }
                        }

                        if (!quitFlag) {
                            if (netLoadLock.mDownloadSuccess) {
                                diskWriter.add(new CartoonDiskCacheThread.DiskCacheAction());
                                // The bytes come from getFromDiskCache() and go through the online
                                // DRM decode path.
                                decodeOnlinePage(tasker, tasker.getFromDiskCache());
                            } else {

                                sendNetFailure(tasker);
                                continue;
                            }
                        } else {
                            break;
                        }
                    }
                } catch (InterruptedException e) {
                    // An interrupt ends the loop only during shutdown; otherwise the worker moves
                    // on to the next task.
                    if (quitFlag) {
                        break;
                    }
                } finally {
                    if (tasker != null) {
                        removePending(tasker.getPath());
                    }
                }
            }
        }

        private void sendCachedPage(CartoonPageDownload tasker, Bitmap bitmap) {
            if (CartoonUtil.isSendMessage(tasker.mFeeType)) {
                CartoonDownloadResult cResult = new CartoonDownloadResult(tasker.mCartoonId,
                        tasker.mPaintId, tasker.mPageId);
                cResult.mBitmap = bitmap;
                APP.sendMessage(910015, cResult);
            }
        }

        private void sendPageResult(CartoonPageDownload tasker, CartoonDownloadResult result) {
            if (CartoonUtil.isSendMessage(tasker.mFeeType)) {
                APP.sendMessage(910015, result);

            }
        }

        /**
         * Opens the paint's cartcore, which is cached under a key built with false, unlike the
         * online path. It checks the DRM state with openBook(), and once the token is valid it
         * reads this page's bytes and decodes them. The result goes out as message 910015, and
         * failures go out as 910016.
         */
        private void loadDrmPage(CartoonPageDownload tasker) {

            String cacheKey = CartoonBook.CoreCache.coreKey(tasker.mCartoonId, tasker.mPaintId, false);
            cartcore ccore = CartoonBook.CoreCache.getCore(cacheKey);

            // A core is created and given its token path only once per cache key; later pages of
            // the same paint reuse it.
            if (ccore == null) {

                ccore = new cartcore(PATH.getPaintPath(tasker.mCartoonId,
                        String.valueOf(tasker.mPaintId)));

                CartoonBook.CoreCache.putCore(cacheKey, ccore);

                String tokenPath = DrmPaths.getDRMTokenDownloadPath(Integer.parseInt(tasker.mCartoonId), tasker.mPaintId);
                ccore.setToken(tokenPath);
            }
            CartoonDownloadResult cResult = new CartoonDownloadResult(tasker.mCartoonId,
                    tasker.mPaintId, tasker.mPageId);

            // Bounds the retries. With decodeCount 0 the first call raises it to 1 and the retry
            // raises it to 2, so a third call sends 910016 and stops.
            if (decodeCount > 1) {
                if (CartoonUtil.isSendMessage(tasker.mFeeType)) {
                    APP.sendMessage(910016, cResult);
                }
                return;
            } else {
                decodeCount++;
            }

            // openBook() runs only until a token has been accepted; after setTokenStatus(true),
            // later pages skip straight to reading image data.
            if (!ccore.isTokenStatus()) {
                int result = ccore.openBook();

                CartoonDrmLoader.DrmLockToken token = new CartoonDrmLoader.DrmLockToken();
                // Codes 405, 407 and 406 hand the token to CartoonDrmLoader, which fills in its
                // status fields. 408 maps to token status 5, 0 maps to 1, and any other code
                // leaves the token unchanged.
                switch (result) {
                    case 405:

                        CartoonDrmLoader drmInvalid = new CartoonDrmLoader(tasker.mCartoonId, tasker.mPaintId, false, token);
                        drmInvalid.tryLoadDRM();
                        break;
                    case 407:

                        CartoonDrmLoader drmExpire = new CartoonDrmLoader(tasker.mCartoonId, tasker.mPaintId, true, token);
                        drmExpire.tryLoadDRM();
                        break;
                    case 406:

                        CartoonDrmLoader drm1 = new CartoonDrmLoader(tasker.mCartoonId, tasker.mPaintId, false, token);
                        drm1.tryLoadDRMTimeStamp();
                        break;
                    case 408:

                        token.tokenStatus = 5;

                        break;
                    case 0:

                        token.tokenStatus = 1;

                        break;

                    default:
                        break;
                }

                cResult.mCode = token.statuCode;
                cResult.mErrorStr = token.msg;
                cResult.mStatus = token.dialogShowType;

                // Status 2 falls through to 3, which reloads the token path and retries; that
                // retry is bounded by decodeCount. Status 4 reports the DRM error and then falls
                // through to 5, which sends the failure message.
                switch (token.tokenStatus) {
                    case 1:
                        ccore.setTokenStatus(true);
                        break;
                    case 2:

                    case 3:
                        String tokenPath = DrmPaths.getDRMTokenDownloadPath(Integer.parseInt(tasker.mCartoonId), tasker.mPaintId);
                        ccore.setToken(tokenPath);
                        loadDrmPage(tasker);
                        return;

                    case 4:

                        sendDrmError(tasker.mPaintId, cResult, token.msgType);

                    case 5:

                        if (CartoonUtil.isSendMessage(tasker.mFeeType)) {
                            APP.sendMessage(910016, cResult);
                        }
                        break;

                    default:
                        break;
                }
            }

            if (ccore.isTokenStatus()) {
                int pageSize = tasker.mPageSize;
                // A task without a known size gets a 500 * 1024 = 512000 byte buffer.
                if (pageSize == 0) {
                    pageSize = 500 * 1024;
                }
                byte[] buf = new byte[pageSize];

                Bitmap bitmap;

                // Locking on the cartcore class makes image reads from every core one at a time.
                synchronized (cartcore.class) {
                    // Cartoon-line chapters store several pages in one image, so the read uses the
                    // chapter page index and then crops that page's region; other chapters read by
                    // page id and decode the whole image.
                    if (tasker.mCartoonPage.mChapter.isCartoonLine()) {

                        pageSize = ccore.getImageData(tasker.mCartoonPage.mChapterPageIndex, pageSize, buf);
                        bitmap = decodeRegion(tasker, buf, 0, pageSize, tasker.mPageType);
                    } else {

                        pageSize = ccore.getImageData(tasker.mPageId, pageSize, buf);
                        bitmap = decodeBitmap(buf, 0, pageSize, tasker.mPageType);
                    }
                }
                cacheBitmap(tasker.getPath(), bitmap);

                if (CartoonUtil.isSendMessage(tasker.mFeeType)) {
                    cResult.mBitmap = bitmap;
                    sendPageResult(tasker, cResult);
                }
            }
        }

        private void sendNetFailure(CartoonPageDownload tasker) {
            if (CartoonUtil.isSendMessage(tasker.mFeeType)) {
                APP.sendMessage(910016, new CartoonDownloadResult(
                        tasker.mCartoonId, tasker.mPaintId, tasker.mPageId));
            }
        }

        /**
         * Decodes downloaded bytes after cartcore has checked them against the DRM token. A valid
         * token leads to a decode, a cached bitmap and message 910015. Token statuses 2 and 3
         * retry once with a reloaded token, and errors send 910016.
         */
        private void decodeOnlinePage(CartoonPageDownload tasker, byte[] data) {
            LOG.I("LOG", "onPageFinish:" + tasker.mPageId + " FeeType:" + tasker.mFeeType);
            CartoonDownloadResult cResult = new CartoonDownloadResult(tasker.mCartoonId,
                    tasker.mPaintId, tasker.mPageId);

            if (decodeCount > 1) {
                if (CartoonUtil.isSendMessage(tasker.mFeeType)) {
                    APP.sendMessage(910016, cResult);
                }
                return;
            } else {
                decodeCount++;
            }

            // The online core is cached under a key built with true, which keeps it apart from the
            // local-file core of the same paint.
            cartcore core = CartoonBook.CoreCache.getCore(CartoonBook.CoreCache.coreKey(tasker.mCartoonId, tasker.mPaintId,
                    true));

            if (core == null) {
                core = new cartcore(PATH.getPaintPath(String.valueOf(tasker.mCartoonId),
                        String.valueOf(tasker.mPaintId)));

                CartoonBook.CoreCache.putCore(CartoonBook.CoreCache.coreKey(tasker.mCartoonId, tasker.mPaintId, true),
                        core);
            }
            String tokenPath = DrmPaths.getDRMTokenDownloadPath(Integer.parseInt(tasker.mCartoonId), tasker.mPaintId);
            core.setToken(tokenPath);

            try {
                tasker.getPath();

                int result = core.decodeOnlinePage(Integer.parseInt(tasker.mCartoonId), tasker.mPaintId, data);
                // The shared token is cleared after the native check and before the result
                // mapping, so status fields from an earlier page cannot carry over.
                drmToken.reset();

                switch (result) {
                    case 405:

                        CartoonDrmLoader drmInvalid = new CartoonDrmLoader(tasker.mCartoonId, tasker.mPaintId, false, drmToken);
                        drmInvalid.tryLoadDRM();
                        break;
                    case 407:

                        CartoonDrmLoader drmExpire = new CartoonDrmLoader(tasker.mCartoonId, tasker.mPaintId, true, drmToken);
                        drmExpire.tryLoadDRM();
                        break;
                    case 406:

                        CartoonDrmLoader drm1 = new CartoonDrmLoader(tasker.mCartoonId, tasker.mPaintId, false, drmToken);
                        drm1.tryLoadDRMTimeStamp();
                        break;
                    case 408:

                        drmToken.tokenStatus = 5;
                        break;
                    case 0:

                        drmToken.tokenStatus = 1;
                        break;

                    default:
                        break;
                }
                cResult.mCode = drmToken.statuCode;
                cResult.mErrorStr = drmToken.msg;
                cResult.mStatus = drmToken.dialogShowType;

                // The cases match loadDrmPage(): 2 falls into 3 for a bounded retry, and 4 reports
                // the DRM error and falls into 5, which sends the failure message.
                switch (drmToken.tokenStatus) {
                    case 1:
                        core.setTokenStatus(true);
                        Bitmap bitmap;
                        // Online pages are decoded straight from the downloaded array, using its
                        // full length.
                        if (tasker.mCartoonPage.mChapter.isCartoonLine()) {
                            bitmap = decodeRegion(tasker, data, 0, data.length, tasker.mPageType);
                        } else {
                            bitmap = decodeBitmap(data, 0, data.length, tasker.mPageType);
                        }
                        cacheBitmap(tasker.getPath(), bitmap);
                        cResult.mBitmap = bitmap;
                        sendPageResult(tasker, cResult);
                        break;
                    case 2:

                    case 3:
                        core.setToken(tokenPath);
                        decodeOnlinePage(tasker, data);
                        break;

                    case 4:

                        sendDrmError(tasker.mPaintId, cResult, drmToken.msgType);
                    case 5:

                        if (CartoonUtil.isSendMessage(tasker.mFeeType)) {
                            APP.sendMessage(910016, cResult);
                        }
                        break;

                    default:
                        break;
                }
            } catch (Exception e) {
                if (CartoonUtil.isSendMessage(tasker.mFeeType)) {
                    APP.sendMessage(910016, cResult);
                }
                e.printStackTrace();

            }
        }
    }

    /**
     * Decides on the worker thread whether network loading may go ahead, while holding the shared
     * lock. No network means prepare(), WiFi means readyedOk(), and other networks follow the
     * remembered netState. With netState DEFAULT and the alert enabled, message 910025 is posted
     * after 1000 ms and the thread waits.
     */
    public final void isCanLoadNet() {

        synchronized (netLoadLock) {

            switch (Device.getNetType()) {
                case HttpConstants.NET_TYPE_INVALID:

                    netLoadLock.prepare();
                    break;
                case HttpConstants.NET_TYPE_WIFI:

                    netLoadLock.readyedOk();
                    break;
                default:

                    if (netState == STATE_ALLOW) {

                        netLoadLock.readyedOk();
                    } else if (netState == STATE_DENY) {

                        netLoadLock.prepare();
                    } else if (netState == STATE_DEFAULT) {
                        if (CartoonHelper.isNetworkAlertEnable()) {

                            // The flag is cleared first, so it reads false unless loadNet(true)
                            // answers the prompt.
                            netLoadLock.mDownloadSuccess = false;

                            try {
                                Handler handler = APP.getCurrHandler();
                                if (handler != null) {

                                    handler.sendEmptyMessageDelayed(910025, 1000);
                                    // wait() releases the lock, which lets loadNet() enter, set
                                    // the answer and notify this thread.
                                    netLoadLock.wait();
                                } else {
                                    // With no current handler the prompt cannot be shown, so
                                    // loading is refused for now.
                                    netLoadLock.prepare();
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else {
                            netLoadLock.readyedOk();
                        }
                    }
            }
        }
    }

    /**
     * Answers the network prompt. The choice becomes the value of mDownloadSuccess and is
     * remembered in netState, so later pages do not ask again; notify() wakes the worker waiting
     * in isCanLoadNet().
     */
    public final void loadNet(boolean isLoad) {
        synchronized (netLoadLock) {

            netLoadLock.mDownloadSuccess = isLoad;

            if (isLoad) {
                netState = STATE_ALLOW;
            } else {
                netState = STATE_DENY;
            }
            netLoadLock.notify();
        }
    }
	public final void enableReadNetTips() {
		netState = STATE_DEFAULT;
	}
	
    /**
     * Only a stored refusal is cleared, so the prompt appears again; a stored permission is kept.
     */
    public final void clearNetTipsFlag() {
    	if (netState == STATE_DENY) {
    		netState = STATE_DEFAULT;
    	}
    }
	
    public static final boolean isLoadCartoonNetPage() {

        return netLoadLock.mDownloadSuccess;
    }

    // Checks for the "RIFF....WEBP" header
    private final boolean isWebP(byte[] data) {
    	// Length must be over 12 so that indexes 0 to 11 exist; bytes 4 to 7 hold the RIFF size
    	// and are not checked.
    	return data != null && data.length > 12 && data[0] == 'R' && data[1] == 'I' && data[2] == 'F' && data[3] == 'F'
    			&& data[8] == 'W' && data[9] == 'E' && data[10] == 'B' && data[11] == 'P';
    }
    
    /**
     * Decodes only the page's rectangle, from x 0 to mWidth and from y mTop to mButtom, reading
     * the buffer from index 0 for size bytes. It returns null if decoding fails.
     */
    private final Bitmap decodeRegion(CartoonPageDownload tasker, byte[] buffer, int offset, int size, String imageType) {
    	Bitmap bitmap = null;
        BitmapRegionDecoder regionDecoder = null;
        try {
            regionDecoder = BitmapRegionDecoder.newInstance(buffer, 0, size, false);

            bitmap = regionDecoder.decodeRegion(new Rect(0, tasker.mCartoonPage.mTop, tasker.mCartoonPage.mWidth, tasker.mCartoonPage.mButtom),
                    null);

        } catch (Exception e) {
            LOG.e(e);
        } catch (Throwable e) {
            
            if(VolleyLoader.getInstance().getImageLoader()!=null){
                VolleyLoader.getInstance().getImageLoader().onLowMemory();
            }
        } finally {
            // The region decoder is released on every path, because it holds the whole encoded
            // image.
            if (regionDecoder != null && !regionDecoder.isRecycled()) {
                regionDecoder.recycle();
            }
        }
        return bitmap;
    }

    /**
     * Returns null when size is 0 or decoding fails. WebP data is decoded by libwebp into an
     * RGB_565 bitmap; other data goes through BitmapFactory with CartoonUtil's options.
     */
    private final Bitmap decodeBitmap(byte[] buffer, int offset, int size, String imageType) {
        Bitmap bitmap = null;
        if (size != 0) {
            try {
                if(isWebP(buffer)){

                    int[] width=new int[1];
                    int[] height=new int[1];
                    // Width and height are returned through one-element arrays that the native
                    // call fills.
                    libwebpJNI.webPGetInfo(buffer, size, width, height);
                    bitmap = Bitmap.createBitmap(width[0], height[0], Bitmap.Config.RGB_565);
                    boolean status= libwebpJNI.webPDecodeRGB565ToBitmap(buffer, size, width, height,bitmap);
                    // When decoding straight into the bitmap fails, the bitmap is recycled and the
                    // decode is retried as an RGBA pixel array, which is wrapped in a new RGB_565
                    // bitmap.
                    if(status==false){
                        if(!BitmapUtil.isRecycle(bitmap)) {
                            bitmap.recycle();
                        }
                        bitmap = null;
                        int[] pixels = libwebpJNI.webPDecodeRGBA(buffer, size, width, height);
                        if (pixels != null && pixels.length > 0) {
                            bitmap = Bitmap.createBitmap(pixels, width[0], height[0], Bitmap.Config.RGB_565);
                        }
                    }
                }else{
                    bitmap = BitmapFactory.decodeByteArray(buffer, offset, size, CartoonUtil.getDecodeOptions());
                }

                
                if (ConfigMgr.getInstance().getReadConfig().mEnableBitmapEdger) {
                    
                }
            } catch (OutOfMemoryError e) {
                
                // On out-of-memory, a toast is shown and the current activity is finished on the
                // UI thread; the method still returns null.
                final Activity activity = APP.getCurrActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            APP.showToast(APP.getResources().getString(R.string.low_memory_tip));
                            activity.finish();
                        }
                    });
                    
                }
                
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * Acts only when the result code is 20708. It posts message 412 to the current handler with
     * the paint id in arg1, msgType in arg2, the error string as obj, and mStatus under
     * KEY_DRM_STATUS. Any other code sends nothing.
     */
    private void sendDrmError(int paintId, final CartoonDownloadResult result, int msgType) {
        if (20708 == result.mCode) {
            Handler handler = APP.getCurrHandler();
            if (handler != null) {
                Message tokenMsg = handler.obtainMessage();
                tokenMsg.what = 412;
                tokenMsg.arg1 = paintId;
                tokenMsg.arg2 = msgType;
                tokenMsg.obj = result.mErrorStr;
                Bundle tokenBundle = new Bundle();
                tokenBundle.putInt("KEY_DRM_STATUS", result.mStatus);
                tokenMsg.setData(tokenBundle);
                handler.sendMessage(tokenMsg);
            }
        }
    }
}
