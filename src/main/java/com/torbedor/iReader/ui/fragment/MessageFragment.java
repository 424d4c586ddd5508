/*
 * Shows the message center as two pages, a system notice page and a community message page, in a
 * view pager with a sliding tab strip above it. The child pages are not added through a fragment
 * manager; onCreateView builds each one, injects its parent, host and view by reflection, and
 * calls its lifecycle methods directly, once per fragment instance, because the root view is
 * cached. Badge counts from MsgCenterManager decide which tab opens first and where red points
 * show. Edit mode adds a top and a bottom overlay, locks paging, and keeps checkedStatus in step
 * with the current page's check counts. Saving and restoring store the pager position plus one
 * bundle per child, keyed by the child's index.
 */
package com.torbedor.iReader.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentHostCallback;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.message.adapter.MessagePagerAdapter;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.thirdplatform.push.MsgCenterManager;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.ZYViewPager;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.slidingBar.SlidingTabStrip;
import com.torbedor.iReader.widget.MessageBottomNavigationLayout;
import com.torbedor.iReader.widget.MessageTopEditLayout;

import app.push.ImageLoadHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Children report count changes through the CountChangedCallback method changed().
 */
public class MessageFragment extends BaseFragment implements OnThemeChangedListener, MessageBaseFragment.CountChangedCallback {

    private RelativeLayout rootLayout;
    private View rootView;
    private ZYViewPager viewPager;
    private SlidingTabStrip tabStrip;
    private List<MessageBaseFragment> fragments;
    private MessagePagerAdapter pagerAdapter;
    private MessageTopEditLayout topEditLayout;
    private MessageBottomNavigationLayout bottomEditLayout;
    /**
     * Holds one of the four CHECKED_STATUS constants. The check listener from setupEditMode writes
     * it, and the bottom bar's select-all button reads it to choose between selecting all and
     * clearing the selection.
     */
    private int checkedStatus;
    public static final int CHECKED_STATUS_NOT_OPTIONAL = 0;
    public static final int CHECKED_STATUS_CHECKED_NONE = 1;
    public static final int CHECKED_STATUS_CHECKED_ALL = 2;
    public static final int CHECKED_STATUS_CHECKED_PART = 3;
    private View headerView;
    /**
     * Prefix for each child's saved bundle. The child index is appended, so the notice page uses
     * "childSavedState0" and the remind page uses "childSavedState1".
     */
    private static final String childSavedStateKey = "childSavedState";
    /**
     * Set to true when the view is first built. The first onPageSelected clears it and delays
     * hiding that tab's badge.
     */
    private boolean firstTime;

    public MessageFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The root view is cached, so later calls return the same view and skip this whole block.
        // The children are therefore built only once per instance.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.message_activity, container, false);
            rootLayout = (RelativeLayout) rootView.findViewById(R.id.message_root);
            headerView = rootView.findViewById(R.id.rl_header);
            headerView.setBackgroundDrawable(ThemeUtil.getTitleBarBackground());

            tabStrip = (SlidingTabStrip) rootView.findViewById(R.id.message_strip);
            tabStrip.setTabTextSize(16);
            // In immersive mode the tab strip is pushed down by the status bar height so it is not
            // drawn under the status bar.
            if (getIsImmersive()) {
                RelativeLayout.LayoutParams tabParams = (RelativeLayout.LayoutParams) tabStrip.getLayoutParams();
                tabParams.topMargin = Util.getStatusBarHeight();
            }

            viewPager = (ZYViewPager) rootView.findViewById(R.id.message_viewpager);
            /**
             * 添加Fragment
             */
            fragments = new ArrayList<>();
            //系统消息
            MessageSysNoticeFragment messageNoticeFragment = new MessageSysNoticeFragment();
            Bundle noticeBundle = new Bundle();
            noticeBundle.putString("moduleType", "notice");
            noticeBundle.putString("groupType", "system");
            messageNoticeFragment.setArguments(noticeBundle);
            fragments.add(messageNoticeFragment);

