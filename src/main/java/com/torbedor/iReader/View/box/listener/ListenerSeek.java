package com.torbedor.iReader.View.box.listener;

import android.view.View;

public interface ListenerSeek {

    /** The value changes while the bar is dragged. */
    void adjust(View view, int progress, int maxValue);

    /** The bar was let go at the value. */
    void onSeek(View view, int progress, int maxValue);
}
