/*
 * Hands a pager the root views of already-created fragments as its pages, moving each view out of
 * any earlier parent before adding it. Removing a page only detaches the view, so the fragment
 * keeps it for later reuse. Page count and titles come from the same list, so list order is page
 * order.
 */
package com.torbedor.iReader.message.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.torbedor.iReader.ui.fragment.MessageBaseFragment;

import java.util.List;

/**
 * The pages of the message centre: the views of its list fragments, which the message fragment
 * creates and drives itself, titled by their page titles.
 */
public class MessagePagerAdapter extends PagerAdapter {

    private final List<MessageBaseFragment> fragments;

    public MessagePagerAdapter(List<MessageBaseFragment> fragments) {
        this.fragments = fragments;
    }

    @Override
    public int getCount() {
        // A null list counts as no pages.
        return fragments == null ? 0 : fragments.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page key is the view itself, so an identity check matches it.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = fragments.get(position).getView();
        // Android's addView throws if the view already has a parent, so it is detached first.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The view is only detached here, never destroyed, so the next instantiateItem can add it
        // again.
        container.removeView((View) object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return fragments.get(position).getPageTitle();
    }
}