            MessageRemindFragment remindFragment = new MessageRemindFragment();
            Bundle remindBundle = new Bundle();
            remindBundle.putString("moduleType", "message");
            remindBundle.putString("groupType", "community");
            remindBundle.putBoolean("showCloseTipHint", true);
            remindFragment.setArguments(remindBundle);
            fragments.add(remindFragment);

            // Each child goes through attach, create, createView, viewCreated and activityCreated
            // here by direct calls, in that order. This replaces the work a fragment manager would
            // do.
            for (int i = 0;i<fragments.size();i++){
                MessageBaseFragment f = fragments.get(i);
                f.setCoverFragmentManager(getCoverFragmentManager());

                //把本Fragment设置为子Fragment要回调的目标，这里利用反射
                Util.setField(f, "mParentFragment", this);

                // This host wraps the activity and this fragment's handler. onGetHost returns
                // null.
                FragmentHostCallback hostCallback = new FragmentHostCallback<Object>(getActivity(), getHandler(), 0){
                    @Override
                    public Object onGetHost() {
                        return null;
                    }
                };
                // Each child gets back the bundle that onSaveInstanceState stored under the prefix
                // plus its index, or null on a fresh start.
                Bundle savedState = null;
                if (savedInstanceState != null){
                    savedState = savedInstanceState.getBundle(childSavedStateKey+i);
                }

                // 手动驱动子Fragment的生命周期
                Util.setField(f, "mHost", hostCallback);
                f.onAttach(getActivity());
                f.onCreate(savedState);
                View view = f.onCreateView(
                        LayoutInflater.from(getActivity()),
                        viewPager,
                        savedState
                );

                // No fragment manager assigns mView, so it is set by hand. This lets the child's
                // getView() return the inflated page.
                Util.setField(f, "mView", view);
                f.onViewCreated(view, savedState);
                f.onActivityCreated(savedState);
                f.setOnMsgCountChanged(this);
            }
            // The adapter receives pages whose views already exist, in list order. Tab index 0 is
            // the notice page and index 1 is the remind page; checkRedHat, onTabClick and the
            // saved-state keys all depend on this order.
            pagerAdapter = new MessagePagerAdapter(fragments);
            viewPager.setAdapter(pagerAdapter);

            //是否使用等宽效果
            tabStrip.enableExpand(false);
            //设置每个Tab的宽高
            LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(Util.dipToPixel2(72), Util.dipToPixel2(50));
            tabStrip.setDefaultTabLayoutParams(tabParams);
            tabStrip.setTabPaddingLeftRight(0);
            tabStrip.setRedPointLeftMargin(0);
            tabStrip.setRedPointNumLeftMargin(-Util.dipToPixel2(3));
            tabStrip.setRedPointNumTopMargin(-Util.dipToPixel2(5));
            // Only tab index 1, the remind page, shows a number inside its red point. The calls
            // below set that badge's padding, overflow text, text size and point-only mode, all
            // for index 1.
            tabStrip.showNumInRedPoint(1);    // 显示留言红点数

