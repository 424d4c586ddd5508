/*
 * Turns a chapter list into ViewPager pages. setData replaces the list, and because
 * getItemPosition returns POSITION_NONE, every notifyDataSetChanged rebuilds all pages. Each page
 * gets a copy of its slice of the list. mPages tracks the live pages, so notifyDataSetChanged(int)
 * can refresh a single page and onSaveInstanceState can read their scroll offsets. The saved
 * offsets are applied only when a page is instantiated.
 */
package com.torbedor.iReader.batch.adapter;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.batch.model.DownloadDataManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of the selection screen: the chapter list cut into DownloadDataManager.PAGE_SIZE
 * chapters a page, titled by range ("1-50"), each a ListView whose ChapterListAdapter is also the
 * page's tag. The pages' scroll positions survive a re-creation.
 */
public class SelectionPagerAdapter extends PagerAdapter {

    private static final String KEY_POSITIONS = "selection_pager_positions";

    /**
     * Never null, because setData replaces null with an empty list. The page count and the subList
     * bounds rely on this.
     */
    private List<? extends DownloadData> mData = new ArrayList<DownloadData>();
    /** the pages alive now, by position */
    private final SparseArray<ListView> mPages = new SparseArray<ListView>();
    private int[] mRestoredPositions;

    public SelectionPagerAdapter(int reqType) {
    }

    public void setData(List<? extends DownloadData> data) {
        mData = data == null ? new ArrayList<DownloadData>() : data;
        notifyDataSetChanged();
    }

    /**
     * Works only on a live page, and reads that page's adapter from the tag set in
     * instantiateItem. The page holds its own list of item references, so this redraws changes
     * made to those items, such as their check states, but not items added to or removed from
     * mData.
     */
    public void notifyDataSetChanged(int position) {
        ListView page = mPages.get(position);
        if (page != null && page.getTag() instanceof ChapterListAdapter) {
            ((ChapterListAdapter) page.getTag()).notifyDataSetChanged();
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        // The array has one slot per page, so pages that are not alive save 0. Keys at or beyond
        // the count, which exist when the data has shrunk, are skipped by the bounds check.
        int[] positions = new int[getCount()];
        for (int i = 0; i < mPages.size(); i++) {
            if (mPages.keyAt(i) < positions.length) {
                positions[mPages.keyAt(i)] = mPages.valueAt(i).getFirstVisiblePosition();
            }
        }
        outState.putIntArray(KEY_POSITIONS, positions);
    }

    public void onViewStateRestored(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // The offsets are never cleared. Any page instantiated later, including one rebuilt
            // after setData, starts again at its saved offset.
            mRestoredPositions = savedInstanceState.getIntArray(KEY_POSITIONS);
        }
    }

    @Override
    public int getCount() {
        // This is ceiling division. With PAGE_SIZE 50, 120 chapters give (120 + 49) / 50 = 3
        // pages, and an empty list gives 0.
        return (mData.size() + DownloadDataManager.PAGE_SIZE - 1) / DownloadDataManager.PAGE_SIZE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles are 1-based and include both ends. With 120 chapters, page 2 has start 2*50+1 =
        // 101 and end min(120, 150) = 120, giving "101-120".
        int start = position * DownloadDataManager.PAGE_SIZE + 1;
        int end = Math.min(mData.size(), (position + 1) * DownloadDataManager.PAGE_SIZE);
        return start + "-" + end;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ListView page = new ListView(container.getContext());
        page.setDivider(null);
        int start = position * DownloadDataManager.PAGE_SIZE;
        int end = Math.min(mData.size(), start + DownloadDataManager.PAGE_SIZE);
        // The ArrayList constructor copies the item references out of the subList view, so the
        // page keeps its slice even after mData is replaced.
        ChapterListAdapter adapter = new ChapterListAdapter(container.getContext(), new ArrayList<DownloadData>(mData.subList(start, end)));
        page.setAdapter(adapter);
        page.setTag(adapter);
        if (mRestoredPositions != null && position < mRestoredPositions.length) {
            page.setSelection(mRestoredPositions[position]);
        }
        container.addView(page);
        // The page is registered before it is returned, so one-page refreshes and saving can find
        // it.
        mPages.put(position, page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        // The entry is removed only when it is this same page. If a newer page has already been
        // stored at this position during a rebuild, it is kept.
        if (mPages.get(position) == object) {
            mPages.remove(position);
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager destroy and recreate every page on each
        // notifyDataSetChanged, so new slices and titles appear after setData.
        return POSITION_NONE;
    }
}
