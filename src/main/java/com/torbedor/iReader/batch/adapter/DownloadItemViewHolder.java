/*
 * Gives the download list's row holders shared pixel sizes, read once from dimension resources
 * when the class loads. It also supplies a callback through which rows report taps, deletes and
 * checkbox changes back to the adapter.
 */
package com.torbedor.iReader.batch.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.batch.ui.view.BookCoverView;
import com.torbedor.iReader.batch.ui.view.ThreeStateCheckBox;
import com.torbedor.iReader.plugin.PluginRely;

/**
 * Caches the child views of a DownloadItemLayout for subclasses to fill in bind. The listener
 * is stored raw, so the adapter must pass one typed to match the holder's item class.
 */
abstract class DownloadItemViewHolder<T extends DownloadData> extends RecyclerView.ViewHolder {

    public static final int dp_80 = PluginRely.getDimen(R.dimen.menu_setting_item_width_80);
    public static final int dp_60 = PluginRely.getDimen(R.dimen.menu_setting_lineitem_height_60);
    public static final int dp_36 = PluginRely.getDimen(R.dimen.download_manage_view_height);
    public static final int dp_20 = PluginRely.getDimen(R.dimen.dp_20);
    public static final int dp_16 = PluginRely.getDimen(R.dimen.dp_16);
    public static final int dp_1 = PluginRely.getDimen(R.dimen.dp_1);
    /**
     * The divider is the dp_1 dimension capped at 2 pixels: a value of 3 yields 2, while a value
     * of 1 stays 1.
     */
    public static final int DIVIDER_HEIGHT = Math.min(2, dp_1);

    LinearLayout contentLayout;
    View bottomLine;
    TextView titleView;
    TextView descView;
    TextView countView;
    ImageView statusIcon;
    ImageView moreIcon;
    TextView statusText;
    BookCoverView coverView;
    Context context;

    protected ThreeStateCheckBox checkBox;

    /**
     * This is a raw type, and it stays null until setActionListener is called.
     * DownloadRecyclerAdapter sets it right after each bind.
     */
    protected ItemActionListener actionListener;

    /**
     * Implementations receive the holder itself and the adapter's current multi-select flag.
     */
    abstract void bind(DownloadItemViewHolder holder, T data, boolean isMultiModeOn);

    /**
     * The adapter implements this once per item type. onCheckBoxClicked carries no item because
     * the adapter recounts the whole list.
     */
    interface ItemActionListener<T> {
        void onItemClicked(T item);

        void onBookDeleted(T item);
        void onCheckBoxClicked();
    }


    /**
     * References are copied from the layout's fields, so the layout must already have created its
     * children when this runs.
     */
    DownloadItemViewHolder(Context context, DownloadItemLayout item) {
        super(item);
        this.context = context;
        titleView = item.mTvTitle;
        descView = item.mTvDesc;
        countView = item.mTxtCount;
        coverView = item.mBookCoverView;
        contentLayout = item.mLlContent;
        bottomLine = item.mBottomLine;
        checkBox = item.mCheckBox;
        moreIcon = item.mIvMore;
        statusIcon = item.mIvStatus;
        statusText = item.mTxtStatus;
    }


    /**
     * This replaces any earlier listener, so a recycled holder reports through the listener made
     * for its latest bound item.
     */
    void setActionListener(ItemActionListener listener) {
        actionListener = listener;
    }
}
