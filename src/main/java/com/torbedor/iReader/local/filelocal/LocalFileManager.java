/*
 * Singleton that carries out the local-file screen's operations: starting a directory scan,
 * deleting, importing to the shelf, renaming, opening books and showing confirm dialogs. Long
 * operations each start a new Thread and report through callback interfaces, whose completion
 * methods run on that thread. The deletion and import loops check the volatile flags mDeleteRun
 * and mAddFileRun before each item, so another thread can clear them to stop early. Confirm
 * dialogs register a listener on the ActivityBase and then post MSG_SHOW_DIALOG or
 * MSG_SHOW_DIALOG_BUTTONS to its handler.
 */
package com.torbedor.iReader.local.filelocal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Entrance.Plugin;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.local.fileindex.FileIndexItem;
import com.torbedor.iReader.local.fileindex.FileIndexManager;
import com.torbedor.iReader.local.fileindex.FileRenameDialog;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import app.book.BookAnalyzer;
import app.book.FileDeleter;
import app.book.FileExtFilters;
import handwrite.notebitmap.NoteBitmapUtils;

import java.io.File;
import java.util.ArrayList;

public class LocalFileManager {
    private static LocalFileManager instance = null;
    public volatile boolean mDeleteRun = false;          // 是否继续删除线程的标识
    public volatile boolean mAddFileRun = false;        // 是否继续导入书架线程的标识

    public interface RenameCallback {
        void updateItem(FileItem item, String dst);
    }

    public static interface DeleteCallback {

        public void startDelete();

        public void successDelete(ArrayList<FileItem> result, int count);
    }

    public static interface AddCallback {
        public void startAdd();

        public void successAdd(ArrayList<FileItem> result, int count);

        public void addOne(FileItem item);
    }

    /**
     * Lazy creation with a second null check inside the lock, which is taken on
     * FileIndexManager.class and only while instance is still null.
     */
    public static LocalFileManager getInstance() {
        if (instance == null) {
            synchronized (FileIndexManager.class) {
                if (instance == null) {
                    instance = new LocalFileManager();
                }
            }
        }
        return instance;
    }

    private LocalFileManager() {

    }

    /**
     * 搜索文件
     *
     * @param path
     * @param callback
     */
    public void searchLocalFile(String path, Handler handler, FileSearcher.SearchCallback callback, boolean isProcess) {

        // searchStart runs on the caller's thread before the scan thread starts; the remaining
        // callbacks come from FileSearcher's thread.
        if (callback != null) {
            callback.searchStart(isProcess);
        }

        // Every scan uses the extension list FileExtFilters.EXTFILTER.
        String[] searchExt = FileExtFilters.EXTFILTER;

        new Thread(new FileSearcher(path, searchExt, callback)).start();
    }

