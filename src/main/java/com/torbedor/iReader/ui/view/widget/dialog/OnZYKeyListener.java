package com.torbedor.iReader.ui.view.widget.dialog;

import android.view.KeyEvent;

/**
 * Sees every key event of a {@link ZYDialog} first; returning true consumes it.
 */
public interface OnZYKeyListener {

    boolean onKeyCallback(ZYDialog dialog, int keyCode, KeyEvent event);
}
