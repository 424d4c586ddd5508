package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torbedor.iReader.read.Book.AbstractBook;
import com.vellelor.xincao.midu.R;

import java.util.List;

import app.reader.list.BookChapNoteListener;

/**
 * The contents window: the book's name, a tab a page (bookmarks and notes, chapters), and at the
 * bottom the chapter download (event 1) and the note export (event 2). The tab shown and the list
 * positions are kept in the static fields while the reader is open.
 */
public class WindowUIChapList extends WindowBase {

    /** Told of each chapter whose download finished, to redraw its row. */
    public interface InvalidateChapCacheProgress {
        void onProgress(int chapIndex);
    }

    /** The chapters' tab when the bookmarks' tab comes first. */
    public static final int CHAPTER_INDEX = 1;
    public static int gTabIndex = CHAPTER_INDEX;
    public static int gMarkLastIndex;
    public static int gMarkLastOffset;
    public static int gNotesLastIndex;
    public static int gNotesLastOffset;

    public boolean noPaddingTop;
    public boolean noPaddingBottom;

    private final LinearLayout mPanel;
    private final TextView mName;
    private final LinearLayout mTabs;
    private final FrameLayout mPages;
    private final TextView mDownload;
    private final LinearLayout mBottom;
    /** The reading page's text colour, which the names of the tabs and buttons take; 0 keeps theirs. */
    private int mFontColor;
    private List<View> mPagers;
    private BookChapNoteListener mBottomListener;
    private InvalidateChapCacheProgress mCacheProgress;

    public WindowUIChapList(Context context, AbstractBook book, int width, int height) {
        super(context);
        mPanel = WindowViews.panel(context);
        mName = WindowViews.label(context, "", WindowViews.row(context, mPanel));
        mTabs = WindowViews.row(context, mPanel);
        mPages = new FrameLayout(context);
        mPanel.addView(mPages, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout bottom = mBottom = WindowViews.row(context, mPanel);
        OnClickListener click = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBottomListener != null) {
                    mBottomListener.onBookChapNote((Integer) v.getTag());
                }
            }
        };
        mDownload = WindowViews.button(context, WindowViews.str(context, R.string.win_chap_download), 1, click, bottom);
        WindowViews.button(context, WindowViews.str(context, R.string.win_notes_export), 2, click, bottom);
    }

    @Override
    public void build(int id) {
        super.build(id);
        addView(mPanel, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setBookName(String name) {
        mName.setText(name);
    }

    /** The pages under the tabs, in the tabs' order. */
    public void setPagers(List<View> pagers) {
        mPagers = pagers;
        mPages.removeAllViews();
        for (View page : pagers) {
            if (page.getParent() instanceof ViewGroup) {
                ((ViewGroup) page.getParent()).removeView(page);
            }
            mPages.addView(page);
        }
        showTab(gTabIndex);
    }

    /** The tabs' names (string ids); the tab shown last is shown again. */
    public void intTab(int[] nameIds) {
        mTabs.removeAllViews();
        for (int i = 0; i < nameIds.length; i++) {
            WindowViews.button(getContext(), WindowViews.str(getContext(), nameIds[i]), i, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTab((Integer) v.getTag());
                }
            }, mTabs);
        }
        showTab(gTabIndex);
    }

    private void showTab(int index) {
        int count = mPagers == null ? 0 : mPagers.size();
        if (count == 0) {
            return;
        }
        index = Math.max(0, Math.min(count - 1, index));
        gTabIndex = index;
        for (int i = 0; i < count; i++) {
            mPagers.get(i).setVisibility(i == index ? VISIBLE : GONE);
        }
        for (int i = 0; i < mTabs.getChildCount(); i++) {
            WindowViews.select((TextView) mTabs.getChildAt(i), i == index);
            if (i != index && mFontColor != 0) {
                ((TextView) mTabs.getChildAt(i)).setTextColor(mFontColor);
            }
        }
    }

    /** The colours (and background picture, if any) of the reading page. */
    public void initShowInfor(int bgColor, int fontColor, String bgImgPath) {
        Drawable bg = TextUtils.isEmpty(bgImgPath) ? null : Drawable.createFromPath(bgImgPath);
        if (bg != null) {
            mPanel.setBackground(bg);
        } else {
            mPanel.setBackgroundColor(bgColor);
        }
        mName.setTextColor(fontColor);
        mFontColor = fontColor;
        for (int i = 0; i < mBottom.getChildCount(); i++) {
            ((TextView) mBottom.getChildAt(i)).setTextColor(fontColor);
        }
    }

    public void setOnBottomClickListener(BookChapNoteListener listener, InvalidateChapCacheProgress progress) {
        mBottomListener = listener;
        mCacheProgress = progress;
    }

    /** Redraws the lists of the pages. */
    public void notifyDataSetChanged() {
        if (mPagers == null) {
            return;
        }
        for (View page : mPagers) {
            View list = page.findViewById(R.id.list_id);
            if (list instanceof ListView) {
                ListAdapter adapter = ((ListView) list).getAdapter();
                if (adapter instanceof HeaderViewListAdapter) {
                    adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
                }
                if (adapter instanceof BaseAdapter) {
                    ((BaseAdapter) adapter).notifyDataSetChanged();
                }
            }
        }
    }

    /** A chapter download ran from start up to done, of max chapters; isEnd when it stopped. */
    public void updateChapDownloadProgress(boolean isEnd, int max, int start, int done) {
        mDownload.setText(isEnd ? getResources().getString(R.string.win_chap_download)
                : getResources().getString(R.string.win_chap_download_progress, done, max));
        if (mCacheProgress != null && done >= 0) {
            mCacheProgress.onProgress(done);
        }
    }
}
