package com.torbedor.iReader.ui.view.bookCityWindow;

/**
 * Told when a store window is shown and when it is dismissed.
 */
public interface StatusListener {

    void onShow();

    void onDismiss();
}
