package com.torbedor.iReader.bookshelf.ui;

import android.widget.BaseAdapter;

/**
 * Common base of the shelf grids' adapters: a list adapter whose cells the grids can select by
 * index.
 */
public abstract class ShelfBaseAdapter extends BaseAdapter {
}
