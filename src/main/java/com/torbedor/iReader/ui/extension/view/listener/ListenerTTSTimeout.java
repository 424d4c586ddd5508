package com.torbedor.iReader.ui.extension.view.listener;

public interface ListenerTTSTimeout {

    /** Minutes after which reading aloud stops; 0 for never. */
    void onChangeTTSTimeout(int value);
}
