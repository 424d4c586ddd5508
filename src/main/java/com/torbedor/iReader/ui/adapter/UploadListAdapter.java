/*
 * Binds each FileIndexItem from the list given to setData to a row inflated from
 * wifi_sendlist_item. Each row gets the item's name, its status view and a progress text chosen by
 * the item's upload status. Tapping the status view passes the item to the presenter's
 * onClickCancel unless its status is 5. setData only swaps the reference and does not notify the
 * adapter itself.
 */
package com.torbedor.iReader.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbedor.iReader.batch.ui.view.UploadStatusView;
import com.torbedor.iReader.local.fileindex.FileIndexItem;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.presenter.WifiSendPresenter;
import com.vellelor.xincao.midu.R;

import java.util.List;

/**
 * Rows of the Wi-Fi send list: name, progress and state of each queued file. Each row is tagged
 * with its item so that the list can find the row of an item.
 */
public class UploadListAdapter extends RecyclerView.Adapter<UploadListAdapter.Holder> {

    private final Context mContext;
    private final WifiSendPresenter mPresenter;
    /**
     * Not copied. It stays null until setData, and while it is null getItemCount reports 0.
     */
    private List<FileIndexItem> mData;

    public UploadListAdapter(Context context, WifiSendPresenter presenter) {
        mContext = context;
        mPresenter = presenter;
    }

    public void setData(List<FileIndexItem> data) {
        mData = data;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(mContext).inflate(R.layout.wifi_sendlist_item, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final FileIndexItem item = mData.get(position);
        // The tag lets code holding the list map an item back to its row. Each bind replaces the
        // tag, so a recycled row never keeps an old item.
        holder.itemView.setTag(item);
        holder.name.setText(item.mName);
        holder.status.updateState(item.mUploadStatus);
        // Byte counts show only while the status is 1 and the total is known, so a zero total
        // falls through to the waiting text. For example, 512 KB uploaded of 2 MB shows the two
        // sizes, each formatted by Util, joined by a slash.
        if (item.mUploadStatus == 1 && item.mTotalSize > 0) {
            holder.progress.setText(String.format("%s/%s", Util.getFileSizeFormatStr(item.mUploadSize),
                    Util.getFileSizeFormatStr(item.mTotalSize)));
        } else if (item.mUploadStatus == 5) {
            holder.progress.setText("传输成功");
        } else if (item.mUploadStatus == 4) {
            holder.progress.setText("传输失败");
        } else {
            holder.progress.setText("等待传输");
        }
        // A new listener is set on every bind, so a recycled row never acts on the item it showed
        // before. The status is read at tap time, not at bind time.
        holder.status.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (item.mUploadStatus != 5) {
                    mPresenter.onClickCancel(item);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mData == null ? 0 : mData.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView progress;
        final UploadStatusView status;

        Holder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.name);
            progress = (TextView) itemView.findViewById(R.id.progress);
            status = (UploadStatusView) itemView.findViewById(R.id.status);
        }
    }
}
