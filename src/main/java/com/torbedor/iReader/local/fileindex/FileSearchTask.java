/*
 * Scans storage volumes for book files through the native ScanTool and builds an index item for
 * each acceptable file. It then sorts the list, inserts header rows and marks items already on the
 * shelf before handing it to the static SearchCallback. mSearchRun is a static flag shared by all
 * tasks: it is set when the scan starts, cleared after the callback, and checked by
 * FileIndexManager before starting a task. Wi-Fi transfer scans use their own sort preference and
 * stricter file filters.
 */
package com.torbedor.iReader.local.fileindex;

import android.text.TextUtils;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.JNI.util.JNIScanDirCallback;
import com.torbedor.iReader.JNI.util.ScanTool;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * 文件本地查询任务
 *
 */
public class FileSearchTask implements Runnable {

    /**
     * 10 KB is 10240 bytes, and only type 1 files below this size are skipped.
     */
    public static final long MIN_FILE_SIZE = 1024 * 10; //最小书籍文件 10K;
    public static final int MAX_DEPTH = 4; // 递归最大深度
    public static boolean mSearchRun = false; // true表示正在进行查找操作
    /**
     * Static, so one callback serves every task; it must be set before a scan ends to receive that
     * scan's results.
     */
    private static SearchCallback sCallback;
    private boolean mIsWifiSendBook;
    private String[] mPaths;
    private String[] mExts; // 只关心相关格式的书籍

    public FileSearchTask(String[] path, String[] searchExt, boolean isWifiSendBook) {
        mPaths = path;
        mExts = searchExt;
        mIsWifiSendBook = isWifiSendBook;
    }

    public static void setSearchDataCallback(FileSearchTask.SearchCallback callback) {
        sCallback = callback;
    }

    public void run() {
        if (mSearchRun) {
            return;
        }
        // With no paths the callback receives null rather than an empty list.
        if (mPaths == null || mPaths.length == 0) {
            if (sCallback != null) {
                sCallback.searchFinsh(null);
            }
            return;
        }
        for (int i = 0; i < mPaths.length; i++) {
            // A trailing slash is stripped, so "/sdcard/" becomes "/sdcard". The array passed to
            // the constructor is changed in place.
            if (mPaths[i].endsWith("/")) {
                mPaths[i] = mPaths[i].substring(0, mPaths[i].length() - 1);
            }
        }
        scanFiles();
    }

    private synchronized void scanFiles() {
        // The callbacks keep one list per scan. foundItems is handed over only in onScanEnd, and
        // mSearchRun is cleared after that.
        ScanTool tool = new ScanTool(new JNIScanDirCallback() {
            private ArrayList<FileIndexItem> foundItems = new ArrayList<FileIndexItem>();
            private FileIndexItem currentItem;

            @Override
            public void onScanStart() {
                mSearchRun = true; // 正在查找之中 开始
            }

            @Override
            public void onScanEnd() {
                sortAndMarkImported(foundItems);
                if (sCallback != null) {
                    sCallback.searchFinsh(foundItems);
                }
                mSearchRun = false; // 正在查找之中 结束
            }

            @Override
            public void onFind(String file, String fileName, String pinyin, int type, long createTime, long size) {
                LOG.E("dalongTest", "file:" + file + "pinyin:" + pinyin + " fileName:" + fileName + " type:" + type + " size:" + size);
                if (type == 1 && size < MIN_FILE_SIZE) {//类型1的文件最小 10K
                    return;
                }
                if (mIsWifiSendBook && (size == 0 || type == 29)) { //wifi传书, 排除0K文件和类型29的文件
                    return;
                }
                currentItem = new FileIndexItem();
                currentItem.mFilePath = file;
                currentItem.mFileName = fileName;
                currentItem.mPY = pinyin;
                currentItem.mBookType = type;
                currentItem.mFileSize = size;
                currentItem.mIsImport = false;
                currentItem.mUIType = 0;
                // The scanner's createTime is multiplied by 1000 before it is stored, so
                // 1700000000 becomes 1700000000000.
                currentItem.mCreateTime = createTime * 1000l;
                int lastIndex = file.lastIndexOf(File.separator);
                // mName is the text after the last separator, so "/sdcard/a/b.txt" gives "b.txt".
                // A path without a separator is used whole.
                currentItem.mName = (lastIndex >= 0 ? file.substring(lastIndex + 1, file.length()) : file);
                foundItems.add(currentItem);
            }
        }, Util.getCpuCoreNum(), MAX_DEPTH);

        // extType is index-aligned with mExts and holds the book type of each extension.
        int[] extType = new int[mExts.length];
        for (int i = 0; i < extType.length; i++) {
            extType[i] = FileItem.getBookType(mExts[i]);
        }

        tool.scanPath(mPaths, mExts, extType, 0);
    }


    //排序 && 标记已导入
    private void sortAndMarkImported(ArrayList<FileIndexItem> fileIndexItems) {
        if (fileIndexItems == null || fileIndexItems.size() == 0) {
            return;
        }
        // Wi-Fi and normal scans keep separate sort preferences, each defaulting to 1 (by time),
        // and both sort descending.
        String sortTypeKey = mIsWifiSendBook ? "fileSortTypeIndexWifi" : "fileSortTypeIndex";
        int sortType = SPHelper.getInstance().getInt(sortTypeKey, 1);
        Comparator<FileIndexItem> comparator = FileIndexSorter.getFileIndexSorter(sortType, true);
        // Only the comparator check can still fail here. An unknown sort type returns before
        // sorting, header insertion and import marking, so items stay in scan order with mIsImport
        // false.
        if (fileIndexItems == null || fileIndexItems.isEmpty() || comparator == null) {
            return;
        }
        Collections.sort(fileIndexItems, comparator);
        // Size order, type 3, gets no header rows.
        switch (sortType) {
            case 1: // 按时间
                FileIndexManager.getInstance().addTitleByTime(fileIndexItems);
                break;
            case 2: // 按拼音
                FileIndexManager.getInstance().addTitleByName(fileIndexItems);
                break;
        }
        ArrayList<BookItem> booksLocal = DBAdapter.getInstance().queryALLBook();
        if (booksLocal == null || booksLocal.size() == 0) {
            return;
        }
        // Each shelf book marks at most the first index item with the same path, and items with an
        // empty or null path are skipped.
        for (BookItem bookItem : booksLocal) {
            if (TextUtils.isEmpty(bookItem.mFile)) {
                continue;
            }
            for (FileIndexItem indexItem : fileIndexItems) {
                if (TextUtils.isEmpty(indexItem.mFilePath)) {
                    continue;
                }
                if (indexItem.mFilePath.equals(bookItem.mFile)) {
                    indexItem.mIsImport = true;
                    break;
                }
            }
        }
    }

    // 查找回调
    public interface SearchCallback {
        /**
         * 查找完成后回调
         *
         * @param fileIndexItems 查找到的列表项
         */
        public void searchFinsh(ArrayList<FileIndexItem> fileIndexItems);
    }
}
