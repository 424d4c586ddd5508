/*
 * Scans one directory on a background thread for files whose extensions match the given list. It
 * then sorts them, adds letter headers in name mode and marks entries already present in the book
 * database. run calls scanFiles, which collects items inside the listFiles filter and reports each
 * one to searchItem as it is found. run then sorts with the descending comparator for the saved
 * fileSortType. searchFinsh is called from finally, so it fires once on every path, including
 * early returns and exceptions.
 */
package com.torbedor.iReader.local.filelocal;

import android.text.TextUtils;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.read.Book.BookItem;

import app.book.FileExtFilters;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FileSearcher implements Runnable {
    public static final long MIN_FILE_SIZE = 10 * 1024;    // 10K
    /**
     * Reset to zero on each scan and incremented for every found item whose canImport is true; the
     * running value is passed to searchItem.
     */
    private int importCount;                            // 可导入书籍数量
    private boolean stopped = false;
    private SearchCallback callback;
    private String path;
    private String[] searchExts;

    public FileSearcher(String path, String[] searchExt, SearchCallback callback) {
        super();
        this.path = path;
        this.searchExts = searchExt;
        this.callback = callback;
    }

    @Override
    public void run() {

        // Strips one trailing slash, so "/sdcard/" becomes "/sdcard".
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }

        ArrayList<FileItem> fileItems = scanFiles();

        try {
            // Sort mode defaults to 2 (name) when no preference is stored.
            int sortType = SPHelper.getInstance().getInt("fileSortType", 2);

            Comparator<FileItem> comparator = FileLocalSorter.getFileLocalSorter(sortType, true);

            // These returns still run the finally block, so the callback receives null or the
            // unsorted list.
            if (fileItems == null || fileItems.size() <= 0 || comparator == null) {
                return; // 未扫到文件或无可用排序
            }

            Collections.sort(fileItems, comparator);

            switch (sortType) {
                case 2:
                    // Only name order gets letter header rows; addTitleByName inserts them into
                    // the same list and returns it.
                    fileItems = LocalFileManager.getInstance().addTitleByName(fileItems);
                    break;

                default:
                    break;
            }

            // With no books in the database, this return skips import marking, but finally still
            // delivers the sorted list.
            ArrayList<BookItem> bookItems = DBAdapter.getInstance().queryALLBook();
            if (bookItems == null || bookItems.size() == 0) {
                return;
            }
            // The nested loop marks each listed file whose full path equals a stored book's mFile;
            // its cost grows with books times files.
            for (BookItem bookItem : bookItems) {
                if (TextUtils.isEmpty(bookItem.mFile)) {
                    continue;
                }
                for (FileItem fileItem : fileItems) {
                    if (TextUtils.isEmpty(fileItem.getFullPath())) {
                        continue;
                    }
                    if (fileItem.getFullPath().equals(bookItem.mFile)) {
                        fileItem.mImport = true;
                        break;
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (callback != null) {
                callback.searchFinsh(fileItems, true);
            }
        }

    }

    public static interface SearchCallback {
        public void searchStart(boolean isProcess);

        public void searchItem(FileItem item, int count);

        public void searchFinsh(ArrayList<FileItem> list, boolean isAdded);
    }


    /**
     * 扫描本地文件
     *
     * @return
     */
    private ArrayList<FileItem> scanFiles() {
        try {
            importCount = 0;

            File file = new File(path);

            // Only the root path returns null here; any other missing or non-directory path
            // continues, and listFiles then invokes no filter, leaving items empty.
            if (!file.exists() || !file.isDirectory()) {
                if (path.equals("/")) {
                    return null;
                }
            }

            final ArrayList<FileItem> items = new ArrayList<>();

            // The array that listFiles returns is ignored; results are gathered into items as a
            // side effect of accept.
            file.listFiles(new FileExtFilters(this.searchExts, true) {

                @Override
                public boolean accept(File dir, String filename) {
                    if (stopped) {
                        return false;
                    }
                    /* 过滤格式 */
                    boolean extAccept = super.accept(dir, filename);
                    if (extAccept) {
                        if (stopped) {
                            return false;
                        }

                        // mFile comes from the FileExtFilters base and is read after super.accept;
                        // unreadable matches are dropped and not reported.
                        if (!mFile.canRead()) {
                            return false;
                        }

                        FileItem item = new FileItem(mFile);
                        items.add(item);

                        // importCount counts only importable items, while every readable match is
                        // added to items.
                        if (item.canImport()) {
                            importCount++;
                        }

                        if (callback != null) {
                            callback.searchItem(item, importCount);
                        }

                    }
                    return extAccept;
                }
            });

            return items;

        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        // Reached only after a caught NullPointerException or SecurityException; run then ends
        // early through its null check.
        return null;
    }
}
