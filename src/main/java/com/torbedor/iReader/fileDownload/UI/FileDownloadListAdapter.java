package com.torbedor.iReader.fileDownload.UI;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the font, skin and download screens: a file's name and its status button. The screen
 * says which status a file shows and what a tap on the button does.
 */
class FileDownloadListAdapter extends BaseAdapter {

    interface Host {
        /** the status the button shows (UIDownloadStatuTextView's codes) */
        int displayStatus(FileDownloadInfor infor);

        void onStatusClick(FileDownloadInfor infor);

        void onLongClick(FileDownloadInfor infor);
    }

    private final Host mHost;
    private List<FileDownloadInfor> mItems = new ArrayList<FileDownloadInfor>();

    FileDownloadListAdapter(Host host) {
        mHost = host;
    }

    void setItems(List<FileDownloadInfor> items) {
        mItems = items == null ? new ArrayList<FileDownloadInfor>() : items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public FileDownloadInfor getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = View.inflate(parent.getContext(), R.layout.download_list_status_item_layout, null);
        }
        final FileDownloadInfor infor = mItems.get(position);
        ((TextView) view.findViewById(R.id.download_item_Name)).setText(infor.mShowName);
        UIDownloadStatuTextView status = (UIDownloadStatuTextView) view.findViewById(R.id.tv_download_item_Status);
        status.setDownload(mHost.displayStatus(infor),
                DOWNLOAD_INFO.createDownloadProgress(infor.mDownload_INFO.fileTotalSize, infor.mDownload_INFO.downloadSize), false);
        status.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHost.onStatusClick(infor);
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mHost.onLongClick(infor);
                return true;
            }
        });
        return view;
    }
}
