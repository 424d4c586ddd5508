/*
 * Lays menu items out as buttons in a bottom panel. It starts with one row and adds rows when
 * setCol limits how many items go in each. Each button's tag is its MenuItem, and clicks and long
 * clicks go to the IWindowMenu set at the time of the touch. setCol must come before setMenus to
 * take effect. setMenus can run again because it first empties the rows.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.ui.extension.pop.item.MenuItem;

import java.util.ArrayList;

/**
 * A menu at the bottom of the screen: its items, setCol to a row, for the {@link IWindowMenu}.
 * Touches above the menu go to the screen below.
 */
public class WindowMenu extends WindowBase {

    protected final LinearLayout mBottom;
    private final LinearLayout mMenuRow;
    private final ArrayList<LinearLayout> mMoreMenuRows = new ArrayList<LinearLayout>();
    private IWindowMenu mIWindowMenu;
    private int mCol;

    public WindowMenu(Context context) {
        super(context);
        mBottom = WindowViews.panel(context);
        mMenuRow = WindowViews.row(context, mBottom);
    }

    @Override
    public void build(int id) {
        super.build(id);
        enableAnimation();
        addButtom(mBottom);
    }

    /** Whether the point, in the window's coordinates, is on the menu. */
    @Override
    public boolean contains(float x, float y) {
        return hit(mBottom, x, y);
    }

    /**
     * The left and top edges count but the right and bottom do not, and the coordinates are those
     * of v's parent. A view with no parent never hits.
     */
    static boolean hit(View v, float x, float y) {
        return v.getParent() != null && x >= v.getLeft() && x < v.getRight() && y >= v.getTop() && y < v.getBottom();
    }

    /** How many menu items go in a row; 0 puts them all in one. */
    public void setCol(int col) {
        mCol = col;
    }

    public void setMenus(ArrayList<MenuItem> menus) {
        mMenuRow.removeAllViews();
        for (LinearLayout more : mMoreMenuRows) {
            mBottom.removeView(more);
        }
        mMoreMenuRows.clear();
        LinearLayout row = mMenuRow;
        for (final MenuItem item : menus) {
            // A full row starts a new one: for example, mCol 4 with 10 items gives rows of 4, 4
            // and 2. Each new row goes right after mMenuRow and the rows already added, which
            // keeps them in order.
            if (mCol > 0 && row.getChildCount() == mCol) {
                row = WindowViews.row(getContext(), null);
                mBottom.addView(row, mBottom.indexOfChild(mMenuRow) + mMoreMenuRows.size() + 1,
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                mMoreMenuRows.add(row);
            }
            TextView tv = WindowViews.button(getContext(), item.mName, item, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mIWindowMenu != null) {
                        mIWindowMenu.onClickItem(item, v);
                    }
                }
            }, row);
            // An image id of 0 leaves the button without an icon.
            if (item.mImageId != 0) {
                tv.setCompoundDrawablesWithIntrinsicBounds(0, item.mImageId, 0, 0);
            }
            tv.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (mIWindowMenu != null) {
                        mIWindowMenu.onLongClickItem(item, v);
                    }
                    // Returning true consumes the long press, so no click follows it.
                    return true;
                }
            });
        }
    }

    public void setIWindowMenu(IWindowMenu menu) {
        mIWindowMenu = menu;
    }
}
