package com.torbedor.iReader.ui.view.widget.dialog;

import android.view.View;
import android.widget.AdapterView;

/**
 * Item click inside a {@link ZYDialog}; the dialog comes along so that the listener can close it.
 */
public interface OnZYItemClickListener {

    void onItemClick(ZYDialog dialog, AdapterView<?> parent, View view, int position, long id);
}
