/*
 * Hosts the bottom-tab screen: it builds one MainTabItemView per configured tab and keeps one
 * child BaseFragment per tab in itemInfos, showing only the one at MainTabConfig.sPosition and
 * hiding the others with GONE. Child fragments are not added through a FragmentManager; each is
 * created and driven by hand through onAttach, onCreate, onCreateView, onViewCreated and
 * onActivityCreated. Their start, resume, pause and stop calls follow this fragment's own
 * lifecycle and its tab switches. The opening tab is chosen from saved state, stored flags,
 * network state and AppRunState, and the other tabs are built one second after onCreateView. The
 * static MainTabConfig.sPosition is the shared selected index read by getCurrentItem, getHandler
 * and the event code, and the class also manages red points and a timed community-message bubble
 * above the mine tab.
 */
package com.torbedor.iReader.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentHostCallback;
import android.support.v4.util.ArrayMap;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.Platform.Collection.behavior.ExposeBlock;
import com.torbedor.iReader.View.box.NightAnimateMainTabFrameLayout;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.AppRunState;
import com.torbedor.iReader.bookshelf.manager.MainTabConfig;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.guide.GuidePopupManager;
import com.torbedor.iReader.guide.GuideStateHelper;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.sign.SignController;
import com.torbedor.iReader.thirdplatform.push.MsgCenterManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.fragment.base.WrapNoSaveStateFrameLayout;
import com.torbedor.iReader.ui.presenter.MainTabPresenter;
import com.torbedor.iReader.ui.view.widget.MainTabItemView;
import com.torbedor.net.HttpConstants;

import mine.MineActManager;
import app.popup.PopupQueue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * 主Tab容器Fragment
 * 持有书架/书城/发现/我的各Tab的Fragment
 */
public class MainTabFragment extends BaseFragment<MainTabPresenter> {

    /**
     * Key under which showFragment stores each newly selected tab index in SPHelperTemp.
     */
    public static final String  SP_KEY_TAB           = "SP_MAIN_TAB";
    /**
     * Bundle key for the selected tab index, written by onSaveInstanceState and read back by
     * resolveInitialPosition.
     */
    public static final String  TAB_FOUCE            = "tabFocus";
    /**
     * SPHelperTemp flag set once the discovery tab has been visited; while it is false,
     * updateDiscoveryTabPointView keeps the discovery red point on.
     */
    public static final String  SP_KEY_DISCOVERY_RED_POINT = "discovery_guide_red_point";

    /**
     * One slot per bottom tab, indexed like MainTabConfig.sPosition; a slot stays null until that
     * tab's fragment is built, and replaceFragment may clear it again.
     */
    private ItemInfo[]          itemInfos            = new ItemInfo[MainTabConfig.NAVI_INDEX_NUM];
    private NightAnimateMainTabFrameLayout    tabContainer;
    /**
     * Tracks whether resume has been forwarded to the current child, so onResume and onPause each
     * forward at most once per pair.
     */
    private boolean             isResumed;
    /**
     * Created on first need by showGuideIfNeeded and kept for later calls.
     */
    private GuidePopupManager   guideTip;

    /**
     * Bubble shown above the mine tab, built once and then reused; it is added to the window's
     * root view, not to tabContainer.
     */
    private LinearLayout communityTipView;
    /**
     * True from the moment a bubble show is scheduled until hideCommunityTip runs; while set,
     * showCommunityTip returns at once.
     */
    private boolean communityTipShowing;
    /**
     * Set when checkCommunityTip runs without window focus, so onWindowFocusChange retries once
     * focus returns.
     */
    private boolean pendingCommunityTip;
    private boolean hasWindowFocus;

    /**
     * Per-tab record: the child fragment, and the Bundle its state was saved into when the tab was
     * last hidden.
     */
    static class ItemInfo {

        BaseFragment fragment;
        Bundle       savedState;
    }


    /**
     * The presenter is attached at construction, before any lifecycle call, so mPresenter is ready
     * by the time showFragment uses it.
     */
    public MainTabFragment() {
        MainTabPresenter mainTabPresenter = new MainTabPresenter(this);
        setPresenter(mainTabPresenter);
    }

    /**
     * For 910041 it switches to tab 1 and re-sends the same code with the same arg1 through
     * getHandler(), which by then returns the tab 1 fragment's handler, so that child handles the
     * message; this one is marked handled. Every other code, including 910031, also goes to the
     * base handler.
     */
    @Override
    public boolean handleMessage(Message msg) {
        boolean res = false;
        switch (msg.what) {
            case 910041: {
                setPosition(1);
                Message msg1 = getHandler().obtainMessage();
                msg1.what = 910041;
                msg1.arg1 = msg.arg1;
                getHandler().sendMessage(msg1);
                res = true;
            }
            break;
            // New message counts: the mine tab's red point follows them; the message goes on.
            case 910031:
                updateMineTabPointView();
                break;
        }
        if (!res) {
            res = super.handleMessage(msg);
        }
        return res;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOG.time("MainTabFragment onCreateView");
        if (container instanceof NightAnimateMainTabFrameLayout) {
            tabContainer = (NightAnimateMainTabFrameLayout) container;
        }

        initTabs(tabContainer);

        // Must run after initTabs, because setPosition selects a tab view by its index in the
        // container.
        int position = resolveInitialPosition(savedInstanceState);

        LOG.time("MainTabFragment setPosition start");
        setPosition(position);

        // The other tabs are built later so the first frame only pays for the opening tab;
        // initFragmentsDelayed skips slots that already hold a fragment.
        initFragmentsDelayed(savedInstanceState);

        addThemeView(tabContainer); // fragment级别切换主题时调用
        return tabContainer;
    }

