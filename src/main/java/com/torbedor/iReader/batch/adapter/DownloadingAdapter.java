/*
 * Backs the in-progress downloads tab. updateDataSet(List) replaces the whole list, and status
 * pushes then keep it current. A status of 4 removes the matching row. Any other status is written
 * onto the item, and its visible row is redrawn directly as well as notified. Holders are inflated
 * from item_downloading and tagged onto their view so updateView can find them. Each is given the
 * listener that is current when it is created.
 */
package com.torbedor.iReader.batch.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.batch.presenter.DownloadListPresenter;
import downloadlistener.DownloadActionListener;

import java.util.ArrayList;
import java.util.List;

public class DownloadingAdapter<T extends DownloadData> extends RecyclerView.Adapter<DownloadingViewHolder> {
    public static final String TAG = DownloadingAdapter.class.getSimpleName();
    /**
     * The adapter owns this list; updateDataSet copies element references into it rather than
     * keeping the caller's list.
     */
    private List<T> items = new ArrayList<>();
    private DownloadListPresenter presenter;
    private DownloadActionListener listener;

    /**
     * Set this before holders are created. Each new holder receives the listener current at that
     * moment, and a later call does not reach existing holders.
     */
    public void setListener(DownloadActionListener listener) {
        this.listener = listener;
    }

    public DownloadingAdapter(DownloadListPresenter presenter) {
        this.presenter = presenter;
    }

    public void updateDataSet(List<T> list) {
        // A null or empty list is ignored and the old rows stay; clearAllTask is the way to empty
        // the adapter.
        if (list != null && !list.isEmpty()) {
            items.clear();
            for (int i = 0; i < list.size(); i++) {
                items.add(list.get(i));
            }
            notifyDataSetChanged();
        }
    }

    /**
     * pos is not read. The row is found by book and chapter id, and only the first match is
     * changed or removed.
     */
    public void updateDataSet(String bookId, int chapterId, int downloadStatus, int pos) {
        if (!items.isEmpty()) {
            T t = null;
            if (4 == downloadStatus) {   //下载完成删除view;
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).checkEquals(bookId, chapterId)) {
                        items.remove(i);
                        notifyItemRemoved(i);
                        return;
                    }
                }
            } else {
                for (int i = 0; i < items.size(); i++) {
                    t = items.get(i);
                    if (items.get(i).checkEquals(bookId, chapterId)) {
                        t.downloadStatus = downloadStatus;
                        // updateView redraws the visible row directly, and notifyItemChanged then
                        // rebinds it through the adapter as well.
                        updateView(t);
                        notifyItemChanged(i);
                        return;
                    }
                }
            }
        }
    }

    public void updateView(T mChapter) {
        // Only attached child views are scanned, so an item that is off screen is skipped here.
        // The presenter's downloading tab must exist.
        RecyclerView recyclerView = presenter.getDownloadingTab().getRecyclerView();
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View v = recyclerView.getChildAt(i);
            if (v != null) {
                Object holder = v.getTag();
                if (holder instanceof DownloadingViewHolder) {
                    DownloadingViewHolder h = (DownloadingViewHolder) holder;
                    if (h.mChapter.checkEquals(mChapter)) {
                        h.updateView(mChapter, h);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Removes only the first item that checkEquals matches; a null task does nothing.
     */
    public void clearTask(DownloadData task) {
        if (task != null) {
            for (int i = 0; i < items.size(); i++) {
                DownloadData d = items.get(i);
                if (d.checkEquals(task)) {
                    items.remove(i);
                    notifyItemRemoved(i);
                    break;
                }
            }
        }
    }

    public void clearAllTask() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public DownloadingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent.getContext());
    }

    @Override
    public void onBindViewHolder(DownloadingViewHolder viewHolder, int position) {
        bindHolder(viewHolder, position);
    }

    private DownloadingViewHolder createHolder(Context context) {
        View view = View.inflate(context, R.layout.item_downloading, null);
        DownloadingViewHolder holder = new DownloadingViewHolder(view);
        // The tag lets updateView find this holder from a RecyclerView child.
        view.setTag(holder);
        holder.updateListener(listener);
        return holder;
    }

    private void bindHolder(DownloadingViewHolder holder, int position) {
        T bean = items.get(position);
        holder.updateView(bean, holder);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
