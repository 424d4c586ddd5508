/*
 * Shows a book's chapters as tabbed pages to pick for batch download, with a select-all box, a
 * toolbar bubble and a bottom bar for count, storage and a buy/download button. The
 * SelectionsPresenter created in the constructor owns the data; the fragment forwards user actions
 * to it (checkAll, clickBuyAndDownload, loadData, jumpDownloadFragment) and the presenter calls
 * back into updateDataSet, refreshBottom, updateBubbleCount and showLoadingView. currentTab links
 * the pager, the select-all box and the presenter's per-tab status. Views and pagerAdapter only
 * exist after assembleToolbar and onViewCreated, so most callbacks assume those ran first.
 */
package com.torbedor.iReader.batch.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.batch.adapter.ChapterListAdapter;
import com.torbedor.iReader.batch.adapter.SelectionPagerAdapter;
import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.batch.presenter.SelectionsPresenter;
import com.torbedor.iReader.batch.ui.view.BubbleView;
import com.torbedor.iReader.batch.ui.view.ThreeStateCheckBox;
import com.torbedor.iReader.cartoon.CartoonHelper;
import com.torbedor.iReader.tools.StorageUtil;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.BallProgressBar;
import com.torbedor.iReader.ui.extension.view.ZYViewPager;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.booklibrary.SlidingCenterTabStrip;

import app.statistics.BatchDownloadTracker;

import app.color.ThemeColorHelper;

import java.util.List;

/**
 * T bounds the element type of the list given to updateDataSet; the presenter is built for the
 * same element type.
 */
public class SelectionsFragment<T extends DownloadData> extends BaseFragment<SelectionsPresenter> {

    public static final String TAG = SelectionsFragment.class.getSimpleName();

    private ThreeStateCheckBox selectAllCheckBox;
    private TextView selectAllText;

    private ZYViewPager viewPager;
    private SlidingCenterTabStrip tabStrip;

    private TextView countText;
    private TextView buyText;
    private TextView freeSpaceText;
    private View bottomShadow;

    private SelectionPagerAdapter pagerAdapter;
    private BallProgressBar loadingView;
    private View loadingFailView;
    private LinearLayout contentLayout;//内容布局 便于切换
    /**
     * Index of the selected pager page; set in onPageSelected and saved under the "viewpager" key.
     * checkAll, getCheckedStatus and refreshCurrTab all use it, so a stale value acts on the wrong
     * tab.
     */
    private int currentTab;
    private BubbleView bubbleView;

    /**
     * Recomputed on every updateBottomBar call; while true, the final check there keeps the buy
     * button disabled whatever the selection is.
     */
    private boolean outOfSpace = false;

    /**
     * 是否正在滑动
     */
    private boolean scrolling = false;

    /**
     * The presenter is set here so mPresenter exists before assembleToolbar and onViewCreated read
     * its request type.
     */
    public SelectionsFragment() {
        setPresenter(new SelectionsPresenter<>(this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_selections, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("viewpager", currentTab);
        // pagerAdapter is created in onViewCreated, so this save assumes the view was built.
        pagerAdapter.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // The saved index always becomes currentTab, but the pager is only moved when
        // updateDataSet has already attached the adapter.
        if (savedInstanceState != null) {
            currentTab = savedInstanceState.getInt("viewpager", currentTab);
            if (viewPager.getAdapter() != null) {
                viewPager.setCurrentItem(currentTab);
                viewPager.getAdapter().notifyDataSetChanged();
            }
        }
    }

    @Override
    public void assembleToolbar() {

        mToolbar.setTitle(getString(R.string.selections_title));

        // The bubble exists only after this runs; updateBubbleCount checks for null, but
        // showLoadingView and the page scroll listener use it directly.
        bubbleView = new BubbleView(getActivity());

        bubbleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.jumpDownloadFragment();

                // 批量下单漫按钮点击 下载管理
                if (28 == mPresenter.getReqType()) {
                    BatchDownloadTracker.clickDownloadBubble(mPresenter.getBookId());
                }
            }
        });
        mToolbar.addCustomView(bubbleView);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        selectAllCheckBox = (ThreeStateCheckBox) findViewById(R.id.cb_selections_select_all);
        selectAllText = (TextView) findViewById(R.id.tv_select_all);

