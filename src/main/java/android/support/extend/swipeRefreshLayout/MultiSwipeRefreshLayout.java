package android.support.extend.swipeRefreshLayout;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;

/**
 * A pull-to-refresh layout over several children (a list and its empty view): it refreshes only
 * when the shown one of them is scrolled to its top.
 */
public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {

    private final java.util.List<View> swipeableChildren = new java.util.ArrayList<View>();

    public MultiSwipeRefreshLayout(Context context) {
        super(context);
    }

    public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Adds children whose scroll position decides whether a pull refreshes. */
    public void setSwipeableChildren(View... views) {
        java.util.Collections.addAll(swipeableChildren, views);
    }

    @Override
    public boolean canChildScrollUp() {
        if (!swipeableChildren.isEmpty()) {
            for (View view : swipeableChildren) {
                if (view != null && view.isShown() && view.canScrollVertically(-1)) {
                    return true;
                }
            }
            return false;
        }
        return super.canChildScrollUp();
    }
}
