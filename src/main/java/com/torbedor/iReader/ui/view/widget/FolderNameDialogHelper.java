package com.torbedor.iReader.ui.view.widget;

import com.torbedor.iReader.app.APP;

/**
 * Short messages to the user from code that has no activity at hand (the welcome screen's
 * background setup, the push channel).
 */
public class FolderNameDialogHelper {

    /** Shows the text as a toast on the main thread. */
    public static void Toast(String text) {
        APP.showToast(text);
    }
}
