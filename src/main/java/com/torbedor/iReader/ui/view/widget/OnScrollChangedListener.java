package com.torbedor.iReader.ui.view.widget;

/**
 * Told each time a linkage list scrolls; firstVisibleItem and dy are both -1 when the list was
 * flung back to its top.
 */
public interface OnScrollChangedListener {

    void onScrollChanged(ILibraryTabLinkageItem callBack, int firstVisibleItem, int dy);
}