    /**
     * Chooses the opening tab in stages, each able to override the one before: saved state or the
     * enterBookStore flag, then network and AppRunState, then a once-a-day rule for accounts. For
     * example, saved tab 2 with a valid network and AppRunState 5 gives 1; with no network the
     * result is always 0, since the daily rule also needs a network.
     */
    private int resolveInitialPosition(Bundle savedInstanceState) {
        int position = -1;
        if (savedInstanceState == null) {
            // Fresh start: the static index is reset so the first setPosition counts as a change
            // in showFragment, even if a value is left from an earlier instance in the same
            // process.
            MainTabConfig.sPosition = -1;
            if (SPHelper.getInstance().getBoolean(
                    "enterBookStore", false)) {
                position = 1;
            } else {
                position = 0;
            }
        } else {
            position = savedInstanceState.getInt(TAB_FOUCE, -1);
        }

        // No network ends on tab 0 here, overriding both the saved tab and the enterBookStore
        // flag.
        if(Device.getNetType() == HttpConstants.NET_TYPE_INVALID){
            position = 0;
        }
        else{
            // AppRunState holds the values written by onTabSelectedEvent and by the daily rule
            // below, so this reads back the kind of tab last chosen.
            int recoverState = AppRunState.getCurrentState();
            switch (recoverState) {
                // State 1 opens tab 0, but switches to tab 1 when the shelf holds exactly one
                // book.
                case 1:
                    position = 0;

                    if (DBAdapter.getInstance().queryALLBook().size() == 1) {
                        position = 1;
                    }
                    break;
                // States 3 and 4 map to tabs 2 and 3, then fall back to tab 1 once the stored time
                // is older than APP_LAUNCH_INTERVAL hours (default 1). With 1 hour the interval is
                // 3,600,000 ms; a record made 2 hours ago gives 7,200,000, which is not below it,
                // so tab 1 is chosen. A stored time of 0 keeps tab 2 or 3.
                case 3:
                case 4:
                    position = recoverState == 3 ? 2 : 3;
                    long recordTime = SPHelperTemp.getInstance().getLong("sp_home_key", 0);

                    int user_defined_interval = SPHelperTemp.getInstance().getInt("APP_LAUNCH_INTERVAL", 1);
                    int interval = user_defined_interval * 60 * 60 * 1000;

                    // A configured interval of 0 selects tab 1 whatever the stored time.
                    if (interval == 0) {
                        // <DEBUG MODE >
                        position = 1;
                    } else if (recordTime == 0) {
                        // read from cold
                    } else if (System.currentTimeMillis() - recordTime < interval) {
                        // in time interval, don't jump
                    } else {
                        // jump to home if expired
                        position = 1;
                    }
                    // The record is cleared after use so it counts once; the next start that
                    // reaches here reads 0 and keeps the mapped tab.
                    SPHelperTemp.getInstance().setLong("sp_home_key", 0);

                    break;
                case 5:
                    position = 1;
                    break;
                default:
                    break;
            }
        }

        // Only the day of the month is stored and compared, so the rule fires whenever that number
        // differs from the last stored one: stored 14 with today 15 gives tab 1 and stores 15.
        int lastDayOfMonth = SPHelper.getInstance().getInt("key_to_store_day_of_month", -1);
        int nowDayOfMonth = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        // 登录情况下，当天第一次 && 并且有网络
        if (Account.getInstance().hasAccountFirstLoad() && lastDayOfMonth != nowDayOfMonth && Device.getNetType() != HttpConstants.NET_TYPE_INVALID) {
            position = 1;
            SPHelper.getInstance().setInt("key_to_store_day_of_month", nowDayOfMonth);
            // Stores state 5 so AppRunState agrees with the store tab chosen here.
            AppRunState.setCurrentState(5);
        }

        LOG.W("initPosition", "position = " + position);
        return position;
    }

