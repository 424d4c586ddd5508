package com.torbedor.iReader.ui.extension.view.listener;

import android.view.View;

import com.torbedor.iReader.bookshelf.item.ShelfModuleItem;

/**
 * A click on one button of a module bar.
 */
public interface ModuleListener {
    void onModule(View view, ShelfModuleItem module);
}
