package com.torbedor.iReader.module.idriver.business;

import android.content.res.Configuration;

/**
 * The business module's widget in the reader (the reading pendant and its menu), handed in by
 * that module.
 */
public interface IReadWidget {

    /** The book and chapter it shows for. */
    void initDataManager(String bookId, int chapterIndex);

    void setBookName(String name);

    void setFileName(String path);

    /** The reader moved to the chapter. */
    void refresh(int chapterIndex);

    /** A page was turned. */
    void onPaging();

    boolean isHaveReadingPendant();

    void showReadingPendantView();

    void hideReadingPendantView();

    void closeMenu();

    void onConfigurationChanged(Configuration newConfig);

    void onCustomMultiWindowChanged(boolean isInMultiWindowMode);

    /** The reader is closing. */
    void finish();
}
