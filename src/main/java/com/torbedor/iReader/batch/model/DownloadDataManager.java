/*
 * Keeps three totals in step with the items' check states: the selected count, the selected count
 * of items that are not assets, and the summed file size. Every method here that changes items
 * ends with check(), which recounts all three from the whole list. Download state comes from the
 * download managers. isDownloaded asks the cartoon manager for type 28 and BatchDownloaderManager
 * for every other type, and isQueued always asks BatchDownloaderManager. Select-all works on index
 * ranges of PAGE_SIZE items. The list passed in is kept as is, not copied.
 */
package com.torbedor.iReader.batch.model;

import com.torbedor.iReader.cartoon.download.CartoonDownloadManager;
import com.torbedor.iReader.core.download.logic.BatchDownloaderManager;
import com.torbedor.iReader.core.download.logic.DownloadTask;
import com.torbedor.iReader.core.download.logic.VoiceDownloadManager;

import java.util.List;

/**
 * The chapter list of the batch-download (selection) page and its selection counts. The list is
 * shown in pages of PAGE_SIZE chapters; check status 0 is unchecked, 1 checked and 2 not
 * selectable (downloaded or already queued).
 */
public class DownloadDataManager<T extends DownloadData> {

    public static final int PAGE_SIZE = 50;

    private final List<T> mChapterList;
    /**
     * Public and settable, but the next check() replaces any value written here with a count taken
     * from the list.
     */
    public int mSelectCount;
    private int mNeedBuyCount;
    private long mSelectStorageSpace;

    public DownloadDataManager(List<T> chapterList) {
        mChapterList = chapterList;
        // The totals start from the check states the items already carry. A null list leaves all
        // three at zero.
        check();
    }

    public List<T> getChapterList() {
        return mChapterList;
    }

    public int getSelectCount() {
        return mSelectCount;
    }

    public void setSelectCount(int count) {
        mSelectCount = count;
    }

    public int getNeedBuyCount() {
        return mNeedBuyCount;
    }

    public void setNeedBuyCount(int count) {
        mNeedBuyCount = count;
    }

    public long getSelectStorageSpace() {
        return mSelectStorageSpace;
    }

    public void setSelectStorageSpace(long space) {
        mSelectStorageSpace = space;
    }

    private static long sizeOf(DownloadData item) {
        try {
            // A file size that cannot be parsed, including null, counts as 0 bytes instead of
            // stopping the whole sum.
            return Long.parseLong(item.getFileSize());
        } catch (Exception e) {
            return 0;
        }
    }

    /** Recounts the selected items, the ones among them to buy, and their size. */
    public void check() {
        int[] counts = getHotFixSelectCount();
        mSelectCount = counts[0];
        mNeedBuyCount = counts[1];
        mSelectStorageSpace = getHotFixSelectStorageSpace();
    }

    /** {selected, selected and not owned}, counted from the list now */
    public int[] getHotFixSelectCount() {
        int select = 0;
        int buy = 0;
        if (mChapterList != null) {
            for (T item : mChapterList) {
                // Only status 1 counts. For example, three checked items of which one is an asset
                // give {3, 2}. Items with status 2 are never counted.
                if (item.getCheckedStatus() == 1) {
                    select++;
                    if (!item.isAsset()) buy++;
                }
            }
        }
        return new int[]{select, buy};
    }

    public long getHotFixSelectStorageSpace() {
        long space = 0;
        if (mChapterList != null) {
            for (T item : mChapterList) {
                if (item.getCheckedStatus() == 1) space += sizeOf(item);
            }
        }
        return space;
    }

    private int pageStart(int page) {
        // A negative page starts at index 0.
        return Math.max(0, page * PAGE_SIZE);
    }

    private int pageEnd(int page) {
        // The last page may be short: with 120 items, page 2 covers indexes 100 to 119. For a page
        // past the end, start is not below end, so the loops do nothing.
        return mChapterList == null ? 0 : Math.min(mChapterList.size(), (page + 1) * PAGE_SIZE);
    }

    /** Checks or unchecks every selectable item of a page. */
    public void checkAll(int page, boolean isChecked) {
        for (int i = pageStart(page); i < pageEnd(page); i++) {
            T item = mChapterList.get(i);
            // Items with status 2 keep their status, so select-all never checks a chapter that is
            // downloaded or queued.
            if (item.getCheckedStatus() != 2) item.setCheckStatus(isChecked ? 1 : 0);
        }
        check();
    }

