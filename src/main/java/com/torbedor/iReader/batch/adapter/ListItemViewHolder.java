/*
 * Base class for the chapter-list rows built by ChapterListAdapter, which calls bindView with the
 * holder itself. The context argument is accepted but not stored.
 */
package com.torbedor.iReader.batch.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.widget.LinearLayout;

import com.torbedor.iReader.batch.model.DownloadData;

abstract class ListItemViewHolder<T extends DownloadData> extends RecyclerView.ViewHolder {
    abstract void bindView(ListItemViewHolder holder, T item);
    abstract boolean isBindable(T item);

    ListItemViewHolder(LinearLayout itemView, Context context){
        super(itemView);
    }

}
