/*
 * Adapts a fixed list of DownloadManagePanel objects to a ViewPager. Each time a page is
 * instantiated, a new FrameLayout is built and the panel's four existing views are moved into it.
 * Because those panel views are reused, they are first removed from whatever parent held them. No
 * pages are cached, and destroyItem only removes the frame from the container.
 */
package com.torbedor.iReader.batch.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.vellelor.xincao.midu.R;

import java.util.List;

/**
 * Pages of the download manager, one per DownloadManagePanel: its manage bar, list, empty hint
 * and delete bar in one frame, titled by the panel. The empty hint of the downloading tab and of
 * the downloaded tab differ.
 */
public class DownloadPagerAdapter extends PagerAdapter {

    private final List<DownloadManagePanel> mTabs;
    /**
     * The position whose empty hint gets the downloading text. Every other position gets the
     * downloaded text.
     */
    private final int mDownloadingTab;

    public DownloadPagerAdapter(List<DownloadManagePanel> tabs, int downloadingTab) {
        mTabs = tabs;
        mDownloadingTab = downloadingTab;
    }

    @Override
    public int getCount() {
        return mTabs.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTabs.get(position).getTitle();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        DownloadManagePanel panel = mTabs.get(position);
        FrameLayout page = new FrameLayout(container.getContext());
        // A view can have only one parent. Without these detach calls, addView would throw
        // IllegalStateException when a panel's views still belong to a frame built earlier.
        detach(panel.getManageView());
        detach(panel.getRecyclerView());
        detach(panel.getEmptyView());
        detach(panel.getDeleteView());
        // The order of addView sets the drawing order: the manage bar first, then the list, then
        // the empty hint covering the list, and the delete bar last so it draws above the others.
        page.addView(panel.getManageView());
        page.addView(panel.getRecyclerView());
        panel.getEmptyView().setText(position == mDownloadingTab ? R.string.downloading_empty : R.string.downloaded_empty);
        page.addView(panel.getEmptyView(), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        page.addView(panel.getDeleteView());
        container.addView(page);
        return page;
    }

    private static void detach(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the frame itself, so the page view is its own key.
        return view == object;
    }
}