        viewPager = (ZYViewPager) findViewById(R.id.view_pager_selections);
        pagerAdapter = new SelectionPagerAdapter(mPresenter.getReqType());
        // The adapter takes its own part of the saved state from the same bundle that
        // onSaveInstanceState filled.
        pagerAdapter.onViewStateRestored(savedInstanceState);
        tabStrip = (SlidingCenterTabStrip) findViewById(R.id.tab_strip_selections);

        countText = (TextView) findViewById(R.id.tv_selections_count);
        buyText = (TextView) findViewById(R.id.tv_selections_buy_for_download);
        freeSpaceText = (TextView) findViewById(R.id.tv_selections_free_space);
        bottomShadow = findViewById(R.id.bottom_shadow_selections);
        loadingView = (BallProgressBar) findViewById(R.id.selection_loading_view);
        contentLayout = (LinearLayout) findViewById(R.id.ll_selection_content);

        // Sizes of the loading dots are given in dp and converted to pixels for the current
        // screen.
        loadingView.setMaxRadius(Util.dipToPixel(getActivity(), 7));
        loadingView.setMinRadius(Util.dipToPixel(getActivity(), 3));
        loadingView.setmDistance(Util.dipToPixel(getActivity(), 10));

        loadingFailView = findViewById(R.id.selections_loading_fail);

        buyText.setBackgroundResource(R.drawable.message_bottom_navigation_right_btn_bg);
        int normal = getResources().getColor(R.color.colorPrimaryDark);
        // The pressed color is the normal color at half alpha, and the disabled color is separate,
        // so the select-all label looks dimmed when disabled.
        int pressed = ThemeColorHelper.getAlphaColor(normal, 0.5f); // 透明度 %50
        int disable = getResources().getColor(R.color.color_common_text_disable);
        selectAllText.setTextColor(Util.createColorStateList(normal, pressed, disable));