    /** Select-all state of a page: 1 when every selectable item is checked, 2 when none is selectable, else 0. */
    public int getCheckedStatus(int page) {
        int selectable = 0;
        int checked = 0;
        for (int i = pageStart(page); i < pageEnd(page); i++) {
            int status = mChapterList.get(i).getCheckedStatus();
            if (status != 2) selectable++;
            if (status == 1) checked++;
        }
        // An empty page or a page past the end also returns 2. For example, 50 items with 10 at
        // status 2 and 40 checked return 1, while 39 checked return 0.
        if (selectable == 0) return 2;
        return checked == selectable ? 1 : 0;
    }

    /** Marks the ids the user owns. */
    public void updateAsset(List<Integer> assetIds) {
        if (assetIds == null || mChapterList == null) return;
        for (T item : mChapterList) {
            // The int chapter id is autoboxed and compared with equals, one linear search of the
            // id list per item.
            if (assetIds.contains(item.getChapterId())) item.setAsset(true);
        }
        check();
    }

    private boolean isDownloaded(T item) {
        // For type 28, status 4 in the cartoon manager's info means downloaded. Null info means
        // not downloaded.
        if (item.getType() == 28) {
            return CartoonDownloadManager.getInstance().getDownLoadInfo(item.getBookId(), item.getChapterId()) != null
                    && CartoonDownloadManager.getInstance().getDownLoadInfo(item.getBookId(), item.getChapterId()).downloadStatus == 4;
        }
        try {
            // A book id that is not an integer makes parseInt throw, and the item is then treated
            // as not downloaded.
            return BatchDownloaderManager.instance().isDownloaded(Integer.parseInt(item.getBookId()), item.getChapterId(), item.getType());
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private boolean isQueued(T item) {
        try {
            return BatchDownloaderManager.instance().isTaskExist(Integer.parseInt(item.getBookId()), item.getChapterId(), item.getType());
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** Downloads may have finished or been cleared while the page was away. */
    public void updateDownloadStatusOnResume() {
        if (mChapterList == null) return;
        for (T item : mChapterList) {
            // Downloaded takes priority over queued. Only an item that was at status 2 and is now
            // neither downloaded nor queued goes back to 0 and is marked as needing download.
            // Every other item keeps its check state.
            if (isDownloaded(item)) {
                item.setDownloaded();
                item.setCheckStatus(2);
            } else if (isQueued(item)) {
                item.setCheckStatus(2);
            } else if (item.getCheckedStatus() == 2) {
                item.setNeedsDownload();
                item.setCheckStatus(0);
            }
        }
        check();
    }

    public void updateDownloadStatus(String bookId, int chapterId) {
        if (mChapterList == null) return;
        for (T item : mChapterList) {
            if (item.checkEquals(bookId, chapterId)) {
                // Sets downloadStatus to 4 on every matching item. 4 is the value isDownloaded
                // expects from the cartoon manager.
                item.downloadStatus = 4;
                item.setDownloaded();
                item.setCheckStatus(2);
            }
        }
        check();
    }

    /** Enqueued tasks become unselectable; cleared ones selectable again. */
    public void updateSelectionStatus(List<DownloadTask> tasks, boolean enqueued) {
        if (tasks == null || mChapterList == null) return;
        for (DownloadTask task : tasks) {
            for (T item : mChapterList) {
                // Each task is compared with each item. Downloaded items are skipped, so clearing
                // a task never makes a finished chapter selectable again.
                if (item.checkEquals(String.valueOf(task.mBookId), task.mChapterId) && !isDownloaded(item)) {
                    item.setCheckStatus(enqueued ? 2 : 0);
                }
            }
        }
        check();
    }

    public void updateSelectionStatus(int bookId, int chapterId) {
        if (mChapterList == null) return;
        for (T item : mChapterList) {
            if (item.checkEquals(String.valueOf(bookId), chapterId) && !isDownloaded(item)) {
                // Always sets status 0, the same result the list overload gives with enqueued
                // false.
                item.setCheckStatus(0);
            }
        }
        check();
    }

    /** The album's info file is touched so the downloaded list sorts it first. */
    public void updateTimeStamp(String bookId) {
        if (mChapterList == null || mChapterList.isEmpty()) return;
        // The file manager is chosen from the first chapter's type, so the whole list is handled
        // as that type. Both callbacks are empty, so the result is not used. No check() follows
        // because no item changes.
        VoiceDownloadManager.instance().createFileManager(mChapterList.get(0).getType()).updateBookTimeStamp(bookId,
                new BatchDownloaderManager.BookTimeStampCallback() {
                    @Override
                    public void onTimeStampUpdated() {
                    }

                    @Override
                    public void onTimeStampUpdateFailed() {
                    }
                });
    }
}
