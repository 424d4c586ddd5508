/*
 * ViewPager adapter with one page per folder name. Each page is a new ViewGridFolder whose
 * BookShelfAdapter lists the books that ShelfSyncManager returns for that folder, and its view id
 * is set to its position so the page can be found by findViewById. getItemPosition returns
 * POSITION_NONE, so every notifyDataSetChanged removes and rebuilds all live pages.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.bookshelf.manager.ShelfSyncManager;

import java.util.ArrayList;

/**
 * 文件夹翻页：每个文件夹一页，一页是一个 ViewGridFolder，页的 id 是它的位置（书架页用 findViewById(位置) 找当前页）
 */
public class FolderPagerAdapter extends PagerAdapter {

    private Context context;
    private ArrayList<String> classNames;

    public FolderPagerAdapter(Context context, ArrayList<String> classNames) {
        this.context = context;
        this.classNames = classNames;
    }

    /** Shows another list of folders; every page is built again. */
    public void changeData(ArrayList<String> classNames) {
        this.classNames = classNames;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return classNames == null ? 0 : classNames.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        String className = classNames.get(position);
        ViewGridFolder grid = new ViewGridFolder(context);
        // Lookups by position depend on this id. It is set again on every rebuild, so it follows
        // position changes after changeData.
        grid.setId(position);
        grid.setmClassName(className);
        // AUTO_FIT with a fixed column width makes as many columns as fit the width, and
        // STRETCH_COLUMN_WIDTH widens them to fill the row.
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setColumnWidth(context.getResources().getDimensionPixelSize(R.dimen.bookshelf_gridview_item_with));
        grid.setHorizontalSpacing(context.getResources().getDimensionPixelOffset(R.dimen.bookshelf_gridview_item_horizontalSpacing));
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setSelector(R.color.transparent);
        grid.setVerticalScrollBarEnabled(false);
        grid.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // The folder's books are read once, when the page is built. Later changes appear after a
        // rebuild or after that adapter's changeCursor.
        grid.setAdapter(new BookShelfAdapter(context, ShelfSyncManager.getInstance().getFolderBook(className)));
        container.addView(grid, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return grid;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the grid returned by instantiateItem, which isViewFromObject compares by
        // identity.
        container.removeView((View) object);
    }
}
