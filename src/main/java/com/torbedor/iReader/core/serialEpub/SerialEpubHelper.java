/*
 * Static helpers for serial epub books that unpack a downloaded pre-zip package into a per-book
 * directory and report which local pieces (resource directory, chapter list, head file, chapter
 * files) already exist. They also build the five chapter-pack download task keys, open a book by
 * posting a message through APP, and reconcile bookshelf records when a serial epub replaces an
 * older trial or related book. isNeedDownloadPreZip decides whether a pre-zip is needed, and
 * unZipSerialEpub places its contents. trySaveRelEBKToShelf then swaps database records, and
 * handleRelEbkWhenBookShelfEdit keeps BookShelfSelection in step. The shared state is the
 * DBAdapter, TaskManager and BookShelfSelection singletons plus the files under PATH directories.
 */
package com.torbedor.iReader.core.serialEpub;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.Book_Property;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.item.BookHolder;
import com.torbedor.iReader.bookshelf.ui.BookShelfSelection;
import com.torbedor.iReader.core.ebk3.EbookDownloadManager;
import com.torbedor.iReader.core.serialEpub.bean.BookCatalog;
import com.torbedor.iReader.core.serialEpub.bean.DownloadInfo;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.read.Book.AbstractBook;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.StringUtil;

import app.serialepub.task.ReadOrderDispatcher;
import app.serialepub.task.TaskManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class SerialEpubHelper {
    public static final String TAG = "SERIALEPUB";

    /**
     * Throwing here stops instantiation, even through reflection, so the class is only used
     * through its static methods.
     */
    private SerialEpubHelper() {
        throw new AssertionError();
    }

    /**
     * 解压连载epub压缩包
     *
     * @param bookId            书对应的ID
     * @param preZipResPathName 预压缩包文件路径(包含正文结构文件，*.zyepub，前置资源，目录*.catalog)
     * @param bookPathName      书文件路径(.zyepub后缀文件)
     * @return 压缩结果，如果已经存在将会返回true
     */
    public static boolean unZipSerialEpub(int bookId, String preZipResPathName, String bookPathName) {
        // Stays false unless every entry has been handled without an exception.
        boolean isZipedSuccess = false;
        // A null path returns false without touching disk; any non-null path is deleted in the
        // finally block whatever the outcome.
        if (preZipResPathName == null) {
            return isZipedSuccess;
        }
        ZipFile zipFile = null;
        try {
            InputStream in;
            // Entry names are concatenated directly onto this path string, so containment is
            // checked on the resolved File rather than on the text.
            String fileSavePath = PATH.getSerialEpubBookDir(bookId);
            File saveFile = new File(fileSavePath);
            if (!saveFile.exists()) {
                saveFile.mkdirs();
            }

            zipFile = new ZipFile(preZipResPathName);
            Enumeration<? extends ZipEntry> zList = zipFile.entries();
            while (zList.hasMoreElements()) {
                ZipEntry ze = zList.nextElement();
                in = zipFile.getInputStream(ze);
                // Directory entries are recreated under the save directory, and any entry whose
                // resolved path escapes it (for example one named "../x") is skipped.
                if (ze.isDirectory()) {
                    saveFile = new File(fileSavePath + ze.getName());
                    if (!isInsideDir(fileSavePath, saveFile)) {
                        continue;
                    }
                    saveFile.setReadable(true);
                    saveFile.setWritable(true);
                    if (!saveFile.exists()) {
                        saveFile.mkdir();
                    }
                    continue;
                } else {
                    String localPath = null;
                    // Entries ending in .catalog or .zyepub go to caller-fixed locations (the
                    // chapter-list path or bookPathName), so these two skip the containment check;
                    // for example "a/b.catalog" lands at getChapListPathName_New(bookId).
                    if (ze.getName().endsWith(".catalog")) {
                        localPath = PATH.getChapListPathName_New(bookId);
                    }
                    if (ze.getName().endsWith(".zyepub")) {
                        localPath = bookPathName;
                    }
                    // Every other file keeps its archive-relative name under the save directory,
                    // and it is skipped when that path resolves outside it.
                    if (localPath == null) {
                        localPath = fileSavePath + ze.getName();
                        if (!isInsideDir(fileSavePath, new File(localPath))) {
                            continue;
                        }
                    }
                    saveFile = new File(localPath);
                    // Files that already exist are left as they are, so a repeated extraction
                    // never overwrites and still counts as success.
                    if (!saveFile.exists()) {
                        saveFile.createNewFile();
                        saveFile.setReadable(true);
                        saveFile.setWritable(true);
                        // A fresh 1 MiB buffer is allocated for each file extracted.
                        byte[] buffer = new byte[1024 * 1024];
                        int size;
                        FileOutputStream out = new FileOutputStream(saveFile);
                        // read returns -1 at end of stream, so the loop stops at the first
                        // non-positive count.
                        while ((size = in.read(buffer)) > 0) {
                            out.write(buffer, 0, size);
                        }
                        in.close();
                        out.close();
                    }
                }
            }
            // Skipped entries do not cause failure; only an exception leaves the result false.
            isZipedSuccess = true;
        } catch (Exception e) {
            // The failure is reported through CrashHandler and the method returns false.
            if (e != null) {
                CrashHandler.throwCustomCrash(e);
                e.printStackTrace();
            }
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The source archive is removed on success and on failure alike, so a failed
            // extraction needs the package fetched again.
            FILE.delete(preZipResPathName);
        }
        return isZipedSuccess;
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparison. The base gets a trailing
     * separator so a sibling with a shared prefix fails: with base /a/b, the target /a/bc/x does
     * not start with "/a/b/" and returns false, while /a/b/x returns true.
     */
    private static boolean isInsideDir(String baseDir, File file) throws IOException {
        String base = new File(baseDir).getCanonicalPath();
        String target = file.getCanonicalPath();
        return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    /**
     * 打开书
     */
    public static void openBook(String bookFullPath, int chapId, boolean onlineRead) {
        // Delegates with bookId 0 for callers that have no book id.
        openBook(bookFullPath, 0, chapId, onlineRead);
    }

    /**
     * 打开书
     */
    public static void openBook(String bookFullPath, int bookId, int chapId, boolean onlineRead) {
        // If APP refuses the path, nothing is sent and the call has no effect.
        if (APP.canBookOpen(bookFullPath)) {
            APP.setCurrBook(bookFullPath, 3);
            Message msg = new Message();
            // Message code 110 carries the path, chapter, id and flags under the bundle keys below
            // for whichever handler APP routes it to.
            msg.what = 110;
            Bundle bundle = new Bundle();
            bundle.putString("BookPathName", bookFullPath);
            // chapId 转为从0开始
            bundle.putInt("ChapID", chapId > 0 ? (chapId - 1) : 0);
            bundle.putInt("BookId", bookId);
            bundle.putBoolean("FromWeb", true);
            bundle.putBoolean("OnlineRead", onlineRead);
            msg.setData(bundle);
            APP.sendMessage(msg);
        }
    }

    /**
     * 取消已有的所有下载任务
     */
    public static void cancelAllPackDownloadTask(int bookId) {
        // Cancels all five pack-download keys for the book, one per key builder below.
        String taskKey = null;
        String strBookId = bookId + "";
        taskKey = getPackDownloadPurchasedTaskKey(strBookId);
        TaskManager.getInstance().cancelTask(taskKey);
        taskKey = getPackDownloadFastTaskKey(strBookId);
        TaskManager.getInstance().cancelTask(taskKey);
        taskKey = getPackDownloadReaderTaskKey(strBookId);
        TaskManager.getInstance().cancelTask(taskKey);
        taskKey = getPackDownloadWebTaskKey(strBookId);
        TaskManager.getInstance().cancelTask(taskKey);
        taskKey = getPackDownloadSaveshelfTaskKey(strBookId);
        TaskManager.getInstance().cancelTask(taskKey);
    }

    /**
     * 取消后台任务
     */
    public static void cancelAllBackgroundTask(int bookId) {
        TaskManager.getInstance().cancelAllBackgroundTask(bookId);
    }

    /**
     * 是否存在某个任务
     */
    public static boolean hasPackDownloadTask(int bookId) {
        // Checks the same five keys and returns true at the first one found; the order changes
        // only how many lookups run, not the result.
        String taskKey = null;
        String strBookId = bookId + "";
        taskKey = getPackDownloadSaveshelfTaskKey(strBookId);
        if (TaskManager.getInstance().hasTask(taskKey)) {
            return true;
        }
        taskKey = getPackDownloadPurchasedTaskKey(strBookId);
        if (TaskManager.getInstance().hasTask(taskKey)) {
            return true;
        }
        taskKey = getPackDownloadFastTaskKey(strBookId);
        if (TaskManager.getInstance().hasTask(taskKey)) {
            return true;
        }
        taskKey = getPackDownloadReaderTaskKey(strBookId);
        if (TaskManager.getInstance().hasTask(taskKey)) {
            return true;
        }
        taskKey = getPackDownloadWebTaskKey(strBookId);
        return TaskManager.getInstance().hasTask(taskKey);
    }

    /**
     * The five keys share the "ChapPackDownloadTask_" prefix and the book id and differ only in
     * the trailing 1 to 5; bookId "42" gives "ChapPackDownloadTask_42_1" here. The cancel and has
     * methods above rebuild these same strings to find tasks.
     */
    public static String getPackDownloadPurchasedTaskKey(String bookId) {
        return "ChapPackDownloadTask_" + bookId + "_1";
    }

    public static String getPackDownloadReaderTaskKey(String bookId) {
        return "ChapPackDownloadTask_" + bookId + "_2";
    }

    public static String getPackDownloadWebTaskKey(String bookId) {
        return "ChapPackDownloadTask_" + bookId + "_3";
    }

    public static String getPackDownloadFastTaskKey(String bookId) {
        return "ChapPackDownloadTask_" + bookId + "_4";
    }

    public static String getPackDownloadSaveshelfTaskKey(String bookId) {
        return "ChapPackDownloadTask_" + bookId + "_5";
    }

    /**
     * 判断是否需要下载预压缩包
     */
    public static boolean isNeedDownloadPreZip(String bookName, int bookId) {
        // An empty or null name, or a non-positive id, never asks for a download.
        if (StringUtil.isEmptyNull(bookName) || bookId <= 0) {
            return false;
        }
        boolean havePubRes = havePubRes(bookId);
        boolean haveChapList = haveChapList(bookId);
        boolean haveHeadFile = haveHeadFile(bookName, bookId);
        // A download is needed only when all three pieces are missing; if any one exists the
        // answer is false.
        boolean isNeedUnZip = !havePubRes && !haveChapList && !haveHeadFile;
        return isNeedUnZip;
    }

    /**
     * 是否已有前置资源包
     */
    public static boolean havePubRes(int bookId) {
        // A missing directory, an empty one, or a null from list() all yield false.
        boolean isExit = false;
        String resDirPathName = PATH.getSerialEpubBookResDir(bookId);
        File resDirFile = new File(resDirPathName);
        if (FILE.isDirExist(resDirPathName)) {
            String[] res = resDirFile.list();
            if (res != null && res.length > 0) {
                isExit = true;
            }
        }
        return isExit;
    }

    /**
     * 是否已有章节列表文件
     */
    public static boolean haveChapList(int bookId) {
        String chapListPathName = PATH.getChapListPathName_New(bookId);
        return FILE.isExist(chapListPathName);
    }

    /**
     * 是否已有首包文件
     */
    public static boolean haveHeadFile(String bookName, int bookId) {
        // Built the same way as prePackPathName in trySaveRelEBKToShelf: serial epub dir plus the
        // real book name.
        String realBookName = PATH.getRealSerialEpubBookName(bookName);
        String bookPathName = PATH.getSerialEpubBookDir(bookId) + realBookName;
        return FILE.isExist(bookPathName);
    }

    /**
     * <ol>
     * <li>如果书架上已有连载epub，则返回false</li>
     * <li>如果发现试读epub，则删除其book信息，并插入新的连载epub</li>
     * <li>如果发现关联书，则删除其book信息，并插入新的连载epub</li>
     * </ol>
     */
    public static boolean trySaveRelEBKToShelf(BookCatalog catalog, DownloadInfo downloadInfo, BookItem epubBookItem) {
        // Becomes true only after an old record has been deleted and a replacement inserted; a
        // null downloadInfo returns false at once.
        boolean isDelEbk3 = false;
        if (downloadInfo == null) {
            return isDelEbk3;
        }
        int bookId = downloadInfo.bookId;
        int chapId = downloadInfo.chapterId;
        String realBookName = PATH.getRealSerialEpubBookName(downloadInfo.bookName);
        String prePackPathName = PATH.getSerialEpubBookDir(bookId) + realBookName;
        BookItem shelfBook = DBAdapter.getInstance().queryBook(prePackPathName);
        // 书架已有该书则返回
        if (shelfBook != null) {
            return isDelEbk3;
        }
        // The extension is replaced with "epub" under the general book directory; with an
        // extension of "zyepub", "abc.zyepub" becomes "abc.epub".
        String suffix = FILE.getExt(realBookName);
        String ebk3BookName = realBookName.replace(suffix, "epub");
        String ebk3FilePathName = PATH.getBookDir() + ebk3BookName;
        BookItem ebk3BookItem = DBAdapter.getInstance().queryBook(ebk3FilePathName, String.valueOf(bookId));
        // When the database holds a record for this id with a type other than 24 under a different
        // file, that record's file path is used instead.
        if (ebk3BookItem != null && ebk3BookItem.mType != 24 && !TextUtils.equals(ebk3FilePathName, ebk3BookItem.mFile)) {
            ebk3FilePathName = ebk3BookItem.mFile;
        }

        if (FILE.isExist(ebk3FilePathName)) {
            // Only a type-5 record whose file reports isZYEpubTrail is replaced in this first
            // phase.
            if (ebk3BookItem != null && ebk3BookItem.mType == 5) {
                Book_Property prop = LayoutCore.getFileBookProperty(ebk3FilePathName);
                if (prop != null && prop.isZYEpubTrail()) {
                    long ebk3Id = ebk3BookItem.mID;
                    // 删除书籍数据
                    AbstractBook.deleteBookByBookItem(ebk3BookItem);
                    // 更新内存数据
                    if (epubBookItem != null) {
                        // insertBook returns the new row id; an id of -1 makes the selection drop
                        // the old item without adding a replacement.
                        epubBookItem.mID = DBAdapter.getInstance().insertBook(epubBookItem);
                        handleRelEbkWhenBookShelfEdit(ebk3Id, (epubBookItem.mID == -1) ? null : epubBookItem);
                        isDelEbk3 = true;
                    } else {
                        // Without a caller-supplied item, a new type-24 record is built from the
                        // catalog and download info.
                        isDelEbk3 = insertEpubBookItem(catalog, ebk3BookItem, prePackPathName, bookId, chapId);
                    }
                }
            }
        }

        int relBookId = 0;
        if (catalog != null) {
            relBookId = catalog.relBookId;
        }
        // Second phase: a related book of type 9 or 10 named by the catalog is deleted in every
        // case, but a replacement is inserted only if the first phase did not already insert one.
        if (catalog != null && relBookId > 0) {
            ebk3BookItem = DBAdapter.getInstance().queryBookID(relBookId);
            if (ebk3BookItem != null && (ebk3BookItem.mType == 9 || ebk3BookItem.mType == 10)) {
                long ebk3Id = ebk3BookItem.mID;
                // 删除数据
                AbstractBook.deleteBookByBookItem(ebk3BookItem);
                // 更新内存数据
                if (!isDelEbk3) {
                    if (epubBookItem != null) {
                        epubBookItem.mID = DBAdapter.getInstance().insertBook(epubBookItem);
                        handleRelEbkWhenBookShelfEdit(ebk3Id, (epubBookItem.mID == -1) ? null : epubBookItem);
                        return true;
                    } else {
                        return insertEpubBookItem(catalog, ebk3BookItem, prePackPathName, bookId, chapId);
                    }
                }
            }
            // 未在上面返回时结果为false
            isDelEbk3 = false;
        }
        return isDelEbk3;
    }

    /**
     * Builds and inserts a type-24 shelf record for prePackPathName with a download URL for the
     * book id and the current time as read time, then swaps it into the bookshelf selection if an
     * old item is given.
     */
    private static boolean insertEpubBookItem(BookCatalog catalog, BookItem ebk3BookItem, String prePackPathName,
                                              int bookId, int chapId) {
        boolean insertSucc = false;
        try {
            BookItem shelfBook = new BookItem();
            shelfBook.mFile = prePackPathName;
            shelfBook.mName = FILE.getNameNoPostfix(prePackPathName);
            shelfBook.mName = PATH.getBookNameNoQuotation(shelfBook.mName);
            shelfBook.mCoverPath = PATH.getCoverPathName(prePackPathName);
            shelfBook.mBookID = bookId;
            shelfBook.mDownUrl = URL.appendURLParam(URL.URL_EPUB_HEADER_DOWNLOAD + bookId);
            shelfBook.mReadTime = System.currentTimeMillis();
            shelfBook.mType = 24;
            shelfBook.mDownStatus = 0;
            shelfBook.mDownTotalSize = 0;
            // chapId is 1-based: chapId 3 gives index 2, and chapId 0 gives -1, which is clamped
            // to 0.
            int nChapIdx = chapId - 1;
            nChapIdx = nChapIdx > 0 ? nChapIdx : 0;
            shelfBook.mReadPosition = core.createPosition(nChapIdx, 0, false);

            // 补充壳序值
            shelfBook.mResourceId = (catalog != null) ? catalog.catalogResInfo.resourceId : 0;
            shelfBook.mResourceName = (catalog != null) ? catalog.catalogResInfo.resourceName : "";
            shelfBook.mResourceType = (catalog != null) ? catalog.catalogResInfo.resourceType : 0;
            shelfBook.mResourceVersion = (catalog != null) ? catalog.catalogResInfo.resourceVersion : 0;

            // The result is true even when this returns -1; only a thrown Throwable makes it
            // false.
            shelfBook.mID = DBAdapter.getInstance().insertBook(shelfBook);

            if (ebk3BookItem != null) {
                long ebk3Id = ebk3BookItem.mID;
                handleRelEbkWhenBookShelfEdit(ebk3Id, (shelfBook.mID == -1) ? null : shelfBook);
            }
            insertSucc = true;
        } catch (Throwable e) {
            if (e != null) {
                CrashHandler.throwCustomCrash(e);
                e.printStackTrace();
            }
        }
        return insertSucc;
    }

    /**
     * 书架中存在旧书时，替换为新的书架item数据
     */
    public static void handleRelEbkWhenBookShelfEdit(long ebk3Id, BookItem shelfBook) {
        // Acts only if the old id is in the current selection: it sets the refresh flag, removes
        // the old item and, when a new record exists, adds a holder built from that record.
        if (BookShelfSelection.getInstance().isContainItem(ebk3Id)) {
            BookShelfSelection.getInstance().mRefreshBookDetail = true;
            BookShelfSelection.getInstance().removeItem(ebk3Id);
            if (shelfBook != null) {
                BookHolder holder = new BookHolder();
                holder.mID = shelfBook.mID;
                holder.mBookName = shelfBook.mName;
                holder.mBookType = shelfBook.mType;
                holder.mIsUpdateCover = shelfBook.mIsUserDefCover;
                holder.mCoverPath = shelfBook.mCoverPath;
                holder.mBookPath = shelfBook.mFile;
                holder.mBookId = shelfBook.mBookID;
                // Becomes true only for a positive new-chapter count.
                holder.mNewChapter = (shelfBook.mNewChapCount > 0);
                holder.mAuthor = shelfBook.mAuthor;
                holder.mReadsummary = shelfBook.mReadSumary;
                holder.mReadPosition = shelfBook.mReadPosition;
                holder.mReadPercent = String.valueOf(shelfBook.mReadPercent);
                BookShelfSelection.getInstance().addItem(holder);
            }
        }
    }

    /**
     * 是否存在epub？存在则打开
     */
    public static boolean tryOpenExitEpub(int fromAction, int chapId, String prePackUrl, int bookId) {
        // Returns false without opening when there is no current activity or no URL, when the TXT
        // browser is in front, or when ActivityFee was started with value 1.
        if (APP.getCurrActivity() == null || StringUtil.isEmptyNull(prePackUrl)) {
            return false;
        }
        if (APP.getCurrActivity() instanceof Activity_BookBrowser_TXT) {
            return false;
        }
        if ((APP.getCurrActivity() instanceof ActivityFee) && (((ActivityFee) APP.getCurrActivity()).getStartFrom() == 1)) {
            return false;
        }
        String suffix = FILE.getExt(prePackUrl);

        // Derives the local epub path the same way as trySaveRelEBKToShelf, preferring a differing
        // file from a non-24 database record.
        String prePackName = prePackUrl.replace(suffix, "epub");
        prePackName = PATH.getBookDir() + prePackName;
        BookItem prePackBook = DBAdapter.getInstance().queryBook(prePackName, String.valueOf(bookId));
        if (prePackBook != null && prePackBook.mType != 24 && !TextUtils.equals(prePackName, prePackBook.mFile)) {
            prePackName = prePackBook.mFile;
        }

        // A path with no dot is rejected before any file check.
        if (!prePackName.contains(".")) {
            return false;
        }
        if (FILE.isExist(prePackName)) {
            Book_Property prop = LayoutCore.getFileBookProperty(prePackName);
            // Only a full version (not isZYEpubTrail) continues; a trial file, or a null property,
            // ends in false.
            if (prop != null && !prop.isZYEpubTrail()) {
                // 完整版连载epub则正常打开
                if (fromAction == 3 || fromAction == -1) {

                    // Marks the fee step successful and posts message 607 before opening the book
                    // online.
                    ReadOrderDispatcher.getInstance().setCurrFeeSuccess(true);
                    APP.sendEmptyMessage(607);

                    // 保存章节
                    if (prePackBook != null && fromAction == -1 && chapId > 0) {
                        // Converts the 1-based chapter to a 0-based position and stores it, but
                        // only for action -1 with a known record and a positive chapter.
                        prePackBook.mReadPosition = core.createPosition(chapId - 1, 0, false);
                        DBAdapter.getInstance().updateBook(prePackBook);
                    }

                    openBook(prePackName, chapId, true);
                    return true;
                }
                // 已存在完整版连载epub
                if (prePackBook != null) {
                    // For other actions an existing full version with a record counts as handled;
                    // action 4 also hides the progress dialog and shows a notice.
                    if (fromAction == 4) {
                        APP.hideProgressDialog();
                        APP.showToast(APP.getString(R.string.bookshelf_exit_tip));
                    }
                    return true;
                }
            }
        } else {
            // With the file absent, a record of any type other than 24 that is still downloading
            // (status neither 0 nor 4) hands the path back to the download manager and counts as
            // handled.
            if (prePackBook != null && prePackBook.mType != 24
                    && (prePackBook.mDownStatus != 0 && prePackBook.mDownStatus != 4)) {
                APP.hideProgressDialog();
                APP.showToast(APP.getString(R.string.book_download_complete_tip));
                EbookDownloadManager.getInstance().changeTaskStatus(prePackName);
                return true;
            }
        }

        // Reached when nothing was opened or handed off: a trial file, a full version without a
        // record for other actions, or an absent file that is not downloading.
        return false;
    }

    /**
     * True when the serial epub directory holds any file whose name ends with "zycp"; a missing or
     * unreadable directory gives false.
     */
    public static boolean isChapFileExit(int bookId) {
        String bookPath = PATH.getSerialEpubBookDir(bookId);
        File bookFile = new File(bookPath);
        boolean isExit = false;
        if (FILE.isDirExist(bookPath)) {
            File[] files = bookFile.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return filename.endsWith("zycp");
                }
            });
            if (files != null && files.length > 0) {
                isExit = true;
            }
        }
        return isExit;
    }

}
