/*
 * Runs the local-file index actions behind one shared manager: starting a background scan for book
 * files, inserting group header rows into a sorted result list, deleting chosen files with their
 * database rows, importing chosen files to the shelf, and renaming. Deletion, import, local delete
 * sync and local rename sync each run on a new thread and report through the callback interfaces
 * on that worker thread. The volatile flags mDeleteRun and mAddFileRun are shared between the
 * dialogs and the workers: a worker sets its flag when it starts and stops looping once the flag
 * is cleared. Header rows get mUIType 1 and the group's mTitle.
 */
package com.torbedor.iReader.local.fileindex;

import android.app.Activity;
import android.content.Context;
import android.os.Message;
import android.text.TextUtils;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.local.filelocal.FileTitleHelper;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import app.book.BookAnalyzer;
import app.book.FileDeleter;
import app.book.FileExtFilters;
import handwrite.notebitmap.NoteBitmapUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * 文件索引管理
 *
 */
public class FileIndexManager {

    private static FileIndexManager sInstance = null;
    /**
     * The delete worker sets this when it starts and checks it before each item. The dialog's
     * cancel event clears it, which stops deletion before the next file.
     */
    public volatile boolean mDeleteRun = false; // true表示正在进行删除操作
    /**
     * The import worker sets this and checks it before each item, so clearing it ends the import
     * loop early. Books already analysed stay in the transaction, which is still committed.
     */
    public volatile boolean mAddFileRun = false; // true表示正在进行添加文件操作

    private FileIndexManager() {

    }

    /**
     * Lazily creates the one shared manager. The null check is repeated under the class lock so
     * that two threads racing past the first check do not each build an instance.
     */
    public static FileIndexManager getInstance() {
        if (sInstance == null) {
            synchronized (FileIndexManager.class) {
                if (sInstance == null) {
                    sInstance = new FileIndexManager();
                }
            }
        }

        return sInstance;
    }

    public void dataWorking() {
    }

    /**
     * 创建文件索引
     */
    public void createFileIndex(final boolean isWifiSendBook, String[] exts) {
        // The custom extension list is used only for Wi-Fi transfer scans with a non-null list.
        // Every other call scans for FileExtFilters.EXTFILTER.
        String path[] = FileTitleHelper.getVolumePaths();
        final String[] searchExt;
        if (isWifiSendBook && exts != null) {
            searchExt = exts;
        } else {
            searchExt = FileExtFilters.EXTFILTER;
        }
        // No new scan thread starts while a scan reports itself running. Results reach the
        // callback set through FileSearchTask.setSearchDataCallback, not this method.
        if (!FileSearchTask.mSearchRun) {
            Thread action = new Thread(new FileSearchTask(path, searchExt, isWifiSendBook));
            action.setName("Thread_Index_create");
            action.start();
        }
    }


