/*
 * Compares book holders by mShelfOrder, then by mFolderOrder, placing null holders after all
 * others.
 */
package com.torbedor.iReader.bookshelf.ui.bookDetail;

import com.torbedor.iReader.bookshelf.item.BookHolder;

import java.util.Comparator;

/**
 * 按书架顺序排列：先按书架序号（文件夹里的书用文件夹的序号），同一文件夹里再按文件夹内序号
 */
public class ShelfOrderComparator implements Comparator<BookHolder> {

    @Override
    public int compare(BookHolder a, BookHolder b) {
        if (a == b) {
            return 0;
        }
        if (a == null) {
            return 1;
        }
        if (b == null) {
            return -1;
        }
        int order = Long.compare(a.mShelfOrder, b.mShelfOrder);
        // Example: shelf orders 5 and 5 with folder orders 2 and 3 return -1, so a comes first.
        return order != 0 ? order : Long.compare(a.mFolderOrder, b.mFolderOrder);
    }
}