            tabStrip.setViewPager(viewPager);
            tabStrip.setNumPointPadding(1, 0);
            tabStrip.setMoreNumShowing(1, "99+");
            tabStrip.setShowNumTextSize(1, 9);
            tabStrip.setCanJustShowPoint(1, true);    // 留言
            setFirstTime(true);
        }
        // This runs on every onCreateView, including calls that return the cached view.
        ImageLoadHelper.enterMessageFragment();
        return rootView;
    }

    @Override
    public void onThemeChanged(boolean isChangeSkin) {
        super.onThemeChanged(isChangeSkin);
        // The header keeps a theme drawable, so it is set again whenever the theme changes.
        headerView.setBackgroundDrawable(ThemeUtil.getTitleBarBackground());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        // The page and tab listeners are installed before the initial tab is chosen.
        setupPageListeners();
        initSelectedTab(savedInstanceState);
    }

    @Override
    public void assembleToolbar() {
        mToolbar.inflateMenu(R.menu.menu_message);
        mToolbar.inflateMenu(R.menu.menu_message_clear);
        mToolbar.onThemeChanged(true);
    }

    @Override
    public boolean onToolMenuItemClick(MenuItem item) {

        // The clear item asks to clear the messages; every other item opens the mark-all-read flow.
        if (item.getItemId() == R.id.menu_message_clear_id) {
            // The clear dialog targets whichever page the pager is showing at the moment of the
            // click.
            showClearDialog(fragments.get(viewPager.getCurrentItem()));
        } else {
            showMarkAllReadDialog();
        }
        return super.onToolMenuItemClick(item);
    }

    /**
     * When the current page reports a total of zero or less, only a toast is shown. Otherwise a
     * confirmation dialog opens, and readAllMessage runs only when the footer reports event 11.
     */
    private void showMarkAllReadDialog(){
        final String content = APP.getString(R.string.mark_all_messages_as_read);
        final MessageBaseFragment fragment = fragments.get(viewPager.getCurrentItem());
        if (fragment != null) {
            final int messageTotalCount = fragment.getMessageTotalCount();
            if (messageTotalCount <= 0) {
                APP.showToast(R.string.no_unread_messages);
            } else {
                APP.showDialog(content, new IDefaultFooterListener(){
                    @Override
                    public void onEvent(int event, Object object) {
                        if (event == 11 && fragment!=null) {
                            fragment.readAllMessage();
                        }
                    }
                }, null);
            }
        } else {
            APP.showDialog(content, new IDefaultFooterListener(){
                @Override
                public void onEvent(int event, Object object) {
                    if (event == 11 && fragment!=null) {
                        fragment.readAllMessage();
                    }
                }
            }, null);
        }
    }

    /**
     * Entering edit mode locks paging, so the selection stays on one page. It then adds both
     * overlays and maps each count change to checkedStatus and the bottom bar. For example,
     * countLoad 20 with countSelect 20 gives CHECKED_ALL and shows the cancel-select-all text.
     * countSelect 5 gives CHECKED_PART, and countSelect 0 gives CHECKED_NONE. Any countLoad below
     * 1 gives NOT_OPTIONAL regardless of the selection.
     */
    private void setupEditMode(final MessageBaseFragment fragment){
        viewPager.setCanScroll(false);
        String title = fragment.getPageTitle();
        final int totalCount = fragment.getMessageTotalCount();
        addTopEditLayout(fragment, title, totalCount);
        addBottomEditLayout(fragment);
        fragment.setCheckListener(new MessageBaseFragment.CheckCountListener() {
            @Override
            public void onCheckCountChange(int countTotal, int countLoad, int countSelect) {
                // The listener can fire after exitEditMode has set bottomEditLayout to null; the
                // null check skips those calls.
                if (bottomEditLayout != null) {
                    if (countLoad < 1) {
                        checkedStatus = CHECKED_STATUS_NOT_OPTIONAL;
                        topEditLayout.setTotalCount(countTotal );
                        bottomEditLayout.setCountText(String.valueOf(0));
                        bottomEditLayout.setSelectText(APP.getString(R.string.public_select_all));
                        bottomEditLayout.getAddBKTextView().setEnabled(false);
                    } else {
                        topEditLayout.setTotalCount(countTotal );
                        // The displayed count is capped, so 1200 selected items show as "999".
                        int mustText = countSelect > 999 ? 999 : countSelect;
                        bottomEditLayout.setCountText( String.valueOf(mustText));
                        if (0 == countSelect) {
                            checkedStatus = CHECKED_STATUS_CHECKED_NONE;
                            bottomEditLayout.setSelectText(APP.getString(R.string.public_select_all));
                            bottomEditLayout.getAddBKTextView().setEnabled(false);
                        }else if(countLoad == countSelect){
                            checkedStatus = CHECKED_STATUS_CHECKED_ALL;
                            bottomEditLayout.setSelectText(APP.getString(R.string.public_cancel_select_all));
                            bottomEditLayout.getAddBKTextView().setEnabled(true);
                        } else {
                            checkedStatus = CHECKED_STATUS_CHECKED_PART;
                            bottomEditLayout.setSelectText(APP.getString(R.string.public_select_all));
                            bottomEditLayout.getAddBKTextView().setEnabled(true);
                        }

                    }
                }
            }
        });

        fragment.setEditStatus(true);

    }

    /**
     * Undoes setupEditMode. The check listener is detached before the overlays are removed, and
     * paging is unlocked last.
     */
    private void exitEditMode(MessageBaseFragment fragment){
        fragment.setEditStatus(false);
        fragment.setCheckListener(null);
        removeTopEditLayout();
        removeBottomEditLayout();
        viewPager.setCanScroll(true);
    }

    /**
     * Clicks from the top bar carry an int tag. Tag 1 leaves edit mode, and a missing tag becomes
     * -1 and is ignored. The bar aligns to the parent's top, below the status bar in immersive
     * mode.
     */
    public void addTopEditLayout(final MessageBaseFragment fragment,String title, int totalNum) {
        topEditLayout = new MessageTopEditLayout(getActivity());
        topEditLayout.addSubTitleTextView(title, totalNum);
        topEditLayout.setBottomClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int tag = v.getTag() == null ? -1 : (int) v.getTag();
                if (tag == 1) {
                    exitEditMode(fragment);
                }
            }
        });
        topEditLayout.setBackgroundDrawable(ThemeUtil.getTitleBarBackground());
        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rl.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        rl.topMargin = getIsImmersive() ? Util.getStatusBarHeight() : 0;
        rootLayout.addView(topEditLayout, rl);
    }

    /**
     * Does nothing when the top bar is already gone, so repeated calls are harmless.
     */
    public void removeTopEditLayout() {
        if (topEditLayout != null) {
            BookSHUtil.removeView(topEditLayout);
            topEditLayout = null;
        }
    }

    /**
     * The bar height and the pager's new bottom margin both come from
     * bottom_navigation_bar_height, so the list ends just above the bar. Tag 2 deletes the checked
     * messages. Tag 1 selects all from CHECKED_NONE or CHECKED_PART, clears the selection from
     * CHECKED_ALL, and does nothing in NOT_OPTIONAL.
     */
    public void addBottomEditLayout(final MessageBaseFragment fragment) {

        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.bottom_navigation_bar_height));
        rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        bottomEditLayout = new MessageBottomNavigationLayout(getActivity());
        bottomEditLayout.setBottomClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int tag = (int) v.getTag();
                if (tag == 2) {//删除
                   fragment.deleteCheckedMsg();
                } else if (tag == 1) {//全选
                    if (checkedStatus == CHECKED_STATUS_NOT_OPTIONAL) {//不可选

                    } else {

                        if (checkedStatus == CHECKED_STATUS_CHECKED_NONE) {//全选
                           fragment.checkedAll();
                        } else if (checkedStatus == CHECKED_STATUS_CHECKED_ALL) {
                           fragment.cancelCheckedAll();
                        }else if (checkedStatus == CHECKED_STATUS_CHECKED_PART){
                           fragment.checkedAll();
                        }
                    }
                }
            }
        });
        rootLayout.addView(bottomEditLayout, rl);
        RelativeLayout.LayoutParams fl = (RelativeLayout.LayoutParams) viewPager.getLayoutParams();
        fl.bottomMargin = getResources().getDimensionPixelSize(R.dimen.bottom_navigation_bar_height);
        viewPager.setLayoutParams(fl);
    }

    /**
     * Besides removing the bar, this resets the pager's bottom margin to 0 so the list again
     * reaches the bottom edge.
     */
    public void removeBottomEditLayout() {
        if (bottomEditLayout != null) {
            BookSHUtil.removeView(bottomEditLayout);
            bottomEditLayout = null;
            RelativeLayout.LayoutParams fl = (RelativeLayout.LayoutParams) viewPager.getLayoutParams();
            fl.bottomMargin = 0;
            viewPager.setLayoutParams(fl);
        }
    }


    public void bindTitleClearButtonStatus(boolean hasMsg) {}

    /**
     * The page is captured when the dialog opens, and onClearClick runs on it only for footer
     * event 11.
     */
    private void showClearDialog(final MessageBaseFragment fragment){
        String title = APP.getString(R.string.clear_message);
        String content = APP.getString(R.string.message_clear_tip);
        APP.showDialog(title, content, new IDefaultFooterListener() {
            @Override
            public void onEvent(int event, Object data) {
                if (event == 11) {
                    fragment.onClearClick();
                }
            }
        }, null);
    }
    private boolean isFirstTime(){
        return firstTime;
    }

    private void setFirstTime(Boolean isFirstTime){
        firstTime = isFirstTime;
    }

    /**
     * On selection, the pager's scroll index is updated and a "newsTab" event is logged with tg
     * set to the position plus one, so page 0 logs "1". The tab's badge is then hidden: after 800
     * ms on the first selection, at once afterward. Finally, the page auto-refreshes and updates
     * its read-all state. A tab click logs a separate event whose name depends only on whether the
     * position is 0.
     */
    private void setupPageListeners(){
        tabStrip.setDelegatePageListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(final int position) {
                viewPager.setScrollIndex(position);
                ArrayMap<String, String> paramMap = new ArrayMap<String, String>();
                paramMap.put("tg", "" + (position + 1));
                BEvent.event("newsTab", paramMap);
                if (isFirstTime()) {
                    setFirstTime(false);
                    // 首次选中时延迟800ms再隐藏红点
                    tabStrip.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tabStrip.hideTabRightDrawableWithAnim(position);
                        }
                    }, 800);
                }else {
                    tabStrip.hideTabRightDrawableWithAnim(position);
                }
                fragments.get(position).onAutoRefresh();
                fragments.get(position).refreshReadAllMessageUI();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
        });
        tabStrip.setDelegateTabClickListener(new SlidingTabStrip.OnTabClickListener() {
            @Override
            public void onTabClick(int position) {
                EventMapData eventMapData = new EventMapData();
                eventMapData.page_type = "message";
                eventMapData.page_name = "消息中心";
                eventMapData.cli_res_type = "tab";
                if (position == 0) {
                    eventMapData.cli_res_name = "通知";
                } else {
                    eventMapData.cli_res_name = "消息";
                }
                Util.clickEvent(eventMapData);
            }
        });

    }

    /**
     * This runs only on a fresh start; after a restore, onViewStateRestored sets the position. The
     * pager already starts at page 0, so onPageSelected does not run for it. When checkRedHat
     * picks 0, the refresh and the delayed badge hiding happen here instead. Any other pick
     * switches the page without animation.
     */
    private void initSelectedTab(Bundle savedInstanceState) {
        int currentItem = checkRedHat();
        if (savedInstanceState == null) {
            if (currentItem == 0) {
                fragments.get(0).onAutoRefresh();
                tabStrip.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tabStrip.hideTabRightDrawableWithAnim(0);
                    }
                }, 800);
            } else {
                viewPager.setCurrentItem(currentItem, false);
                viewPager.setScrollIndex(currentItem);
            }


        }
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    protected void onFragmentResult(int requestCode, int resultCode, Intent data) {

        // Results go only to the page currently shown.
        fragments.get(viewPager.getCurrentItem()).onFragmentResult(requestCode, resultCode, data);
    }

    /**
     * Sets both tab badges from the stored counts and returns the tab to open, which defaults to
     * 1. With notice 3 and the other counts 0, tab 0 shows a point and 0 is returned. With
     * community 5, tab 1 shows 5 and 1 is returned. With only message counts, tab 1 shows a point.
     * With all counts 0, no badges show and 1 is returned.
     */
    public int checkRedHat() {
        MsgCenterManager mcManager = MsgCenterManager.getInstance();

        int currentItem = 1;
        int noticeNum = mcManager.getMsgNum("notice");
        int messageNum = mcManager.getMsgNum("message");
        int communityNum = mcManager.getMsgNum("community");
        if (noticeNum > 0) {
            tabStrip.showTabRightDrawable(0, true);
        } else {
            tabStrip.showTabRightDrawable(0, false);
        }
        if (communityNum > 0) {
            currentItem = 1;
            tabStrip.showTabRightDrawable(1, communityNum, true);    //将实时红点数量更新到tabStrip
            // The community count is set to 0 once shown, so a later check does not show the same
            // number again.
            mcManager.saveMsgNum(0, "community");
        } else if (messageNum > 0) {
            currentItem = 1;
            tabStrip.showTabRightDrawable(1, true, true);
        } else {
            tabStrip.showTabRightDrawable(1, false);
            if (noticeNum > 0) {
                currentItem = 0;
            }
        }
        tabStrip.invalidate();
        return currentItem;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Only message code 910031 is handled here, by resetting the stored count through
        // saveMsgNum(0). Every other code goes to the superclass, whose result is returned.
        boolean isProcess = true;
        switch (msg.what) {
            case 910031:
                // Ensure current num is 0
                MsgCenterManager.getInstance().saveMsgNum(0);
                break;
            default:
                isProcess = false;
                break;
        }
        if(!isProcess){
            isProcess = super.handleMessage(msg);
        }
        return isProcess;
    }

    @Override
    public void changed(boolean isAddEnable) {
        // Each count change reported by a child is passed to bindTitleClearButtonStatus with the
        // child's flag.
        bindTitleClearButtonStatus(isAddEnable);
    }

    @Override
    public boolean onBackPress() {
        // Back first leaves edit mode on the current page and consumes the press. Otherwise the
        // superclass decides, and a null page also consumes the press.
        final MessageBaseFragment fragment = fragments.get(viewPager.getCurrentItem());
        if (fragment!=null){
            if (fragment.isEdit()){
                exitEditMode(fragment);
                return true;
            }
            return super.onBackPress();
        }
        return true;
    }
    @Override
    public void onViewStateRestored(Bundle savedInstanceState){
        super.onViewStateRestored(savedInstanceState);
        // The restore runs only when state exists. The children read their bundles under
        // the same index keys used when saving.
        if (savedInstanceState != null){
            //恢复Viewpager的最后位置
            int position = savedInstanceState.getInt("viewpager", 0);
            if (viewPager.getAdapter() != null ){
                viewPager.setCurrentItem(position);
                viewPager.getAdapter().notifyDataSetChanged();
                //恢复Viewpager的fragment的保存数据
                for (int i = 0;i<fragments.size();i++){
                    Bundle childFragmentState = savedInstanceState.getBundle(childSavedStateKey+i);
                    MessageBaseFragment f = fragments.get(i);
                    f.onViewStateRestored(childFragmentState);
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The pager position is saved under "viewpager", and each child saves into its own new
        // bundle stored under the prefix plus its index. If no view was ever built, only the
        // superclass state is saved.
        super.onSaveInstanceState(outState);
        if (viewPager != null ){
            //保存viewpager 和它fragment list的最后的活动状态
            outState.putInt("viewpager", viewPager.getCurrentItem());
            for (int i = 0;i<fragments.size();i++){
                Bundle childFragmentState = new Bundle();
                MessageBaseFragment f = fragments.get(i);
                f.onSaveInstanceState(childFragmentState);
                outState.putBundle(childSavedStateKey+i, childFragmentState);
            }
        }

    }
}
