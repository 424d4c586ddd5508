/*
 * Serves a fixed list of ready-made views as pager pages. Each page's view is also its key object,
 * so isViewFromObject compares by identity. A null list counts as zero pages, and destroyItem
 * ignores positions past the list's current size.
 */
package com.vellelor.iReader.ui.activity.SelectBook;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class SelBookPagerAdapter extends PagerAdapter {
    private List<View> views;

    public SelBookPagerAdapter(List<View> viewlist) {
        this.views = viewlist;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getCount() {
        return views == null ? 0 : views.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (position < views.size()) {
            container.removeView(views.get(position));
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(views.get(position));
        return views.get(position);
    }
}
