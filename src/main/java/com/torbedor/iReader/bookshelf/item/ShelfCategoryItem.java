/*
 * Plain holder for a shelf category's id, type, name and count.
 */
package com.torbedor.iReader.bookshelf.item;

public final class ShelfCategoryItem {
    public int mId;
    public byte mClassType;
    public String mItemName;
    public int mClassCount;
}
