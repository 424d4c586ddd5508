/*
 * Shows a bottom panel, half the screen high, over the activity's content. It holds an order row
 * and a list of shelf books with resource type 1 and the open book's resource id, highest resource
 * version first. Showing the panel and updateMagazineCover both call notifyList, which scans all
 * books from the database on a new thread and posts the result to the UI thread. The volatile
 * mUpdate counter lets only the newest scan replace mIssues, and dismiss raises it so a scan still
 * running is dropped. Tapping an issue other than the open one dismisses the panel and opens that
 * file.
 */
package com.torbedor.iReader.read.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Entrance.BookOpener;
import com.torbedor.iReader.Entrance.OnlineUrlLauncher;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.read.Book.AbstractBook;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;
import com.vellelor.xincao.midu.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The issues of a magazine: the issues of the open issue's magazine that are on the shelf, newest
 * first, each with its cover; a tap opens the issue. mMagazineOrder orders the magazine's other
 * issues online. The list is read from the database on a worker thread.
 */
public class BookUpdater {

    /**
     * The first row in the panel; its tap opens the online detail page for the open book's
     * resource id.
     */
    public TextView mMagazineOrder;

    private final Activity mActivity;
    private final AbstractBook mBook;
    private final LinearLayout mPanel;
    /**
     * Changed only in the posted result of notifyList on the UI thread, followed at once by
     * notifyDataSetChanged.
     */
    private final ArrayList<BookItem> mIssues = new ArrayList<BookItem>();
    private final BaseAdapter mAdapter;
    /** Raised when an update is cancelled or a newer one starts; an older update's result is dropped. */
    private volatile int mUpdate;

    public BookUpdater(Activity activity, LayoutCore core, AbstractBook book) {
        mActivity = activity;
        mBook = book;
        mPanel = new LinearLayout(activity);
        mPanel.setOrientation(LinearLayout.VERTICAL);
        // Clickable so taps on the panel's empty parts are consumed and not passed to the page
        // beneath.
        mPanel.setBackgroundColor(0xF0303030);
        mPanel.setClickable(true);
        mMagazineOrder = text(activity.getString(R.string.win_magazine_order));
        mMagazineOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnlineUrlLauncher.startOnlineURL(mActivity, URL.URL_BOOK_ONLINE_DETAIL + mBook.getBookItem().mResourceId, false);
            }
        });
        mPanel.addView(mMagazineOrder);
        ListView list = new ListView(activity);
        mAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return mIssues.size();
            }

            @Override
            public Object getItem(int position) {
                return mIssues.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are reused when the list hands back a TextView. The cover is decoded from
                // file each time a row is bound. A missing cover sets a null left drawable, so a
                // reused row never keeps another issue's picture.
                TextView tv = convertView instanceof TextView ? (TextView) convertView : text("");
                BookItem issue = mIssues.get(position);
                tv.setText(issue.mName);
                Bitmap cover = FILE.isExist(issue.mCoverPath) ? BitmapFactory.decodeFile(issue.mCoverPath) : null;
                tv.setCompoundDrawablesWithIntrinsicBounds(cover == null ? null
                        : new android.graphics.drawable.BitmapDrawable(mActivity.getResources(), cover), null, null, null);
                return tv;
            }
        };
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
                BookItem issue = mIssues.get(position);
                // Tapping the issue that is already open does nothing, and the panel stays shown.
                if (!issue.mFile.equals(mBook.getBookItem().mFile)) {
                    // Dismissing first raises mUpdate, so no pending scan result lands after the
                    // panel is gone.
                    dismiss();
                    BookOpener.openBook(mActivity, issue.mFile);
                }
            }
        });
        mPanel.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    }

    private TextView text(String s) {
        TextView tv = new TextView(mActivity);
        tv.setText(s);
        tv.setTextColor(0xFFFFFFFF);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        int pad = Util.dipToPixel2(10);
        tv.setPadding(pad, pad, pad, pad);
        tv.setCompoundDrawablePadding(pad);
        return tv;
    }

    public void showMagazineWindow() {
        // Without this check the panel would be added a second time while it already has a parent,
        // which addView rejects.
        if (isShow()) {
            return;
        }
        ViewGroup content = (ViewGroup) mActivity.findViewById(android.R.id.content);
        if (content == null) {
            return;
        }
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                mActivity.getResources().getDisplayMetrics().heightPixels / 2, Gravity.BOTTOM);
        content.addView(mPanel, lp);
        notifyList();
    }

    public boolean isShow() {
        return mPanel.getParent() != null;
    }

    public void dismiss() {
        cancelUpdate();
        if (mPanel.getParent() instanceof ViewGroup) {
            ((ViewGroup) mPanel.getParent()).removeView(mPanel);
        }
    }

    /** Reads the magazine's issues again, e.g. after one was downloaded. */
    public void notifyList() {
        // The pre-increment both claims this scan's number and makes any older scan stale: two
        // quick calls get 1 and 2, and only the result of 2 is applied.
        final int update = ++mUpdate;
        // Read on the calling thread, so the worker filters by a fixed id.
        final int resourceId = mBook.getBookItem().mResourceId;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<BookItem> issues = new ArrayList<BookItem>();
                ArrayList<BookItem> books = DBAdapter.getInstance().queryALLBook();
                if (books != null) {
                    for (BookItem b : books) {
                        if (b.mResourceType == 1 && b.mResourceId == resourceId) {
                            issues.add(b);
                        }
                    }
                }
                Collections.sort(issues, new Comparator<BookItem>() {
                    @Override
                    public int compare(BookItem a, BookItem b) {
                        // Subtracting a from b puts the higher version first, e.g. 12 before 9.
                        return b.mResourceVersion - a.mResourceVersion;
                    }
                });
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A dismiss or a newer scan since this one started leaves mIssues and the
                        // list as they were.
                        if (update == mUpdate) {
                            mIssues.clear();
                            mIssues.addAll(issues);
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }).start();
    }

    /** An issue's cover was downloaded to the path: the list shows it. */
    public void updateMagazineCover(String path) {
        // The path is not used: while the panel is shown the whole list is read again and each
        // cover is decoded afresh; while hidden, nothing happens.
        if (isShow()) {
            notifyList();
        }
    }

    public void cancelUpdate() {
        // This only makes pending results stale; a worker already running still finishes its scan.
        mUpdate++;
    }
}
