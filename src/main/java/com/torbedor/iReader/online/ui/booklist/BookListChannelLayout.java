/*
 * Vertical layout whose first child is the panel that openSearch shows and hides. The panel starts
 * hidden when a second child exists, and the hosting ActivityBookListChannel loads its tags only
 * on the first open.
 */
package com.torbedor.iReader.online.ui.booklist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * 书单频道的主体：顶部是可展开的标签面板（第一个子视图），下面是书单列表。
 * openSearch 在展开（mMoveState 为 STATE_OPEN）与收起之间切换；第一次展开时由书单频道载入标签。
 */
public class BookListChannelLayout extends LinearLayout {

    public static final int STATE_CLOSED = 10;
    public static final int STATE_OPEN = 11;

    public int mMoveState = STATE_CLOSED;
    private boolean tagsLoaded;

    public BookListChannelLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public BookListChannelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // With a single child there is no list below it, so nothing is hidden and openSearch does
        // nothing.
        if (getChildCount() > 1) {
            getChildAt(0).setVisibility(GONE);
        }
    }

    public void openSearch() {
        if (getChildCount() < 2) {
            return;
        }
        View panel = getChildAt(0);
        if (mMoveState == STATE_OPEN) {
            panel.setVisibility(GONE);
            mMoveState = STATE_CLOSED;
        } else {
            panel.setVisibility(VISIBLE);
            mMoveState = STATE_OPEN;
            // The flag is set before the request, so later opens never ask again even if that load
            // fails; in any other context nothing is loaded.
            if (!tagsLoaded && getContext() instanceof ActivityBookListChannel) {
                tagsLoaded = true;
                ((ActivityBookListChannel) getContext()).loadSearchTagsData();
            }
        }
    }
}
