/*
 * One parsed page of added books together with the hot and new group totals.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import java.util.ArrayList;

/**
 * 补书列表：热门在前、最新在后，两组的总数另记
 */
public class BeanReplenishBookList {
    public int mHotCount;
    public int mNewCount;
    /**
     * The list starts empty, so callers can test isEmpty without a null check.
     */
    public ArrayList<BeanReplenishListItem> mList = new ArrayList<BeanReplenishListItem>();
}
