package com.torbedor.iReader.bookshelf.item;

/**
 * A local file that can be opened as a book: where it is and what type of book it is.
 */
public interface BookFileItem {

    String getFullPath();

    String getAbsolutePath();

    int getBookType();

    boolean isCHM();

    boolean isHTML();

    boolean isPDF();

    boolean isHWN();

    boolean isOffice();
}
