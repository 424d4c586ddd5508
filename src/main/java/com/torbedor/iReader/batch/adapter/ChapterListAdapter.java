/*
 * Backs a ListView of voice chapters or cartoon chapters offered for batch download. The
 * constructor first sets check status 2 on every item that is already downloaded or already
 * queued. getView creates a holder only when a row view is new, picking its class from the item at
 * that position, and keeps it in the view's tag for reuse.
 */
package com.torbedor.iReader.batch.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.cartoon.CartoonPaint;
import com.torbedor.iReader.cartoon.download.CartoonHeadCache;
import com.torbedor.iReader.core.download.logic.BatchDownloaderManager;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.voice.entity.ChapterBean;

import java.util.List;

/**
 * 章节列表界面
 */
public class ChapterListAdapter<T extends DownloadData> extends BaseAdapter {
    private Context context;
    private List<T> items;

    public ChapterListAdapter(Context context, List<T> items) {
        this.context = context;
        this.items = items;

        // update check status
        for (T item : items) {
            // Status 4 counts as already downloaded, the same value DownloadingAdapter treats as
            // finished.
            boolean isDownloaded = item.downloadStatus == 4;
            boolean isInQueue = false;
            // Items without a book id skip the queue lookup and are judged only by their download
            // status.
            if (!StringUtil.isEmptyNull(item.getBookId())) {
                if (item instanceof ChapterBean) {
                    try {
                        // The batch manager needs a numeric book id; a non-numeric id makes
                        // parseInt throw, the exception is swallowed, and the item counts as not
                        // queued.
                        isInQueue = BatchDownloaderManager.instance().isTaskExist(Integer.parseInt(item.getBookId()),
                                item.getChapterId(), item.getType());
                    } catch (Exception e) {

                    }
                } else if (item instanceof CartoonPaint) {
                    // A cartoon chapter counts as queued when the head cache returns a non-empty
                    // chapter name for this book and chapter.
                    String cachedChapterName = CartoonHeadCache.getInstance().hasChapter(item.getBookId(), item.getChapterId());
                    if (!StringUtil.isEmptyNull(cachedChapterName)) {
                        isInQueue = true;
                    } else {
                        isInQueue = false;
                    }

                }
            }
            // This only raises the status to 2; items neither downloaded nor queued keep whatever
            // check status they arrived with.
            if (isDownloaded || isInQueue) {
                item.mCheckStatus = 2;
            }

        }
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Row ids are plain positions, so they change whenever the list shifts.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        T item = items.get(i);
        ListItemViewHolder<T> holder = null;
        // A holder is created only for a fresh view and stored in its tag; recycled views reuse
        // the holder found in their tag.
        if (view == null) {
            holder = (ListItemViewHolder<T>) createHolder(context, item);
            view = holder.itemView;
            view.setTag(holder);
        } else {
            holder = (ListItemViewHolder<T>) view.getTag();
        }

        holder.bindView(holder, item);


        return view;
    }

    /**
     * Wraps each row in a vertical LinearLayout with 10dp left and 16dp right padding, as wide as
     * the list and as tall as its content.
     */
    private ListItemViewHolder createHolder(Context context, T item){

        LinearLayout llWrap = new LinearLayout(context);
        llWrap.setOrientation(LinearLayout.VERTICAL);
        llWrap.setPadding(Util.dipToPixel(context, 10), 0, Util.dipToPixel(context, 16), 0);
        llWrap.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT));


        // ChapterBean items get a ChapterDownloadHolder; every other type, cartoon chapters
        // included, gets a CartoonRowHolder.
        if (item instanceof ChapterBean){
            return new ChapterDownloadHolder(llWrap, context);
        } else {
            return new CartoonRowHolder(llWrap, context);
        }
    }
}
