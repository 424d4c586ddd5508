/*
 * Edit-mode bottom bar. Once inflated, it finds its action views and tags each with an action id.
 * It sends clicks from all five to one ShelfCallback.OnEditClickListener, which tells actions
 * apart by reading the tag. It also relabels the delete action with the selection count and
 * enables or disables actions.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;

/**
 * 书架编辑模式的底部操作栏（bookshelf_bottom_linearlayout）：删除、移动、分享、加入书单、更多。
 * Each action view carries its action id as an Integer tag for ShelfCallback.OnEditClickListener.
 */
public class BottomRelativeLayout extends RelativeLayout {

    private TextView deleteView;
    private View booklistView;
    private View moreView;

    public BottomRelativeLayout(Context context) {
        super(context);
    }

    public BottomRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        deleteView = (TextView) findViewById(R.id.bookshelf_edit_delete);
        booklistView = findViewById(R.id.bookshelf_edit_booklist);
        moreView = findViewById(R.id.bookshelf_edit_more);
        // The tags are delete 1, move 2, share 4, more 5 and book list 6, matching the ids in
        // ShelfCallback. The listener branches on these values, so changing a tag changes which
        // action runs.
        deleteView.setTag(1);
        findViewById(R.id.bookshelf_edit_move).setTag(2);
        findViewById(R.id.bookshelf_edit_share).setTag(4);
        moreView.setTag(5);
        booklistView.setTag(6);
    }

    public void setIBottomClickListener(final ShelfCallback.OnEditClickListener listener) {
        // One shared click handler serves all five views. With a null listener, clicks do nothing.
        OnClickListener click = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        };
        int[] ids = {R.id.bookshelf_edit_delete, R.id.bookshelf_edit_move, R.id.bookshelf_edit_share,
                R.id.bookshelf_edit_booklist, R.id.bookshelf_edit_more};
        for (int id : ids) {
            findViewById(id).setOnClickListener(click);
        }
    }

    public void setDeleteCount(int count) {
        // A count of 3, for example, fills the bookshelf_edit_delete_count format with 3. A count
        // of zero or less shows the plain delete label.
        deleteView.setText(count > 0 ? getResources().getString(R.string.bookshelf_edit_delete_count, count)
                : getResources().getString(R.string.bookshelf_edit_delete));
    }

    /** Enables or disables the view and everything in it. */
    public void setChildViewEnable(View view, boolean enable) {
        view.setEnabled(enable);
        // The method recurses into groups so that nested children match the parent's enabled
        // state.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setChildViewEnable(group.getChildAt(i), enable);
            }
        }
    }

    public void setBooklistEnable(boolean enable) {
        // The book-list action changes only while the whole bar is enabled, so a disabled bar is
        // never partly re-enabled here.
        if (isEnabled()) {
            booklistView.setEnabled(enable);
        }
    }

    /** "More" also offers actions that need no selection, so it stays usable. */
    public void setMoreLayoutEnable() {
        // Called after a bulk disable to turn "more" back on by itself.
        moreView.setEnabled(true);
    }
}
