package com.torbedor.iReader.ui.view.widget.dialog.helper;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;

import java.util.ArrayList;
import java.util.Map;

/**
 * A list of choices in a dialog. The entries come from a map in its iteration order;
 * each key is the item id handed to the click listener, its value the text shown.
 */
public class ListDialogHelper {

    private final ArrayList<Integer> mIds = new ArrayList<Integer>();
    private final ArrayList<String> mTexts = new ArrayList<String>();
    private int mUnEnablePosition = -1;
    private int mSelectedPosition = -1;
    private ZYDialog mDialog;
    private ItemAdapter mAdapter;

    public ListDialogHelper(Context context, Map<Integer, String> items) {
        if (items != null) {
            for (Map.Entry<Integer, String> entry : items.entrySet()) {
                mIds.add(entry.getKey());
                mTexts.add(entry.getValue());
            }
        }
    }

    /** The item at this position is shown greyed out and can't be chosen. */
    public void setUnEnbalePosition(int position) {
        mUnEnablePosition = position;
    }

    /**
     * The dialog with the list; a click on an enabled item goes to the listener with the item's
     * key as id. The dialog isn't shown yet.
     */
    public ZYDialog buildDialogSys(Activity activity, OnZYItemClickListener listener) {
        return buildDialogSys(activity, listener, null);
    }

    public ZYDialog buildDialogSys(Activity activity, OnZYItemClickListener listener,
                                   DialogInterface.OnDismissListener dismissListener) {
        ListView listView = new ListView(activity);
        mAdapter = new ItemAdapter(activity);
        listView.setAdapter(mAdapter);
        ZYDialog.setTagOnZYItemClick(listView);
        mDialog = ZYDialog.newDialog(activity)
                .setRootView(listView)
                .setOnZYItemClickListener(listener)
                .setOnDismissListener(dismissListener)
                .setCanceledOnTouchOutside(true)
                .create();
        return mDialog;
    }

    /**
     * Marks the chosen item and closes the dialog.
     */
    public void updateView(int position) {
        mSelectedPosition = position;
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        tryDimissAlertDialog();
    }

    public void tryDimissAlertDialog() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    private class ItemAdapter extends BaseAdapter {
        private final LayoutInflater mInflater;

        ItemAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mTexts.size();
        }

        @Override
        public Object getItem(int position) {
            return mTexts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return mIds.get(position);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mUnEnablePosition < 0;
        }

        @Override
        public boolean isEnabled(int position) {
            return position != mUnEnablePosition;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView) (convertView != null ? convertView
                    : mInflater.inflate(android.R.layout.simple_list_item_1, parent, false));
            view.setText(mTexts.get(position));
            view.setEnabled(isEnabled(position));
            view.setSelected(position == mSelectedPosition);
            return view;
        }
    }
}