        bindListeners();
        // Calling with zero counts shows the zero-selection message, disables the button and
        // slides the free-space line out.
        updateBottomBar(0, 0, 0);
    }

    /**
     * count and buyCount are the two selection counts and storage is the byte size the selection
     * needs. The branches go by buyCount first: count 5, buyCount 2 gives the
     * warn_download_and_buy label and a message formatted with 5 and 2; count 5, buyCount 0 gives
     * the plain download label; count 0 disables the button at alpha 0.3 and shows the shadow.
     */
    public void updateBottomBar(int count, int buyCount, final long storage) {

        long free = StorageUtil.getFastStorageFreeSpaceSize();
        String freeStr = StorageUtil.readableFileSize(free);
        String cost = StorageUtil.readableFileSize(storage);

        // Null until onViewCreated, so earlier calls change nothing, not even outOfSpace.
        if (freeSpaceText != null) {
            freeSpaceText.setVisibility(View.VISIBLE);
            bottomShadow.setVisibility(View.GONE);

            // Equality counts as out of space, so storage 0 with free space 0 also blocks the
            // download.
            if (storage >= free) {
                outOfSpace = true;

                freeSpaceText.setBackgroundColor(Color.argb(240,232,85,77));
                String str = String.format(getString(R.string.warn_out_of_space), cost, freeStr);
                freeSpaceText.setTextColor(getContext().getResources().getColor(R.color.color_dark_text_primary));

                freeSpaceText.setText(str);

            } else {
                outOfSpace = false;

                freeSpaceText.setBackgroundColor(Color.argb(240, 213, 217, 225));
                String str = String.format(getString(R.string.warn_storage_space), cost, freeStr);
                freeSpaceText.setText(str);
                freeSpaceText.setTextColor(getContext().getResources().getColor(R.color.color_common_text_secondary));
            }

            // Re-enabled first because an earlier call, or onTaskAlreadyExist, may have left it
            // disabled.
            buyText.setAlpha(1);
            buyText.setEnabled(true);

            if (buyCount > 0) {
                // When the request type is 28 the _cartoon variants of each message string are
                // used instead.
                final String warn = 28 == mPresenter.getReqType() ? getString(R.string.warn_download_selection_count_not_asset_cartoon) : getString(R.string.warn_download_selection_count_not_asset);
                String fStr = String.format(warn, count, buyCount);

                buyText.setText(getString(R.string.warn_download_and_buy));
                countText.setText(Html.fromHtml(fStr));

                animateFreeSpace(true);

            } else if (count > 0) {
                final String warn = 28 == mPresenter.getReqType() ? getString(R.string.warn_download_selection_count_cartoon) : getString(R.string.warn_download_selection_count);

                String fStr = String.format(warn, count);
                buyText.setText(getString(R.string.download));
                countText.setText(Html.fromHtml(fStr));

                animateFreeSpace(true);

            } else {
                String str = 28 == mPresenter.getReqType() ? getString(R.string.warn_download_selection_zero_cartoon) : getString(R.string.warn_download_selection_zero);

                buyText.setText(getString(R.string.download));
                buyText.setAlpha(0.3f);
                buyText.setEnabled(false);
                animateFreeSpace(false);
                bottomShadow.setVisibility(View.VISIBLE);
                countText.setText(str);
            }

            //最后再校验
            if (outOfSpace) {
                buyText.setText(getString(R.string.download));
                buyText.setAlpha(0.3f);
                buyText.setEnabled(false);
            }
        }
    }

    /**
     * The guard is the current translationY: sliding in runs only if the line is offset from 0,
     * sliding out only if it is not already at the 24 dp offset. Sliding in fades alpha 0 to 0.94
     * and moves 24 dp to 0 over 200 ms; sliding out reverses that and sets the view GONE at the
     * end, which updateBottomBar undoes with VISIBLE on its next call.
     */
    private void animateFreeSpace(boolean canBuy) {

        int translation = Util.dipToPixel(getActivity(), 24);

        AnimatorSet set = new AnimatorSet();

        if (canBuy) {
            if (freeSpaceText.getTranslationY() != 0 && !set.isRunning()) {

                ObjectAnimator alpha = ObjectAnimator.ofFloat(freeSpaceText, "alpha", 0, 0.94f);
                ObjectAnimator trans = ObjectAnimator.ofFloat(freeSpaceText, "translationY", translation, 0);
                set.play(alpha).with(trans);
                set.setDuration(200);
                set.start();
            }

        } else if (freeSpaceText.getTranslationY() != translation && !set.isRunning()) {

            ObjectAnimator x = ObjectAnimator.ofFloat(freeSpaceText, "alpha", 0.94f, 0);
            ObjectAnimator trans = ObjectAnimator.ofFloat(freeSpaceText, "translationY", 0, translation);
            set.play(x).with(trans);
            set.setDuration(200);
            set.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    freeSpaceText.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            set.start();
        }
    }

    private void bindListeners() {

        selectAllCheckBox.setOnActionClickedListener(new ThreeStateCheckBox.ActionClickedListener() {
            @Override
            public void onActionClicked(boolean isChecked) {
                // Selection changes apply only to the tab currently shown.
                mPresenter.checkAll(currentTab, isChecked);

                // 批量下单漫画全选按钮点击
                if (28 == mPresenter.getReqType()) {
                    BatchDownloadTracker.clickSelectAll(mPresenter.getBookId(), isChecked);
                }
            }
        });

        selectAllText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggled first so checkAll gets the new state; this path sends no tracker event.
                selectAllCheckBox.toggleCheck();
                mPresenter.checkAll(currentTab, selectAllCheckBox.isChecked());
            }
        });

        buyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps are ignored when repeated too fast or while the pager is mid-swipe, as set
                // by onPageScrollStateChanged.
                if (!Util.inQuickClick() && !scrolling) {
                    mPresenter.clickBuyAndDownload();

                    // 漫画购买 下载按钮逻辑
                    if (28 == mPresenter.getReqType()) {
                        // The event is chosen by matching the label to the strings updateBottomBar
                        // sets, so changing those labels changes which event fires.
                        final String buyTextStr = buyText.getText().toString();
                        if (!StringUtil.isEmptyNull(buyTextStr)) {
                            if (buyTextStr.equals(getString(R.string.warn_download_and_buy))) {
                                // 此为 点击购买 按钮 购买按钮
                                BatchDownloadTracker.clickBuy(mPresenter.getBookId());
                            } else if (buyTextStr.equals(getString(R.string.download))) {
                                // 此为 点击下载 按钮 下载按钮
                                BatchDownloadTracker.clickDownload(mPresenter.getBookId());
                            }
                        }
                    }
                }

            }
        });

        loadingFailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retries the load from the failure view.
                mPresenter.loadData();
            }
        });
    }

    public void updateDataSet(List<T> chapterList) {
        // A null or empty list leaves the pager and its listeners as they were.
        if (chapterList == null || chapterList.isEmpty()) {
            return;
        }

        pagerAdapter.setData(chapterList);

        // Keeps one page on each side of the current one attached, which limits which pages
        // notifyDataSetChanged reaches.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(pagerAdapter);
        tabStrip.setViewPager(viewPager);
        tabStrip.setDelegatePageListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                currentTab = position;
                // Syncs the select-all box with the new tab's status before that page is
                // refreshed.
                updateSelectAllButton(mPresenter.getCheckedStatus(position));
                pagerAdapter.notifyDataSetChanged(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
                // State 0 is ViewPager.SCROLL_STATE_IDLE; the bubble and the buy button stay
                // blocked during any drag or settle.
                scrolling = (state != 0);
                bubbleView.setEnabled(state == 0);
            }
        });

        tabStrip.setDelegateTabClickListener(new SlidingCenterTabStrip.TabClickListener() {
            @Override
            public void onTabClick(int position) {
                if (viewPager.getCurrentItem() != position) {
                    // Nearby tabs scroll smoothly; farther ones jump. From tab 0, a tap on tab 2
                    // gives a difference of 2 and animates, while a tap on tab 5 gives 5 and jumps
                    // at once.
                    boolean disSmooth = Math.abs(viewPager.getCurrentItem() - position) <= 2;
                    viewPager.setCurrentItem(position, disSmooth);
                }
            }
        });

        addThemeView(tabStrip);
    }

    public void refreshCurrTab() {
        pagerAdapter.notifyDataSetChanged(currentTab);
        refreshBottom();
    }

    /**
     * Only page views attached to the pager are reached, found through a ChapterListAdapter stored
     * as the view tag; detached pages are not notified.
     */
    public void notifyDataSetChanged() {
        if (viewPager != null) {
            for (int i = 0; i < viewPager.getChildCount(); i++) {
                Object tag = viewPager.getChildAt(i).getTag();
                if (tag instanceof ChapterListAdapter) {
                    ((ChapterListAdapter) tag).notifyDataSetChanged();
                }
            }
        }
        refreshBottom();
    }

    public void refreshBottom() {

        updateSelectAllButton(mPresenter.getCheckedStatus(currentTab));

        // Element 0 is passed as count and element 1 as buyCount, so the array needs at least two
        // entries.
        int[] hotFix = mPresenter.getHotFixSelectCount();

        updateBottomBar(hotFix[0], hotFix[1], mPresenter.getSelectionStorage());
    }

    public void updateSelectionStatus(List<DownloadData> mChapterList) {
        // Replaces the adapter's data without reattaching it to the pager; before onViewCreated
        // the call is ignored.
        if (pagerAdapter != null) {
            pagerAdapter.setData(mChapterList);
        }
    }

    public void updateBubbleCount(int downloadingSize) {
        // Skips updates while the fragment is stopped or before assembleToolbar created the
        // bubble.
        if (isStoped() || bubbleView == null) {
            return;
        }
        bubbleView.setBubbleCount(downloadingSize);
    }

    public void updateSelectAllButton(int checkStatus) {
        if (selectAllCheckBox != null) {
            selectAllCheckBox.setCheckStatus(checkStatus);
        }
    }

    public void showLoadingView(boolean showLoad, boolean error) {

        // error takes priority over showLoad; on error the content is hidden, the box gets status
        // 2 and the bubble stays usable.
        if (!error) {
            loadingView.setVisibility(showLoad ? View.VISIBLE : View.GONE);
            contentLayout.setVisibility(showLoad ? View.GONE : View.VISIBLE);
            loadingFailView.setVisibility(View.GONE);
            selectAllCheckBox.setEnabled(!showLoad);
            bubbleView.setEnabled(!showLoad);
        } else {
            loadingFailView.setVisibility(View.VISIBLE);
            contentLayout.setVisibility(View.GONE);
            loadingView.setVisibility(View.GONE);
            selectAllCheckBox.setCheckStatus(2);
            bubbleView.setEnabled(true);
        }
    }

    /**
     * 获取当前页码
     */
    public int getCurrentTabIndex() {
        return currentTab;
    }

    /**
     * Disabled the same way as an empty selection; the next updateBottomBar call enables it again.
     */
    public void onTaskAlreadyExist() {
        buyText.setText(getString(R.string.download));
        buyText.setAlpha(0.3f);
        buyText.setEnabled(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // With request type 28, the batch head result held by CartoonHelper is cleared when the
        // fragment is destroyed.
        if (28 == mPresenter.getReqType()) {
            CartoonHelper.setHeadResultForBatch(null);
        }
    }
}
