package com.torbedor.iReader.ui.view.widget;

/**
 * A scrolling list inside a store channel page whose scroll moves the store's header.
 */
public interface ILibraryTabLinkageItem {

    /** How far the list has scrolled from its top, in pixels */
    int getCustomScrollY();

    void setOnScrollChangedListener(OnScrollChangedListener listener);
}
