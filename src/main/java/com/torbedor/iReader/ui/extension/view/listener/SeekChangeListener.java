package com.torbedor.iReader.ui.extension.view.listener;

import android.view.View;

public interface SeekChangeListener {

    /** The seek bar moved; percent goes from 0 to 1. */
    void onChangeSeek(View view, float percent);
}