    /**
     * Inserts a header row before each run of items that share a time bucket, changing the list in
     * place. The list must already be sorted by time so that equal buckets are adjacent.
     */
    public void addTitleByTime(ArrayList<FileIndexItem> fileIndexItems) {
        if (fileIndexItems == null || fileIndexItems.size() <= 0) {
            return;
        }
        FileIndexItem indexItemTmp = null;
        FileIndexItem indexItem = null;
        int i;
        try {
            // Bucket boundaries are computed once per call, and changeTime maps each item's
            // creation time to its bucket title.
            long[] daytimes = FileTitleHelper.dayTimes();
            for (i = 0; i < fileIndexItems.size(); i++) {
                indexItem = fileIndexItems.get(i);
                indexItem.mTitle = FileTitleHelper.changeTime(daytimes, indexItem.mCreateTime);
                // Trace for titles A, A, B: at i=0 header A is inserted before A1, and i skips to
                // A1's new slot. At i=2, A2 matches and gets no header. At i=3, header B goes
                // before B1, giving hA, A1, A2, hB, B1.
                if (indexItemTmp == null || indexItem.mTitle != indexItemTmp.mTitle) {
                    // 插入标题项
                    indexItemTmp = new FileIndexItem();
                    indexItemTmp.mTitle = indexItem.mTitle;
                    indexItemTmp.mUIType = 1;
                    fileIndexItems.add(i, indexItemTmp);
                    // The header pushed the current item to index i+1. This increment plus the
                    // loop's own increment moves past that item to the next unprocessed one.
                    i++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Same header insertion as addTitleByTime, but grouped by the first pinyin letter. Returns the
     * same changed list, or null when the input is null or empty.
     */
    public ArrayList<FileIndexItem> addTitleByName(ArrayList<FileIndexItem> fileItems) {
        if (fileItems == null || fileItems.size() <= 0) {
            return null;
        }
        FileIndexItem indexItemTmp = null;
        FileIndexItem indexItem = null;
        int i;
        try {
            char tmpChar = ' ';
            for (i = 0; i < fileItems.size(); i++) {
                indexItem = fileItems.get(i);
                // Items without pinyin are grouped under '#', as are items whose upper-cased first
                // character is outside A to Z, such as a digit.
                if (TextUtils.isEmpty(indexItem.mPY)) {
                    tmpChar = '#';
                } else {
                    tmpChar = Character.toUpperCase(indexItem.mPY.charAt(0));
                    LOG.E("dalongTest", "tmpChar:" + tmpChar);
                    if (tmpChar < 'A' || tmpChar > 'Z') {
                        tmpChar = '#';
                    }
                }
                indexItem.mTitle = tmpChar;
                // Grouping relies on the list being sorted by pinyin so that each letter forms one
                // contiguous run. An unsorted list gets a header at every letter change, so A, B,
                // A yields three headers.
                if (indexItemTmp == null || indexItem.mTitle != indexItemTmp.mTitle) {
                    // 插入标题项
                    indexItemTmp = new FileIndexItem();
                    indexItemTmp.mTitle = indexItem.mTitle;
                    indexItemTmp.mUIType = 1;
                    fileItems.add(i, indexItemTmp);
                    i++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileItems;
    }


    /**
     * In isOne mode every item in the list is deleted whether selected or not, but count includes
     * only the selected ones. Otherwise only selected items are deleted, and each success is
     * counted.
     */
    private void deleteFileIndexItems(final ArrayList<FileIndexItem> items,
                                      final FileIndexManager.DeleteCallback callback, final boolean isOne) {
        if (items == null || items.size() <= 0) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                mDeleteRun = true; // 可删除
                // startDelete and successDelete both run on this worker thread, not on the
                // caller's thread.
                if (callback != null) {
                    callback.startDelete();
                }
                int count = 0;
                ArrayList<FileIndexItem> fileIndexItems = new ArrayList<FileIndexItem>();
                try {
                    // 删除文件
                    FileDeleter mFileUtils = new FileDeleter();
                    DBAdapter dbAdapter = DBAdapter.getInstance();
                    for (int i = 0; i < items.size() && mDeleteRun; i++) {
                        FileIndexItem item = items.get(i);
                        boolean fileDeleteStata = false;
                        if (isOne) {
                            // Notebook items are removed through NoteBitmapUtils and are always
                            // treated as deleted, since that call returns no result.
                            if (item.isHWN()) { // 笔记删除要做特殊处理
                                NoteBitmapUtils.deleteNotebookFile(item.mFilePath);
                                fileDeleteStata = true;
                            } else {
                                fileDeleteStata = mFileUtils.delete(new File(item.mFilePath));
                            }
                            // The database row is removed only after the file is gone, so a failed
                            // file delete leaves both the file and its shelf entry in place.
                            if (fileDeleteStata) { // 删除数据库
                                dbAdapter.deleteBook(item.mFilePath);
                                // 设置要删除成功一项删除一项
                                fileIndexItems.add(item);
                                if (item.mSelect) {
                                    count += 1;
                                }
                            }
                        } else {
                            if (item.mSelect) {
                                if (item.isHWN()) {
                                    NoteBitmapUtils.deleteNotebookFile(item.mFilePath);
                                    fileDeleteStata = true;
                                } else {
                                    fileDeleteStata = mFileUtils.delete(new File(item.mFilePath));
                                }
                                if (fileDeleteStata) { // 删除数据库
                                    dbAdapter.deleteBook(item.mFilePath);
                                    // 设置要删除成功一项删除一项
                                    fileIndexItems.add(item);
                                    count += 1;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Called in finally so the caller always receives the items actually deleted,
                    // even after an exception or a cancel part way through.
                    if (callback != null) {
                        callback.successDelete(fileIndexItems, count);
                    }
                }
            }
        }).start();
    }


    /**
     * Shows a confirmation dialog and starts deletion only on confirm; the activity must be an
     * ActivityBase. Event 1 clears mDeleteRun, which also halts a deletion already running. Event
     * 11 starts the worker.
     */
    public void deleteFileIndexDialog(final Activity activity, final ArrayList<FileIndexItem> items, final FileIndexManager.DeleteCallback callback, final boolean isOne) {
        if (items == null || items.size() == 0) {
            return;
        }
        String title = APP.getString(R.string.remove_book);
        String content = APP.getString(R.string.file_delete);
        ((ActivityBase) activity).setDialogEventListener(new IDefaultFooterListener() {
            @Override
            public void onEvent(int iEvent, Object event) {
                if (iEvent == 1) {
                    mDeleteRun = false; // 取消删除
                } else if (iEvent == 11) { // 确认删除
                    deleteFileIndexItems(items, callback, isOne);
                }
            }
        }, null);

        // The handler receives title and content, in that order, in a message with what =
        // MSG_SHOW_DIALOG.
        String[] result = {title, content};
        Message msg = ((ActivityBase) activity).getHandler().obtainMessage();
        msg.what = ActivityBase.MSG_SHOW_DIALOG;
        msg.obj = result;
        ((ActivityBase) activity).getHandler().sendMessage(msg);
    }

    //本地删除文件后，找出索引中对应的项并回调
    public void deleteFileIndexByLocal(final ArrayList<FileIndexItem> items, final ArrayList<FileItem> fileItems, final FileIndexManager.DeleteCallback callback) {
        // Deletes nothing itself. The outer thread only checks the inputs and starts the inner
        // one, and with any empty input the callback is never called.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (fileItems == null || fileItems.size() == 0
                        || items == null || items.size() == 0) {
                    return;
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        int count = 0;
                        ArrayList<FileIndexItem> fileIndexItemsTemp = new ArrayList<FileIndexItem>();
                        // Label and directory rows are skipped. Each remaining file matches at
                        // most the first index item with the same full path, and count includes
                        // only matches that were selected.
                        for (FileItem fileItem : fileItems) {//主控件内的FileItem
                            if (fileItem.isLabel() || fileItem.isDirectory()) {
                                continue;
                            }
                            for (FileIndexItem fileIndexItem : items) {//数组中的FileItem和主空间的有交集
                                if (fileIndexItem.mFilePath.equals(fileItem.getFullPath())) {
                                    //删除的文件按删除标志来
                                    fileIndexItemsTemp.add(fileIndexItem);
                                    if (fileIndexItem.mSelect) {
                                        count += 1;
                                    }
                                    break;
                                }
                            }
                        }
                        if (callback != null) {
                            callback.successDelete(fileIndexItemsTemp, count);
                        }
                    }
                }).start();
            }

        }).start();
    }

    /**
     * In isOne mode every item is analysed with tryAnalyBook's second argument true. Otherwise
     * only selected items are analysed, with it false. Each success is deselected, marked imported
     * and reported.
     */
    public void addFileIndex2Shelf(final ArrayList<FileIndexItem> indexItems, final FileIndexManager.AddCallback callback, final boolean isOne, final boolean isImportDir) {
        if (indexItems == null || indexItems.size() <= 0) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                long start = System.currentTimeMillis();
                LOG.I("LOG", "---------Thread Local File Add 2 Shelf---------------");
                mAddFileRun = true; // 还在进行添加过程中
                if (callback != null) {
                    callback.startAdd();
                }

                int itemSuccessCount = 0;
                ArrayList<FileIndexItem> fileIndexItems = new ArrayList<FileIndexItem>();
                // The whole batch runs in one DBAdapter transaction while holding the adapter's
                // lock, so other code that synchronizes on the adapter waits until the batch ends.
                synchronized (DBAdapter.getInstance()) {
                    DBAdapter.getInstance().beginTransaction();
                    try {
                        BookAnalyzer localTryStream = new BookAnalyzer();
                        FileIndexItem fileItem = null;
                        int analyBookCount = indexItems.size();
                        for (int i = 0; i < analyBookCount && mAddFileRun; i++) {
                            fileItem = indexItems.get(i);
                            if (isOne) {
                                if (localTryStream.tryAnalyBook(fileItem, true, isImportDir)) {
                                    fileItem.mSelect = false;
                                    fileItem.mIsImport = true;
                                    fileIndexItems.add(fileItem); // 单项完成一项添加一项
                                    itemSuccessCount += 1;
                                }
                            } else {
                                if (fileItem.mSelect) { // 只添加选中的
                                    if (localTryStream.tryAnalyBook(fileItem, false, isImportDir)) {
                                        fileItem.mSelect = false;
                                        fileItem.mIsImport = true;
                                        fileIndexItems.add(fileItem); // 单项完成一项添加一项
                                        itemSuccessCount += 1;
                                    }
                                }
                            }
                        }
                        LOG.I("LOG", "---------Thread Local File Add 2 Shelf-  end --" + (System.currentTimeMillis() - start));
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // The transaction is marked successful even after an exception, so books
                        // added before a failure are kept. successAdd runs on this worker while
                        // the adapter lock is still held.
                        DBAdapter.getInstance().setTransactionSuccessful();
                        DBAdapter.getInstance().endTransaction();
                        if (callback != null) {
                            callback.successAdd(fileIndexItems, itemSuccessCount);
                        }
                    }
                }
            }
        }).start();
    }


    /**
     * FileRenameDialog shows itself from its constructor, so constructing it is the whole action.
     * The name shown for editing is the file name without its extension.
     */
    public void renameFileIndex(Context context, final FileIndexItem fileIndexItem, final FileIndexManager.ItemRenameCallback callback) {
        if (fileIndexItem == null) {
            return;
        }
        String fileDir = fileIndexItem.getDirName();
        String filePath = fileIndexItem.mFilePath;
        String showName = FILE.getNameNoPostfix(filePath);
        new FileRenameDialog(context, filePath, fileDir, showName, new FileRenameDialog.RenameResultCallback() {
            @Override
            public void updateItem(String dst) {
                // The item itself is not changed here; the callback receives the original item and
                // the new full path.
                if (callback != null) {
                    callback.updateItem(fileIndexItem, dst);
                }
            }
        });
    }


    /**
     * Syncs the index after a rename done elsewhere. On a worker thread it points the first item
     * whose path equals filePath at dst and reports it. If nothing matches, there is no callback.
     */
    public void updateFileIndexByLocalRename(final String filePath, final ArrayList<FileIndexItem> fileIndexItems, final String dst,
                                             final FileIndexManager.ItemRenameCallback callback) {

        if (TextUtils.isEmpty(filePath) || fileIndexItems == null || fileIndexItems.size() == 0) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                for (FileIndexItem fileIndexItem : fileIndexItems) {
                    if (filePath.equals(fileIndexItem.mFilePath)) {
                        // 更新为重命名后的文件
                        fileIndexItem.updateFile(new File(dst));

                        if (callback != null) {
                            callback.updateItem(fileIndexItem, dst);
                        }
                        break;
                    }
                }
            }
        }).start();
    }


    // 删除回调
    public interface DeleteCallback {

        /**
         * 删除完成后回调
         *
         * @param items 删除成功的列表项
         */
        public void successDelete(ArrayList<FileIndexItem> items, int count);

        /* 开始删除回调 */
        public void startDelete();
    }

    public interface DescriptionCallback {
        /**
         * 描述完成后回调
         *
         * @param indexItems 需要描述的列表项
         */
        public void finshDes(ArrayList<FileIndexItem> indexItems);

        /* 开始描述*/
        public void startDes();
    }

    // 添加回调
    public interface AddCallback {

        /**
         * 添加完成后回调
         *
         * @param items 添加的列表项
         */
        public void successAdd(ArrayList<FileIndexItem> items, int count);

        /* 开始添加回调 */
        public void startAdd();
    }

    /**
     * Called from the rename dialog's listener by renameFileIndex, and from a worker thread by
     * updateFileIndexByLocalRename.
     */
    public interface ItemRenameCallback {
        public void updateItem(FileIndexItem indexItem, String dstPath);
    }
}
