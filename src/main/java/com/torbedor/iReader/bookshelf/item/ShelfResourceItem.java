/*
 * Plain holder pairing a resource's id, name and type with its book's id, path, name, cover and
 * hide flag.
 */
package com.torbedor.iReader.bookshelf.item;

public class ShelfResourceItem {
    public int mResourceId;
    public String mResourceName;
    public String mInternalROM;
    public int mResourceType;
    public String mBookCoverPath;
    public String mBookId;
    public String mBookPath;
    public String mBookName;
    public int mShelfHide;
}
