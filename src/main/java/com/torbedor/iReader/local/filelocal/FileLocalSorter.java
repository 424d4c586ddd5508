/*
 * Builds the comparator that orders scanned file items by name pinyin, modification time or size.
 * Each mode's comparator first places directories after files and then orders the remaining items
 * ascending by its key. When the descending flag is set, the whole comparator is reversed, so
 * directories come first and the key order flips. An unknown mode yields null, so callers must
 * check the result before sorting.
 */
package com.torbedor.iReader.local.filelocal;

import com.torbedor.iReader.bookshelf.item.FileItem;

import java.util.Collections;
import java.util.Comparator;

public final class FileLocalSorter {
    private FileLocalSorter() {
    }

    /**
     * 列表排序
     *
     * @param sortMode
     * @return
     */
    public static Comparator<FileItem> getFileLocalSorter(int sortMode, boolean isDesc) {
        Comparator<FileItem> comparator = null;

        // Mode 1 is modification time, 2 is name and 3 is size; any other value leaves comparator
        // null, and null is returned.
        switch (sortMode) {
            case 2: // 文件名

                comparator = new Comparator<FileItem>() {

                    @Override
                    public int compare(FileItem match1, FileItem match2) {
                        // A directory compares greater than a file, so directories sort last
                        // before reversal and first when isDesc is true.
                        if (match1.isDirectory() && !match2.isDirectory()) {

                            return 1;
                        }

                        if (match2.isDirectory() && !match1.isDirectory()) {

                            return -1;
                        }
                        // An item with null pinyin compares less than one that has it, and two
                        // nulls are equal; after reversal, null-pinyin files move behind the
                        // others.
                        if (match1.mPY == null || match2.mPY == null) {
                            return match1.mPY == match2.mPY ? 0 : (match1.mPY == null ? -1 : 1);
                        }

                        // The operands are swapped, so this mode is descending by pinyin before
                        // reversal; with isDesc true the result is ascending, e.g. "a" before "b".
                        return match2.mPY.compareTo(match1.mPY);
                    }
                };

                break;

            case 1: // 修改时间

                comparator = new Comparator<FileItem>() {

                    @Override
                    public int compare(FileItem match1, FileItem match2) {
                        if (match1.isDirectory() && !match2.isDirectory()) {

                            return 1;
                        }

                        if (match2.isDirectory() && !match1.isDirectory()) {

                            return -1;
                        }
                        // Three-way comparison of lastModified: older files come first before
                        // reversal and newest first when reversed.
                        return match1.mFile.lastModified() > match2.mFile.lastModified() ? 1
                                : (match1.mFile.lastModified() < match2.mFile.lastModified() ? -1 : 0);
                    }
                };

                break;

            case 3: // 文件大小

                comparator = new Comparator<FileItem>() {

                    @Override
                    public int compare(FileItem match1, FileItem match2) {
                        if (match1.isDirectory() && !match2.isDirectory()) {

                            return 1;
                        }

                        if (match2.isDirectory() && !match1.isDirectory()) {

                            return -1;
                        }

                        // Same three-way pattern on mFileSize: smaller files come first before
                        // reversal and the largest first when reversed.
                        return match1.mFileSize > match2.mFileSize ? 1 : (match1.mFileSize < match2.mFileSize ? -1
                                : 0);
                    }
                };

                break;

            default:

                break;
        }

        // Collections.reverseOrder negates every result of the wrapped comparator, including the
        // directory rule.
        if (comparator != null && isDesc) {
            comparator = Collections.reverseOrder(comparator);
        }

        return comparator;
    }

}