    /**
     * After one second, builds every tab fragment not yet present, using the same hand-driven
     * sequence as getOrCreateFragment. No onStart or onResume is called here; showFragment gives
     * those when a tab is selected. Each child receives this fragment's whole saved Bundle, not
     * the per-tab Bundle kept in ItemInfo. getHandler() already returns the opening tab's handler
     * at this point, so the runnable is posted there.
     */
    private void initFragmentsDelayed(final Bundle savedInstanceState) {
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < itemInfos.length; i++) {
                    // Slots filled by setPosition before the delay ran are left as they are.
                    if (itemInfos[i] == null || itemInfos[i].fragment == null) {
                        ItemInfo item = new ItemInfo();

                        BaseFragment fragment = MainTabConfig.makeFragment(i);
                        fragment.setCoverFragmentManager(getCoverFragmentManager());
                        // The parent, host and view fields are set by name because no
                        // FragmentManager attaches these fragments; the host's onGetHost returns
                        // null.
                        Util.setField(fragment, "mParentFragment", MainTabFragment.this);

                        FragmentHostCallback mFragmentHostCallback = new FragmentHostCallback(
                                getContext(), new Handler(), 0) {

                            @Override
                            public Object onGetHost() {
                                return null;
                            }
                        };
                        Util.setField(fragment, "mHost", mFragmentHostCallback);

                        // These calls keep the order a FragmentManager would use: attach, create,
                        // create view, view created, activity created.
                        fragment.onAttach(getActivity());
                        fragment.onCreate(savedInstanceState);
                        View view = fragment.onCreateView(fragment.getLayoutInflater(),
                                tabContainer, savedInstanceState);
                        // A view with no parent is wrapped in WrapNoSaveStateFrameLayout before it
                        // becomes the fragment's view; a view that already has a parent is used as
                        // it is.
                        if (view.getParent() == null) {
                            view = WrapNoSaveStateFrameLayout.wrap(view);
                        }
                        Util.setField(fragment, "mView", view);
                        fragment.onViewCreated(view, savedInstanceState);
                        fragment.onActivityCreated(savedInstanceState);
                        fragment.setParentCallbak(MainTabFragment.this);
                        item.fragment = fragment;
                        // The slot is filled only after the whole sequence, so if a step throws,
                        // the slot still reads as empty.
                        itemInfos[i] = item;
                    }
                }
            }
        }, 1000);
    }

    /**
     * Adds one MainTabItemView per configured tab, tags it with its index so tabClickListener can
     * read the position back, and leaves it unselected. The desc array holds four accessibility
     * labels in tab order, so the tab list must have at most four entries.
     */
    private void initTabs(NightAnimateMainTabFrameLayout container) {
        List<MainTabConfig.BookStoreBottomTab> tabConfigList = MainTabConfig.getBookStoreTabs();
        final int count = tabConfigList.size();
        String[] desc = new String[]{"bookshelf_button", "bookstore_button", "discovery_button", "mine_button"};
        for (int i = 0; i < count; i++) {
            MainTabConfig.BookStoreBottomTab config = tabConfigList.get(i);
            MainTabItemView itemView = new MainTabItemView(getActivity(), config.type);
            itemView.setTopIconResId(config.tabIconNormal, config.tabIconSelected);
            itemView.setBottomText(getResources().getString(config.tabName));

            Util.setContentDesc(itemView, desc[i]);
            itemView.setTag(i);

            itemView.setOnClickListener(tabClickListener);
            container.addTabView(itemView);
            setTabSelected(i, false);
            addThemeView(itemView); // 底部TabItem级别切换主题时调用
        }}

    /**
     * Clicks closer together than the inQuickClick window of 100 are dropped. A click on another
     * tab switches to it and logs the switch; a click on the already selected tab sends 910030 to
     * that tab's own handler through getHandler().
     */
    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!Util.inQuickClick(100)) {
                int position = (int) v.getTag();
                if (position != MainTabConfig.sPosition) {
                    setPosition(position);
                    onTabSelectedEvent(position);
                    // updateShouldShowIndex runs for every tab except 0; switching to tab 0 forces
                    // a sign data request when a new sign can be claimed.
                    if (position != 0) {
                        SignController.getInstance().updateShouldShowIndex();
                    }
                    if (position == 0 && SignController.getInstance().canGetNewSign()) { // 可领取新签到时强制请求签到数据
                        SignController.getInstance().requestSignDataForce();
                    }
                } else {
                    getHandler().sendEmptyMessage(910030);
                }
            }
        }
    };


    /**
     * Maps the chosen tab to an AppRunState value (0 to 1, 1 to 5, 2 to 3, 3 to 4), the same
     * values resolveInitialPosition reads on the next start, then sends a per-tab event and one
     * common tab-bar click event carrying the index as cli_res_id.
     */
    private void onTabSelectedEvent(int position) {
        switch (position) {
            case 0:
                AppRunState.setCurrentState(1);
                //埋点
                BEvent.event("cl_read");
                break;
            case 1:
                AppRunState.setCurrentState(5);
                //埋点
                BEvent.event("cl_selection");
                break;
            case 2:
                AppRunState.setCurrentState(3);
                //埋点
                BEvent.event("cl_discovery");
                break;
            case 3:
                AppRunState.setCurrentState(4);
                ArrayMap<String, String> param = new ArrayMap<>();
                param.put("page_type", "mine");
                param.put("page_name", "我的首页");
                param.put("cli_res_type", "show");
                BEvent.showEvent(param, true, null);
                break;
        }

        //底导航
        Map<String, String> map = new ArrayMap<>();
        map.put("page_type", "tab_bar");
        map.put("cli_res_type", "fn_tab");
        map.put("cli_res_id", String.valueOf(position));
        map.put("act_type", "switch");
        BEvent.clickEvent(map,true,null);
    }

    /**
     * Returns the current tab fragment's handler whenever a tab item exists, so messages sent
     * through this fragment, from handleMessage and tab clicks among others, reach the visible
     * child; before any tab is built it falls back to the base handler.
     */
    @Override
    public Handler getHandler() {
        ItemInfo item = getCurrentItem();
        return item != null?item.fragment.getHandler() :super.getHandler();
    }

    /**
     * Reads the slot at the shared index; returns null for -1 and for a slot not yet built.
     */
    private ItemInfo getCurrentItem() {
        if (MainTabConfig.sPosition >= 0 && MainTabConfig.sPosition <= itemInfos.length) {
            return itemInfos[MainTabConfig.sPosition];
        }
        return null;
    }

    /**
     * The host activity must be ActivityBookShelf, or the cast fails; it sets the status bar color
     * for the new tab.
     */
    public void setPosition(int position) {
        showFragment(position, null);
        ActivityBookShelf activity = (ActivityBookShelf) getActivity();
        activity.setStatusBarColor(position);
    }

    /**
     * Does nothing when the position is already selected. Otherwise it hides and saves the old
     * tab, gets or builds the new one, puts its view on screen and moves the selected mark. The
     * new index is stored only after that, because hideCurrentFragment and setTabSelected for the
     * old tab both read the old value from sPosition.
     */
    private void showFragment(int position, Bundle savedInstanceState) {
        if (position != MainTabConfig.sPosition) {

            hideCurrentFragment();
            BaseFragment fragment = getOrCreateFragment(position, savedInstanceState);

            View view = fragment.getView();
            // A view already in the container is only made visible again; a new view is inserted
            // at index 0, before the container's other children.
            if (view.getParent() != null) {
                view.setVisibility(View.VISIBLE);
            } else {
                ViewGroup.LayoutParams params = view.getLayoutParams();
                if (params == null) {
                    params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);
                    view.setLayoutParams(params);
                }
                tabContainer.addView(view, 0);
            }
            LOG.time("Maintab addView");
            setTabSelected(MainTabConfig.sPosition, false);
            setTabSelected(position, true);

            MainTabConfig.sPosition = position;
            SPHelperTemp.getInstance().setInt(SP_KEY_TAB, position);
            // Tab 1 asks the presenter to load search keys each time it is selected.
            if (position == 1) {
                mPresenter.loadSearchKeys();
            }
            // The new child gets start and resume only while this fragment is showing; otherwise
            // this fragment's own onStart and onResume forward them later.
            if (isShowing()) {
                LOG.time("fragment.onStart");
                fragment.onStart();
                LOG.time("fragment.onStart2");
                fragment.onResume();
                LOG.time("fragment.onResume");
            }

        }
    }


    /**
     * When this fragment is showing, pauses and stops the current child. It then saves the child's
     * state into the tab's reused Bundle, cleared first so old keys do not linger, and sets its
     * view GONE so it stays in the container for a quick return.
     */
    private void hideCurrentFragment() {
        if (MainTabConfig.sPosition != -1) {
            ItemInfo item = itemInfos[MainTabConfig.sPosition];

            if (item != null) {
                BaseFragment fragment = item.fragment;
                if (isShowing()) {
                    fragment.onPause();
                    fragment.onStop();
                }

                Bundle bundle = item.savedState;
                if (bundle == null) {
                    bundle = new Bundle();
                } else {
                    bundle.clear();
                }
                fragment.onSaveInstanceState(bundle);
                item.savedState = bundle;

                if (fragment.getView() != null) {
                    fragment.getView().setVisibility(View.GONE);
                }
            }

        }
    }

    /**
     * Returns the stored fragment for the slot, or builds it by hand: create it through
     * MainTabConfig.makeFragment, set its parent, host and view fields by name, then run onAttach
     * through onActivityCreated with the given Bundle. It never calls onStart or onResume;
     * showFragment does that.
     */
    private BaseFragment getOrCreateFragment(int position, Bundle savedInstanceState) {
        BaseFragment fragment = null;
        if (position != -1 && itemInfos[position] != null) {
            fragment = itemInfos[position].fragment;
        } else {
            ItemInfo item = new ItemInfo();
            fragment = MainTabConfig.makeFragment(position);
            fragment.setCoverFragmentManager(getCoverFragmentManager());
            Util.setField(fragment, "mParentFragment", this);

            // Unlike initFragmentsDelayed, the host callback here is built from getActivity()
            // rather than getContext().
            FragmentHostCallback mFragmentHostCallback = new FragmentHostCallback(
                    getActivity(), new Handler(), 0) {

                @Override
                public Object onGetHost() {
                    return null;
                }
            };
            Util.setField(fragment, "mHost", mFragmentHostCallback);

            fragment.onAttach(getActivity());
            fragment.onCreate(savedInstanceState);
            LOG.time("Maintab onCreateView");
            View view = fragment.onCreateView(fragment.getLayoutInflater(), tabContainer,
                    savedInstanceState);
            if (view.getParent() == null) {
                view = WrapNoSaveStateFrameLayout.wrap(view);
            }
            Util.setField(fragment, "mView", view);
            fragment.onViewCreated(view, savedInstanceState);
            fragment.onActivityCreated(savedInstanceState);
            fragment.setParentCallbak(this);
            item.fragment = fragment;
            itemInfos[position] = item;
        }
        return fragment;
    }


    /**
     * Negative positions, such as the -1 that showFragment passes for the old tab on the first
     * switch, are ignored.
     */
    private void setTabSelected(int position, boolean selected) {
        if (position >= 0) {
            MainTabItemView itemView = (MainTabItemView) tabContainer.getTabView(position);
            itemView.setSelected(selected);
        }
    }

    /**
     * Resume reaches the current child only when it is not already resumed, so the child never
     * gets two onResume calls in a row from here.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!isResumed) {
            BaseFragment fragment = null;
            ItemInfo infoList = getCurrentItem();
            if (infoList != null) {
                fragment = infoList.fragment;
                if (fragment != null) {
                    fragment.onResume();
                }
            }
        }
        isResumed = true;
	}

    /**
     * Besides pausing the current child, it hides the community bubble so it does not stay over
     * another page.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (isResumed) {
            BaseFragment fragment = null;
            ItemInfo infoList = getCurrentItem();
            if (infoList != null) {
                fragment = infoList.fragment;
                if (fragment != null) {
                    fragment.onPause();
                }
            }
        }
        isResumed = false;
        if (isCommunityTipShown()) {
            hideCommunityTip();
        }
    }

    /**
     * Unlike resume and pause, start and stop are forwarded to the current child without a guard
     * flag.
     */
    @Override
    public void onStart() {
        super.onStart();
        BaseFragment fragment = null;
        ItemInfo infoList = getCurrentItem();
        if (infoList != null) {
            fragment = infoList.fragment;
            if (fragment != null) {
                fragment.onStart();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        BaseFragment fragment = null;
        ItemInfo infoList = getCurrentItem();
        if (infoList != null) {
            fragment = infoList.fragment;
            if (fragment != null) {
                fragment.onStop();
            }
        }
    }

    /**
     * Destroys every built child, including those built in the background that were never shown.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        for (int i = 0; i < itemInfos.length; i++) {
            if (itemInfos[i] != null && itemInfos[i].fragment != null) {
                itemInfos[i].fragment.onDestroy();
            }
        }
    }

    /**
     * Saves the selected tab, plus each tab's last non-empty saved Bundle under its index as a
     * string key; tab 2's state goes under "2". The visible tab's Bundle is whatever was saved
     * when it was last hidden, since state is only collected in hideCurrentFragment.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(TAB_FOUCE, MainTabConfig.sPosition);

        for (int i = 0; i < itemInfos.length; i++) {
            if (itemInfos[i] != null && itemInfos[i].savedState != null
                    && !itemInfos[i].savedState.isEmpty()) {
                outState.putBundle(String.valueOf(i), itemInfos[i].savedState);
            }
        }

    }

    /**
     * The visible child gets first chance at back; the base class handles it only when the child
     * returns false.
     */
    @Override
    public boolean onBackPress() {
        ItemInfo item = getCurrentItem();
        if (item != null && item.fragment != null
                && item.fragment.onBackPress()) {
            return true;
        }
        return super.onBackPress();
    }

    /**
     * Every built child hears about multi-window changes, hidden ones too.
     */
    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        for (int i = 0; i < itemInfos.length; i++) {
            if (itemInfos[i] != null && itemInfos[i].fragment != null) {
                itemInfos[i].fragment.onMultiWindowModeChanged(isInMultiWindowMode);
            }
        }
        super.onMultiWindowModeChanged(isInMultiWindowMode);
    }

    /**
     * Called with window focus changes; regaining focus retries a community tip that
     * checkCommunityTip deferred.
     */
    public void onWindowFocusChange(boolean hasFocus) {
        hasWindowFocus = hasFocus;
        if (hasWindowFocus && pendingCommunityTip) {
            checkCommunityTip();
        }
    }

    /**
     * Results go to every built child, not only the visible one, so each child has to ignore
     * request codes it did not start.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (int i = 0; i < itemInfos.length; i++) {
            if (itemInfos[i] != null && itemInfos[i].fragment != null) {
                itemInfos[i].fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * onFragmentResult is protected on BaseFragment, which sits in another package, so it cannot
     * be called directly on another instance; reflection calls it on the current child. Errors
     * from the call are printed and the base handling still runs.
     */
    @Override
    protected void onFragmentResult(int requestCode, int resultCode, Intent data) {
        Method method = Util.getMethod(BaseFragment.class,
                "onFragmentResult", int.class, int.class, Intent.class);
        try {
            method.invoke(getCurrentItem().fragment, requestCode, resultCode, data);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        super.onFragmentResult(requestCode, resultCode, data);
    }

    @Override
    public boolean canRecyle() {
        return false;
    }

    /**
     * Returns the tab view at index 3 only when the container holds all NAVI_INDEX_NUM tabs;
     * otherwise null, which every caller checks before setting a red point or placing the bubble.
     */
    private MainTabItemView getMineTabView() {
        MainTabItemView mineItem;
        if (tabContainer.getTabCount() != MainTabConfig.NAVI_INDEX_NUM) {
            return null;
        }
        mineItem = (MainTabItemView) tabContainer.getTabView(3);
        return mineItem;
    }

    /**
     * Same rule as getMineTabView, for the tab view at index 2.
     */
    private MainTabItemView getDiscoveryTabView() {
        MainTabItemView discItem;
        if (tabContainer.getTabCount() != MainTabConfig.NAVI_INDEX_NUM) {
            return null;
        }
        discItem = (MainTabItemView) tabContainer.getTabView(2);
        return discItem;
    }

    @Override
    public boolean onMenuOpened() {
        return getCurrentItem().fragment !=null?getCurrentItem().fragment.onMenuOpened():super.onMenuOpened();
    }


    @Override
    public boolean hasWebView() {
        //书城含有WebView
        return MainTabConfig.sPosition == 1;
    }



    /**
     * Schedules the first-run guide once the view exists.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showGuideIfNeeded();
    }

    /**
     * Checks the guide9 state before posting, then after 800 ms shows the guide only if no other
     * popup window is up and the activity is still alive; an exception from showing is printed and
     * ignored.
     */
    private void showGuideIfNeeded() {
        if (tabContainer != null && GuideStateHelper.needShowGuide("guide9", 1002)) {
            if (guideTip == null) {
                guideTip = new GuidePopupManager();
            }
            tabContainer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!PopupQueue.getInstance().isShowWindow() && tabContainer != null && getActivity() != null && !getActivity().isFinishing()) {
                        try {
                            guideTip.postShow(getActivity().getParent(), tabContainer, "guide9");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, 800);
        }
    }

    /**
     * 更新我的红点显示与否
     */
    public void updateMineTabPointView() {
        // The mine red point is shown when either the message center or MineActManager has
        // something new; handleMessage calls this for each 910031 message.
        MainTabItemView tabItem = getMineTabView();
        if (tabItem != null) {
            tabItem.setRedPointShow(MsgCenterManager.getInstance().isShowMsgRedPoint() || MineActManager.hasNew());
        }
    }

    /**
     * Runs only while the tip is enabled in config and this fragment is the top cover fragment.
     * Without window focus it only sets pendingCommunityTip for onWindowFocusChange; with focus it
     * clears the flag and asks for a bubble when there is at least one community message with a
     * positive time.
     */
    private void checkCommunityTip() {
        if (!ConfigMgr.getInstance().getGeneralConfig().mEnableCommunityTip)
            return;

        if (getCoverFragmentManager().getTopFragment() != this)
            return;

        if (hasWindowFocus) {
            pendingCommunityTip = false;
            int comMsgNum = MsgCenterManager.getInstance().getMsgNum("community");
            long comMsgTimestamp = MsgCenterManager.getInstance().getLastNewMsgTime("community");
            if (comMsgNum > 0 && comMsgTimestamp > 0) {
                showCommunityTip(comMsgTimestamp, comMsgNum);
            }
        } else {
            pendingCommunityTip = true;
        }
    }

    /**
     * Returns early while a show is pending, when the mine tab or this view is missing, when the
     * last bubble was shown less than the configured interval ago, or when the message time is not
     * newer than the last one shown. For example, with an interval of 60000 and a last show 30000
     * ms ago, nothing happens.
     */
    private void showCommunityTip(final long msgTimestamp, final int num) {
        if (communityTipShowing) {
            return;
        }
        final View targetView = getMineTabView();
        if (targetView == null || getView() == null) {
            return;
        }
        long lastShowTipTime = MsgCenterManager.getInstance().getLastMsgShowTipTime("community");  //最后一次显示气泡的时间
        long lastMsgTimestamp = MsgCenterManager.getInstance().getLastShowTipMsgTimestamp("community");
        long timeInterval = MsgCenterManager.getInstance().getShowTipTimeInterval();//多长时间间隔内显示一次气泡
        if (System.currentTimeMillis() - lastShowTipTime < timeInterval || msgTimestamp <= lastMsgTimestamp) {
            return;
        }


        // 更新数字
        if (isCommunityTipShown() && communityTipView != null) {
            updateCommunityTipNum(num, targetView);
            MsgCenterManager.getInstance().saveLastShowTipMsgTimestamp(msgTimestamp, "community");
            return;
        }

        // Set before posting, so a second call made before the runnable runs stops at the first
        // check.
        communityTipShowing = true;
        targetView.post(new Runnable() {
            @Override
            public void run() {
                // The checks repeat inside the runnable because the view, the config or the top
                // fragment may change before it runs.
                if (getView() == null) {
                    return;
                }

                if (!ConfigMgr.getInstance().getGeneralConfig().mEnableCommunityTip) {
                    return;
                }

                if (getCoverFragmentManager() == null) {
                    return;
                }

                if (!(getCoverFragmentManager().getTopFragment() instanceof MainTabFragment)) {
                    return;
                }

                // An existing bubble is reused: only its number, width and x position change
                // before it is shown again.
                if (communityTipView != null) {
                    updateCommunityTipNum(num, targetView);
                    showCommunityTipView(msgTimestamp, targetView);
                    return;
                }

                communityTipView = new LinearLayout(getActivity());
                communityTipView.setBackgroundResource(R.drawable.community_msg_tip);
                communityTipView.setGravity(Gravity.CENTER);

                ImageView imageView = new ImageView(getActivity());
                imageView.setImageBitmap(VolleyLoader.getInstance().get(getActivity(), R.drawable.community_msg_icon));
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(Util.dipToPixel2(14), (int)Util.dipToPixel4(14.4f));
                imageView.setLayoutParams(param);


                TextView textView = new TextView(getActivity());
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                textView.setTextColor(getResources().getColor(R.color.color_dark_text_primary));
                textView.setIncludeFontPadding(false);

                // Counts above 99 read "99+".
                String strNum = num > 99 ? "99+" : String.valueOf(num);
                textView.setText(strNum);

                textView.setPadding(Util.dipToPixel2(3), 0, 0, 0);

                communityTipView.addView(imageView);
                communityTipView.addView(textView);

                int paddingLR = Util.dipToPixel2(15);
                int paddingTop = Util.dipToPixel2(7);
                int paddingBottom = Util.dipToPixel2(15);
                communityTipView.setPadding(paddingLR, paddingTop, paddingLR, paddingBottom);


                // Tapping the bubble resets the stored message count to 0, opens MessageFragment
                // on the cover manager and sends a click event.
                communityTipView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MsgCenterManager.getInstance().saveMsgNum(0);
                        if (getCoverFragmentManager() != null) {
                            getCoverFragmentManager().startFragment(new MessageFragment());
                        }

                        clickCommunityMsgEvent();
                    }
                });

                int tipHeight = Util.dipToPixel2(46);
                int tipWidth = getTipWidth(num);

                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(tipWidth, tipHeight);
                communityTipView.setLayoutParams(layoutParams);

                // Centers the bubble over the mine tab: for a tab 120 px wide and a 54 px tip,
                // offX is (120 - 54) / 2 = 33. offY puts the bubble its own height above the tab,
                // less 12 dp of overlap, and adds the status bar height when the page is not
                // immersive.
                int parentOffXDistance = targetView.getMeasuredWidth();
                int offX = (parentOffXDistance - tipWidth) / 2;

                int offY = -tipHeight + Util.dipToPixel2(12);
                if (!getIsImmersive()) {
                    offY += Util.getStatusBarHeight();
                }

                communityTipView.setX(targetView.getX() + offX);
                communityTipView.setY(targetView.getY() + offY);


                showCommunityTipView(msgTimestamp, targetView);
            }
        });
    }
    /**
     * Three widths by digit count: 54 dp below 10, 64 dp for 10 to 99, and 72 dp for 100 and
     * above, which is shown as "99+".
     */
    private int getTipWidth(int num) {
        int tipWidth;
        if (num < 10) {
            tipWidth = Util.dipToPixel2(54);
        } else if (num >= 10 && num < 100) {
            tipWidth = Util.dipToPixel2(64);
        } else {
            tipWidth = Util.dipToPixel2(72);
        }
        return tipWidth;
    }
    /**
     * Shown means the bubble is a direct child of the window's root view and VISIBLE; a bubble set
     * GONE stays attached but counts as not shown.
     */
    private boolean isCommunityTipShown() {
        int i = -1;
        if (communityTipView != null && getView() != null && getView().getRootView() != null) {
            ViewGroup rootView = (ViewGroup) getView().getRootView();
            i = rootView.indexOfChild(communityTipView);
        }
        return i > -1 && communityTipView.getVisibility() == View.VISIBLE;
    }

    /**
     * Updates the text in the second child, which must be the TextView built in showCommunityTip,
     * and re-centers the bubble for the width of the new count; the text is set only when it
     * differs.
     */
    private void updateCommunityTipNum(int num, View targetView) {
        if (communityTipView.getChildCount() > 1 && communityTipView.getChildAt(1) instanceof TextView) {
            TextView textView = (TextView) communityTipView.getChildAt(1);
            String s;
            if(num > 99) {
                s = "99+";
            } else {
                s = String.valueOf(num);
            }

            int tipWidth = getTipWidth(num);
            if (communityTipView.getLayoutParams() != null) {
                communityTipView.getLayoutParams().width = tipWidth;
            }

            int parentOffXDistance = targetView.getMeasuredWidth();
            int offX = (parentOffXDistance - tipWidth) / 2;
            communityTipView.setX(targetView.getX() + offX);

            if (textView.getText() != null && !s.equals(textView.getText().toString())) {
                textView.setText(s);
            }
        }
    }
    /**
     * Attaches the bubble to the root view once and keeps it there. It then records the show time
     * and the message time that showCommunityTip throttles on and sends an exposure event.
     */
    private void showCommunityTipView(final long msgTimestamp, final View targetView) {
        if (getView() == null)
            return;

        ViewGroup rootView = (ViewGroup) getView().getRootView();

        if (rootView == null)
            return;

        communityTipView.setVisibility(View.VISIBLE);
        if (rootView.indexOfChild(communityTipView) <= -1) {
            rootView.addView(communityTipView);
        }

        exposeTabEvent();

        MsgCenterManager.getInstance().saveLastMsgShowTipTime(System.currentTimeMillis(), "community");
        MsgCenterManager.getInstance().saveLastShowTipMsgTimestamp(msgTimestamp, "community");


        // Five seconds later the bubble is hidden if still shown, which also clears
        // communityTipShowing.
        targetView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isCommunityTipShown()) {
                    hideCommunityTip();
                }
            }
        }, 5000);
    }

    /**
     * Only sets GONE and leaves the view attached, so a later show can reuse it.
     */
    private void hideCommunityTip() {
        if (communityTipView != null) {
            communityTipView.setVisibility(View.GONE);
            communityTipShowing = false;
        }
    }


    /**
     * Sends a tab_bar expose event for the bubble, named after the selected tab's label; the name
     * stays empty when sPosition is not below the tab list size or the label lookup throws.
     */
    private void exposeTabEvent() {
        EventMapData eventMapData = new EventMapData();
        eventMapData.page_type = "tab_bar";
        eventMapData.cli_res_type = "expose";
        eventMapData.blocks = new ArrayList<>();
        ExposeBlock exposeBlock = new ExposeBlock();
        exposeBlock.id = "";

        String tabName = "";
        if (MainTabConfig.getBookStoreTabs() != null &&
                MainTabConfig.sPosition < MainTabConfig.getBookStoreTabs().size() &&
                MainTabConfig.getBookStoreTabs().get(MainTabConfig.sPosition) != null) {
            try {
                MainTabConfig.BookStoreBottomTab bstab = MainTabConfig.getBookStoreTabs().get(MainTabConfig.sPosition);
                int nameRes = bstab.tabName;
                if (getResources() != null && nameRes > -1) {
                    tabName = getResources().getString(nameRes);
                }
            } catch (Exception e) {}
        }
        exposeBlock.name = tabName;
        exposeBlock.type = "float";
        exposeBlock.pos = "" + MainTabConfig.sPosition;
        eventMapData.blocks.add(exposeBlock);
        Util.showEvent(eventMapData);
    }

    /**
     * Click event sent when the bubble is tapped.
     */
    private void clickCommunityMsgEvent() {
        EventMapData eventMapData = new EventMapData();
        eventMapData.page_type = "tab_bar";
        eventMapData.cli_res_type = "news";
        eventMapData.cli_res_name = "互动消息";
        Util.clickEvent(eventMapData);
    }

    /**
     * The discovery red point shows until position 2 is passed once; that call stores a persistent
     * flag, and from then on every call hides the point. Other positions only read the flag: a
     * first call with 0 shows the point, and a call with 2 hides it and stores true.
     */
    public void updateDiscoveryTabPointView(int position) {
        boolean isShowed = SPHelperTemp.getInstance().getBoolean(SP_KEY_DISCOVERY_RED_POINT, false);

        if (position == 2 && !isShowed) {
            SPHelperTemp.getInstance().setBoolean(SP_KEY_DISCOVERY_RED_POINT, true);
            isShowed = true;
        }

        MainTabItemView discoveryItem = getDiscoveryTabView();
        if (discoveryItem != null) {
            if (isShowed) {
                discoveryItem.setRedPointShow(false);
            } else {
                discoveryItem.setRedPointShow(true);
            }
        }

    }

    @Override
    protected boolean isUseToolbar() {
        return false;
    }

    /**
     * When the fragment to replace is the visible one, the new fragment takes its slot and is
     * built by hand with a null Bundle, so it starts with no saved state. Its view takes the old
     * view's place at index 0, and it gets no onStart or onResume here. When the old fragment is
     * not visible, its slot is cleared instead, so getOrCreateFragment builds a fresh one the next
     * time that tab is selected.
     */
    @Override
    public void replaceFragment(BaseFragment originFragment,
                                BaseFragment replaceFragment) {
        if (getCurrentItem() != null && getCurrentItem().fragment == originFragment) {
            getCurrentItem().fragment = replaceFragment;

            replaceFragment.setCoverFragmentManager(getCoverFragmentManager());
            Util.setField(replaceFragment, "mParentFragment", this);
            FragmentHostCallback mFragmentHostCallback = new FragmentHostCallback(
                    getActivity(), new Handler(), 0) {
                @Override
                public Object onGetHost() {
                    return null;
                }
            };
            Util.setField(replaceFragment, "mHost", mFragmentHostCallback);

            replaceFragment.onAttach(getActivity());
            replaceFragment.onCreate(null);
            View view = replaceFragment.onCreateView(replaceFragment.getLayoutInflater(), tabContainer,
                    null);
            if (view.getParent() == null) {
                view = WrapNoSaveStateFrameLayout.wrap(view);
            }
            Util.setField(replaceFragment, "mView", view);
            replaceFragment.onViewCreated(view, null);
            replaceFragment.onActivityCreated(null);
            replaceFragment.setParentCallbak(this);

            if (view.getParent() != null) {
                view.setVisibility(View.VISIBLE);
            } else {
                ViewGroup.LayoutParams params = view.getLayoutParams();
                if (params == null) {
                    params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);
                    view.setLayoutParams(params);
                }
                tabContainer.removeView(originFragment.getView());
                tabContainer.addView(view, 0);
            }
        }else {
            for (int i = 0; i < itemInfos.length; i++) {
                if (itemInfos[i] != null && itemInfos[i].fragment == originFragment ) {
                    itemInfos[i] = null;
                }
            }
        }
    }

    @Override
    protected boolean enableGesture() {
        return false;
    }

    /**
     * Posts to the current tab's handler; when it runs, search keys are refreshed on tab 1 only if
     * that slot holds a BookLibraryFragment.
     */
    public void refreshSearchKey() {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                if(itemInfos[1] !=null && itemInfos[1].fragment!= null&&itemInfos[1].fragment instanceof BookLibraryFragment){
                    ((BookLibraryFragment)itemInfos[1].fragment).refreshSearchKey();
                }
            }
        });
    }
}
