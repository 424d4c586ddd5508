/*
 * Builds comparators for index items by sort type: 1 by creation time, 2 by pinyin, 3 by file
 * size. Each can be reversed for descending order, and any other type yields null.
 */
package com.torbedor.iReader.local.fileindex;

import java.util.Collections;
import java.util.Comparator;

public final class FileIndexSorter {

    private FileIndexSorter() {
    }

    /**
     * 排序方式: 1 按时间, 2 按拼音, 3 按大小
     */
    public static Comparator<FileIndexItem> getFileIndexSorter(int sortType,
                                                               final boolean isDesc) {

        Comparator<FileIndexItem> mCmp = null;
        switch (sortType) {
            case 1:
                mCmp = new Comparator<FileIndexItem>() {
                    public int compare(FileIndexItem match1,
                                       FileIndexItem match2) {
                        // Ascending by creation time, so with isDesc the newest items come first.
                        return match1.mCreateTime > match2.mCreateTime ? 1 : (match1.mCreateTime < match2.mCreateTime ? -1 : 0);
                    }
                };
                break;
            case 2:
                mCmp = new Comparator<FileIndexItem>() {
                    public int compare(FileIndexItem match1,
                                       FileIndexItem match2) {
                        if (match1.mPY == null || match2.mPY == null) {
                            // Null pinyin sorts before any text here, and after all text once
                            // reversed.
                            return match1.mPY == match2.mPY ? 0 : (match1.mPY == null ? -1 : 1);
                        }
                        // The arguments are swapped, so this base order runs Z to A. With isDesc
                        // true it becomes A to Z, putting "li" before "wang".
                        return match2.mPY.compareTo(match1.mPY);
                    }
                };
                break;
            case 3:
                mCmp = new Comparator<FileIndexItem>() {
                    public int compare(FileIndexItem match1,
                                       FileIndexItem match2) {
                        // Ascending by size, so the largest files come first once reversed.
                        return match1.mFileSize > match2.mFileSize ? 1 : (match1.mFileSize < match2.mFileSize ? -1 : 0);
                    }
                };
                break;
        }

        // An unknown sortType leaves mCmp null, and it is returned as null without reversal.
        if (mCmp != null && isDesc) {
            mCmp = Collections.reverseOrder(mCmp);
        }

        return mCmp;

    }
}