    /**
     * 删除文件列表
     *
     * @param fileItems
     * @param callback
     */
    public void deleteLocalFile(final ArrayList<FileItem> fileItems, final DeleteCallback callback,
                                final boolean isOne) {

        new Thread(new Runnable() {

            @Override
            public void run() {

                // Set before the loop so an earlier stop request does not carry over; clearing it
                // from another thread stops the loop before the next item.
                mDeleteRun = true;

                if (callback != null) {
                    callback.startDelete();
                }

                int count = 0;
                ArrayList<FileItem> fileItemsTemp = new ArrayList<FileItem>();

                try {
                    FileDeleter mFileUtils = new FileDeleter();
                    DBAdapter dbAdapter = DBAdapter.getInstance();

                    for (int i = 0; i < fileItems.size(); i++) {

                        if (!mDeleteRun) {
                            break;
                        }

                        FileItem item = fileItems.get(i);

                        // With isOne, every item in the list is deleted whatever its mSelected,
                        // yet count includes only selected ones; otherwise only selected items are
                        // deleted and all of them are counted. Example: isOne with one unselected
                        // item deleted gives a result of size 1 and a count of 0.
                        if (isOne) {
                            boolean fileDeleteStata;
                            // Handwritten notebook items go through NoteBitmapUtils and are
                            // treated as deleted without checking a result.
                            if (item.isHWN()) {
                                fileDeleteStata = true;
                                NoteBitmapUtils.deleteNotebookFile(item.getFullPath());
                            } else {
                                fileDeleteStata = mFileUtils.delete(new File(item.getFullPath()));
                            }
                            if (fileDeleteStata) {
                                // The book record is removed, keyed by full path, only after the
                                // file deletion reports success.
                                dbAdapter.deleteBook(item.getFullPath());
                                fileItemsTemp.add(item);
                                if (item.mSelected) {
                                    count++;
                                }
                            }
                        } else {
                            if (item.mSelected) {
                                boolean fileDeleteStata;
                                if (item.isHWN()) {
                                    fileDeleteStata = true;
                                    NoteBitmapUtils.deleteNotebookFile(item.getFullPath());
                                } else {
                                    fileDeleteStata = mFileUtils.delete(new File(item.getFullPath()));
                                }
                                if (fileDeleteStata) {
                                    dbAdapter.deleteBook(item.getFullPath());
                                    fileItemsTemp.add(item);
                                    count++;
                                }
                            }
                        }

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // finally reports the items deleted so far, even if the loop stopped early or
                    // threw.
                    if (callback != null) {
                        callback.successDelete(fileItemsTemp, count);
                    }
                }
            }
        }).start();

    }

    /**
     * 删除文件
     *
     * @param activity
     * @param fileItems
     * @param callback
     * @param isOne
     */
    public void deleteLocalFileDialog(final Activity activity, final ArrayList<FileItem> fileItems,
                                      final LocalFileManager.DeleteCallback callback, final boolean isOne) {

        // A null or empty list needs no confirmation, so no dialog is shown.
        if (fileItems == null || fileItems.size() == 0) {
            return;
        }

        String title = APP.getString(R.string.remove_book);
        String content = APP.getString(R.string.file_delete);

        ((ActivityBase) activity).setDialogEventListener(new IDefaultFooterListener() {

            @Override
            public void onEvent(int what, Object obj) {

                // what 11 starts deletion on a new thread; 1 and any other value do nothing.
                switch (what) {
                    case 1:
                        break;
                    case 11:
                        deleteLocalFile(fileItems, callback, isOne);
                        break;

                }
            }

        }, null);

        // Title and content go to the activity's handler as a two-element array under what
        // MSG_SHOW_DIALOG.
        String[] result = new String[]{title, content};
        Message msg = ((ActivityBase) activity).getHandler().obtainMessage();
        msg.what = ActivityBase.MSG_SHOW_DIALOG;
        msg.obj = result;
        ((ActivityBase) activity).getHandler().sendMessage(msg);
    }

    /**
     * 导入书架
     *
     * @param items
     * @param callback
     * @param isOne    是否导入单个
     */
    public void addFileLocal2Shelf(final ArrayList<FileItem> items, final AddCallback callback,
                                   final boolean isOne, final boolean isImportDir) {

        // Returns before any thread starts, so startAdd and successAdd are not called for an empty
        // list.
        if (items == null || items.size() <= 0) {
            return;
        }

        new Thread(new Runnable() {

            @Override
            public void run() {

                // Same stop-flag handling as deletion, using mAddFileRun.
                mAddFileRun = true;

                if (callback != null) {
                    callback.startAdd();
                }

                int itemSuccessCount = 0;
                ArrayList<FileItem> fileItemTemp = new ArrayList<FileItem>();
                try {

                    // One BookAnalyzer is reused for every item in this run.
                    BookAnalyzer localTryStream = new BookAnalyzer();
                    FileItem fileItem = null;

                    int analyBookCount = items.size();
                    for (int i = 0; i < analyBookCount; i++) {

                        if (!mAddFileRun) {
                            break;
                        }

                        fileItem = items.get(i);
                        // With isOne, every item is tried regardless of selection and tryAnalyBook
                        // receives true; otherwise only selected items are tried, and it receives
                        // false.
                        if (isOne) {
                            if (localTryStream.tryAnalyBook(fileItem, true, isImportDir)) {
                                // 加入成功才修改判断
                                fileItem.mSelected = false;
                                // Only on success is the item deselected and marked imported;
                                // failed items keep their state.
                                fileItem.mImport = true;
                                fileItemTemp.add(fileItem);
                                itemSuccessCount++;
                            }
                        } else {
                            if (fileItem.mSelected) {
                                if (localTryStream.tryAnalyBook(fileItem, false, isImportDir)) {
                                    fileItem.mSelected = false;
                                    fileItem.mImport = true;
                                    fileItemTemp.add(fileItem);
                                    itemSuccessCount++;
                                }
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // successAdd receives only the items that were imported, and it runs even
                    // after an exception.
                    if (callback != null) {
                        callback.successAdd(fileItemTemp, itemSuccessCount);
                    }
                }
            }
        }).start();

    }

    /**
     * 依据书名拆分
     *
     * @param list
     * @return
     */
    public ArrayList<FileItem> addTitleByName(ArrayList<FileItem> list) {

        // Returns null for an empty list rather than the list itself.
        if (list == null || list.size() <= 0) {
            return null;
        }

        try {
            FileItem indexItemTmp = null;
            FileItem indexItem = null;
            char tmpChar = 0;
            // list.size() is read again on each pass because header rows are inserted while
            // iterating.
            for (int i = 0; i < list.size(); i++) {
                indexItem = list.get(i);

                // Directories share one localized title, so consecutive directories fall under a
                // single header.
                if (indexItem.isDirectory()) {
                    indexItem.mTitle = APP.getString(R.string.dir);
                } else {
                    if (!TextUtils.isEmpty(indexItem.mPY)) {
                        // The header key is the upper-cased first pinyin character; anything
                        // outside A–Z, or missing pinyin, becomes '#'. Example: "zhong" gives "Z"
                        // and "3d" gives "#".
                        tmpChar = Character.toUpperCase(indexItem.mPY.charAt(0));

                        if (tmpChar < 'A' || tmpChar > 'Z') {
                            tmpChar = '#';
                        }
                    } else {
                        tmpChar = '#';
                    }

                    indexItem.mTitle = String.valueOf(tmpChar);
                }

                // A header row (mUIType 1) is inserted before the first item of each run with a
                // new title, and i is advanced past it so the current item is not processed twice.
                // Example: titles A, A, B become [header A, A, A, header B, B].
                if (indexItemTmp == null || !indexItem.mTitle.equals(indexItemTmp.mTitle)) {
                    indexItemTmp = new FileItem();
                    indexItemTmp.mTitle = indexItem.mTitle;
                    indexItemTmp.mUIType = 1;
                    list.add(i, indexItemTmp);
                    i++;
                }

            }
        } catch (Exception e) {
            // An exception leaves the list partly titled, and that list is still returned.
            e.printStackTrace();
        }

        return list;
    }

    /**
     * 重命名
     *
     * @param context
     * @param fileItem
     * @param callback
     */
    public void renameFileLocal(Context context, final FileItem fileItem, final RenameCallback callback) {

        if (fileItem == null) {
            return;
        }

        String fileDir = fileItem.getDirName();
        final String filePath = fileItem.getFullPath();
        String showName = fileItem.getName();
        // The dialog gets the current path, directory and display name; the chosen destination
        // comes back through updateItem and is forwarded together with the original item.
        new FileRenameDialog(context, filePath, fileDir, showName, new FileRenameDialog.RenameResultCallback() {
            @Override
            public void updateItem(final String dst) {
                if (callback != null) {
                    callback.updateItem(fileItem, dst);
                }
            }
        });
    }

    /**
     * 重命名更新list
     *
     * @param filePath
     * @param fileItems
     * @param dst
     * @param callback
     */
    public void updateFileLocalByIndexRename(final String filePath, final ArrayList<FileItem> fileItems,
                                             final String dst, final RenameCallback callback) {
        if (TextUtils.isEmpty(filePath) || fileItems == null || fileItems.size() == 0) {
            return;
        }

        new Thread(new Runnable() {

            @Override
            public void run() {
                // Only the first item whose full path matches is re-pointed to dst, and updateItem
                // is called from this worker thread.
                for (FileItem fileItem : fileItems) {
                    if (filePath.equals(fileItem.getFullPath())) {

                        fileItem.setFile(new File(dst), null);

                        if (callback != null) {
                            callback.updateItem(fileItem, dst);
                        }

                        break;
                    }
                }

            }
        }).start();
    }

    /**
     * 根据索引删除文件
     *
     * @param fileItems
     * @param fileIndexItems
     * @param callback
     */
    public void deleteFileLocalByIndex(final ArrayList<FileItem> fileItems,
                                       final ArrayList<FileIndexItem> fileIndexItems,
                                       final DeleteCallback callback) {
        // Returns without calling the callback when either list is empty.
        if (fileItems == null || fileItems.size() == 0 || fileIndexItems == null || fileIndexItems.size() == 0) {
            return;
        }

        new Thread(new Runnable() {

            @Override
            public void run() {

                // No file is deleted here; the thread only collects list entries whose path
                // matches an index entry and reports them through successDelete.
                int count = 0;
                ArrayList<FileItem> fileItemsTemp = new ArrayList<FileItem>();

                for (FileItem fileItem : fileItems) {

                    // Label rows and directories are skipped.
                    if (fileItem.isLabel() || fileItem.isDirectory()) {
                        continue;
                    }

                    for (FileIndexItem fileIndexItem : fileIndexItems) {

                        if (fileIndexItem.mFilePath.equals(fileItem.getFullPath())) {
                            fileItemsTemp.add(fileItem);
                            // count includes only selected matches, while fileItemsTemp holds
                            // every match.
                            if (fileItem.mSelected) {
                                count++;
                            }
                            break;
                        }
                    }
                }

                if (callback != null) {
                    callback.successDelete(fileItemsTemp, count);
                }
            }
        }).start();

    }

    /**
     * 打开书籍
     *
     * @param mType
     * @param filePath
     * @param targetActClazz
     */
    public void openBookFix(Activity context, int mType, String filePath,
                            Class<?> targetActClazz) {
        // If the file exists, CartoonUtil handles it when openEpubCartoon returns true; if the
        // file is missing, the database record decides whether it opens as a stored comic.
        if (FILE.isExist(filePath)) {
            if (CartoonUtil.openEpubCartoon(filePath)) { // 漫画书籍
                return;
            }
        } else {
            BookItem book = DBAdapter.getInstance().queryBook(filePath);
            if (CartoonUtil.isDBCartoon(book)) {
                // getReadPaint turns the stored read position into two values, passed as the
                // second and third arguments of openCartoon.
                int seek[] = CartoonUtil.getReadPaint(book.mReadPosition);
                CartoonUtil.openCartoon(book.mBookID, seek[0], seek[1]);
                return;
            }
        }
        // Every other case opens targetActClazz with the path in the "FilePath" extra and plays
        // the push-left transition.
        Intent intent = new Intent(context, targetActClazz);
        intent.putExtra("FilePath", filePath);
        context.startActivity(intent);
        Util.overridePendingTransition(context, R.anim.push_left_in, R.anim.anim_none);
    }

    /**
     * 设置默认的扫描路径
     *
     * @param activity
     * @param filePath
     */
    public void onMenuDir(final Activity activity, final String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return;
        }

        String title = APP.getString(R.string.setting_common_dir);
        String content = APP.getString(R.string.local_file_dir);

        ((ActivityBase) activity).setDialogEventListener(new IDefaultFooterListener() {

            @Override
            public void onEvent(int what, Object obj) {

                switch (what) {
                    case 1:
                        break;
                    case 11:
                        // On confirm, the path is saved under "localSettingPath" and a toast is
                        // shown.
                        SPHelper.getInstance().setString("localSettingPath", filePath);
                        // toast
                        APP.showToast(R.string.file_tip_setting_path_ok);
                        break;

                }
            }

        }, null);
        String[] result = new String[]{title, content};
        Message msg = ((ActivityBase) activity).getHandler().obtainMessage();
        msg.what = ActivityBase.MSG_SHOW_DIALOG;
        msg.obj = result;
        ((ActivityBase) activity).getHandler().sendMessage(msg);
    }


    // 安装插件-----start------

    /**
     * 确认下载PDF插件
     *
     * @param activity
     */
    public void confirmToDownloadPDFPlugin(final Activity activity) {

        String text = APP.getString(R.string.tanks_tip_confirm_download_pdf);
        String title = APP.getString(R.string.install_pdf_plugin);

        // Only an ActivityBase gets the dialog; for any other activity this method does nothing.
        if (activity instanceof ActivityBase) {
            ((ActivityBase) activity).setDialogEventListener(new IDefaultFooterListener() {

                @Override
                public void onEvent(int what, Object obj) {
                    switch (what) {

                        case 1:
                            break;
                        case 11: {
                            // Confirm starts the plugin with the download path for the
                            // "pluginwebdiff_pdf" key, using APP.getCurrActivity rather than the
                            // activity argument.
                            String[] downloads = {FileDownloadConfig.getDownloadFullPath("pluginwebdiff_pdf")};
                            Plugin.startPlugin(APP.getCurrActivity(), downloads);
                        }
                        break;
                    }
                }

            }, null);
            String[] result = new String[]{title, text};
            Message msg = ((ActivityBase) activity).getHandler().obtainMessage();
            // Unlike the MSG_SHOW_DIALOG dialogs, this uses what MSG_SHOW_DIALOG_BUTTONS and passes
            // a button array resource in arg1.
            msg.what = ActivityBase.MSG_SHOW_DIALOG_BUTTONS;
            msg.obj = result;
            msg.arg1 = R.array.alert_btn_d;
            ((ActivityBase) activity).getHandler().sendMessage(msg);
        }
    }
    // 安装插件-----end------
}
