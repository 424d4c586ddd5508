// Stand-in for the reader's native layout engine (not rebuilt here): the properties of a book file.
package com.torbedor.iReader.JNI.runtime;

/** A book's name, author, ids and kind as the engine reads them from the file. */
public class Book_Property {
    public String mBookName;
    public String mBookAuthor;
    public int mBookId;
    public int mBookType;
    public int mLayoutType;
    public int mBookMagazineId;
    public String mBookMagazineName;
    public int mZYBookType;
    public boolean mIsZYCartoon;
    public boolean mIsZYEpubTrail;
    public boolean mIsOnline;
    public boolean mCanTextToSpeach = true;
    public boolean mCanFanjianConversion = true;
    public boolean isFineBookNotFromEbk;

    public String getBookName() {
        return mBookName;
    }

    public String getBookAuthor() {
        return mBookAuthor;
    }

    public int getBookId() {
        return mBookId;
    }

    public int getBookType() {
        return mBookType;
    }

    /** 0 as the reader's settings say, 1 and 2 a layout the book fixes. */
    public int getLayoutType() {
        return mLayoutType;
    }

    public int getBookMagazineId() {
        return mBookMagazineId;
    }

    public String getBookMagazineName() {
        return mBookMagazineName;
    }

    public int getZYBookType() {
        return mZYBookType;
    }

    public boolean isZYCartoon() {
        return mIsZYCartoon;
    }

    /** The store's own EPUB format, book type 24. */
    public boolean isZYEpub() {
        return mBookType == 24;
    }

    public boolean isZYEpubTrail() {
        return mIsZYEpubTrail;
    }

    public boolean isOnline() {
        return mIsOnline;
    }

    public boolean canTextToSpeach() {
        return mCanTextToSpeach;
    }

    public boolean canFanjianConversion() {
        return mCanFanjianConversion;
    }
}
