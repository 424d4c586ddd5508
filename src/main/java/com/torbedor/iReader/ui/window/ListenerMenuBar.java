package com.torbedor.iReader.ui.window;

/**
 * Clicks on the items of a reader menu bar: the window it belongs to, the item, and where it is.
 */
public interface ListenerMenuBar {

    void onMenuBar(int windowId, int iconId, int left, int top);
}
