/*
 * Shared base of the book-list adapters. It holds the host Activity, an inflater made from it, the
 * item list and the book-list id, and it answers count, item and id from that list. Subclasses
 * supply getView.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;

import java.util.ArrayList;

/**
 * 书单页面（书单详情、评论、评论详情）列表的公共部分：数据、所属书单和条目菜单。
 * addItems 追加一页数据。
 */
public abstract class BaseBookListAdapter<T> extends BaseAdapter {

    protected Activity context;
    protected LayoutInflater layoutInflater;
    protected ArrayList<T> mBookList;
    protected String mBookListId;
    protected ListDialogHelper dialogHelper;

    @SuppressWarnings("unchecked")
    public BaseBookListAdapter(Activity context, ArrayList list, String bookListId) {
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
        // The list is kept as passed, not copied.
        this.mBookList = list;
        this.mBookListId = bookListId;
    }

    /** 追加一页数据 */
    @SuppressWarnings("unchecked")
    public void addItems(ArrayList list) {
        // A null or empty page changes nothing; a null list is created on the first non-empty
        // page.
        if (list == null || list.isEmpty()) {
            return;
        }
        if (mBookList == null) {
            mBookList = new ArrayList<T>();
        }
        mBookList.addAll(list);
    }

    @Override
    public int getCount() {
        return mBookList == null ? 0 : mBookList.size();
    }

    @Override
    public Object getItem(int position) {
        // An out-of-range position or a null list returns null instead of throwing.
        return mBookList == null || position < 0 || position >= mBookList.size() ? null : mBookList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids shift when items are inserted before it.
        return position;
    }
}
