/*
 * Builds the personal page. It inflates and wires the item rows and head view once, then forwards
 * clicks, checked changes and head-view callbacks to MinePresenter, which fills the page through
 * the public bind methods for profile, loading, login and logged-out states. The resumed flag is
 * set in onResume and cleared in onPause. It gates navigation clicks, the login and center
 * callbacks, wave restarts after a theme change, and whether the guide popup shows. A theme change
 * rebuilds the backgrounds and re-themes nine rows. The header uses an animated wave drawable or a
 * static drawable, chosen by a theme flag.
 */
package com.torbedor.iReader.ui.fragment;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.guide.GuidePopupManager;
import com.torbedor.iReader.guide.GuideStateHelper;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.MinePresenter;
import com.torbedor.iReader.ui.view.WaveDrawable;
import com.torbedor.iReader.ui.view.mine.AccountLineView;
import com.torbedor.iReader.ui.view.mine.MineHeadView;
import com.torbedor.iReader.ui.view.widget.ItemLineView;
import user.UserProfile;

public class MineFragment extends BaseFragment<MinePresenter> implements View.OnClickListener, OnThemeChangedListener, MineHeadView.OnMeHeadViewListener, ItemLineView.OnItemListener {

    private ScrollView scrollView;
    private ItemLineView msgItem;
    private AccountLineView accountItem;
    private ItemLineView vouchersItem;
    private ItemLineView vipItem;
    private ItemLineView myBooksItem;
    private ItemLineView settingItem;
    private ItemLineView likeItem;
    private ItemLineView nightModeItem;
    private ItemLineView helpItem;
    private ItemLineView satisfactionItem;
    private MineHeadView headView;
    private View rootView;
    private boolean resumed;
    private GuidePopupManager guidePopup;

    /**
     * The presenter is created and attached in the constructor, so mPresenter exists before
     * onCreateView and before any listener callback.
     */
    public MineFragment() {
        MinePresenter presenter = new MinePresenter(this);
        setPresenter(presenter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view tree is inflated, wired and padded only on the first call. Later calls return
        // the cached rootView with the same listeners and padding.
        if (rootView == null) {
            // 找到各个View
            rootView = inflater.inflate(R.layout.fragment_me, container, false);
            scrollView = (ScrollView) rootView.findViewById(R.id.scrollView);
            msgItem = (ItemLineView) rootView.findViewById(R.id.me_list_item_msg);
            accountItem = (AccountLineView) rootView.findViewById(R.id.me_list_item_account);
            vouchersItem = (ItemLineView) rootView.findViewById(R.id.me_list_item_vouchers);
            vipItem = (ItemLineView) rootView.findViewById(R.id.me_list_item_vip);
            myBooksItem = (ItemLineView) rootView.findViewById(R.id.me_list_item_mybooks);
            settingItem = (ItemLineView) rootView.findViewById(R.id.me_list_item_setting);
            likeItem = (ItemLineView) rootView.findViewById(R.id.me_list_item_like);
            nightModeItem = (ItemLineView) rootView.findViewById(R.id.me_list_item__nightmode);
            helpItem = (ItemLineView) rootView.findViewById(R.id.me_list_item_help);
            headView = (MineHeadView) rootView.findViewById(R.id.me_head_view);
            satisfactionItem = (ItemLineView) rootView.findViewById(R.id.mine_satisfaction);
            // 初始化监听
            msgItem.setOnItemListener(this);
            // The account row registers as a plain View.OnClickListener, while the other rows
            // register through setOnItemListener.
            accountItem.setOnClickListener(this);
            vouchersItem.setOnItemListener(this);
            vipItem.setOnItemListener(this);
            myBooksItem.setOnItemListener(this);
            settingItem.setOnItemListener(this);
            likeItem.setOnItemListener(this);
            nightModeItem.setOnItemListener(this);
            helpItem.setOnItemListener(this);
            satisfactionItem.setOnItemListener(this);
            headView.setOnMeHeadViewListener(this);
            ViewGroup scrollContent = (ViewGroup) rootView.findViewById(R.id.scroll_content);
            // Clipping to padding keeps the scroll content's children from drawing into its
            // padding area.
            scrollContent.setClipToPadding(true);

            // The cast requires the host to be an ActivityBase. When it draws behind a transparent
            // status bar, the scroll view's top padding grows by the bar height; for example, 0
            // plus a 24 px bar gives 24. Because this runs only on first inflation, the padding is
            // added once.
            if (((ActivityBase) getActivity()).isTransparentStatusBarAble()) {
                scrollView.setPadding(scrollView.getPaddingLeft(), scrollView.getPaddingTop() + Util.getStatusBarHeight(),
                        scrollView.getPaddingRight(), scrollView.getPaddingBottom());
            }
        }

        // This runs on every onCreateView, including when the cached view is returned, so the
        // backgrounds match the current theme each time the view is handed out.
        updateBackground();

        return rootView;
    }

    private void updateBackground() {

        rootView.findViewById(R.id.scroll_content).setBackgroundDrawable(ThemeUtil.getContentBackground());

        Drawable background;
        // The theme's waveAnimate flag selects an animated WaveDrawable tinted with the wave
        // color; otherwise the static header drawable is used. Only the WaveDrawable is later
        // started by startWaveAnimation.
        if (ThemeManager.getInstance().getBoolean(R.bool.waveAnimate)) {
            background = new WaveDrawable(ThemeManager.getInstance().getColor(R.color.theme_wave_color));
        } else {
            background = ThemeManager.getInstance().getDrawable(R.drawable.scroll_header_background);
        }
        // On API 19 and below, the head view is put on a software layer before its background is
        // set.
        if (Build.VERSION.SDK_INT <= 19) {
            ViewCompat.setLayerType(headView, ViewCompat.LAYER_TYPE_SOFTWARE, null);
        }
        headView.setBackgroundDrawable(background);
    }

    @Override
    public void onThemeChanged(boolean isChangedTheme) {
        // The superclass handles the change first, then the head view, backgrounds and rows
        // refresh. updateBackground makes a new drawable, so the wave is restarted here only while
        // resumed; otherwise onResume starts it.
        super.onThemeChanged(isChangedTheme);

        headView.onThemeChanged();
        updateBackground();
        refreshItemThemes();

        if (resumed) {
            startWaveAnimation();
        }
    }

    private void refreshItemThemes() {
        // Each row is told that the theme changed by passing true; nine rows are refreshed.
        nightModeItem.onThemeChanged(true);
        vouchersItem.onThemeChanged(true);
        msgItem.onThemeChanged(true);
        vipItem.onThemeChanged(true);
        myBooksItem.onThemeChanged(true);
        settingItem.onThemeChanged(true);
        likeItem.onThemeChanged(true);
        helpItem.onThemeChanged(true);
        accountItem.onThemeChanged(true);
    }

    public void bindRedView(boolean isShow) {
        // bindUnLoginView also clears this dot.
        msgItem.setRedPoint(isShow);
    }

    public void bindTimeTody(int time) {
        headView.bindTimeTody(time);
    }

    /**
     * The data, its mAccount and its mVIP must be non-null. The account text joins balance and
     * voucher counts, so balance 120 and 3 vouchers give "120阅饼/3代金券". The vouchers hint is
     * cleared here but shown in the loading and logged-out states.
     */
    public void bindView(UserProfile data) {
        headView.bindView(data.mUserInfo);
        setAccountDesc(data.mAccount.mBalance + "阅饼/" + data.mAccount.mVoucher + "代金券");
        vipItem.setRightText(data.mVIP.mExpireTime);
        vouchersItem.setRightText("");
    }

    public void bindLoadingView() {
        // Blanks the account and VIP texts and shows the voucher hint while the profile loads;
        // bindUnLoginView does the same and also clears the message dot.
        headView.bindLoadingView();
        setAccountDesc("");
        vipItem.setRightText("");
        vouchersItem.setRightText(getString(R.string.mine_desc_vouchers));
    }

    public void bindLoginView() {
        // Only the head view changes; the account and row texts keep their previous values.
        headView.bindLoginView();
    }

    public void bindUnLoginView() {
        headView.bindUnLoginView();
        setAccountDesc("");
        vipItem.setRightText("");
        vouchersItem.setRightText(getString(R.string.mine_desc_vouchers));
        msgItem.setRedPoint(false);
    }

    public void bindNightMode(boolean check, boolean animate) {
        nightModeItem.setChecked(check, animate);
    }

    public void scrollToTop() {
        // scrollView is null until onCreateView has run.
        scrollView.scrollTo(0, 0);
    }

    private void startWaveAnimation() {

        // Only a WaveDrawable header is animated; the static theme drawable is left as is.
        if (headView.getBackground() != null && headView.getBackground() instanceof WaveDrawable) {
            ((WaveDrawable) headView.getBackground()).startAnimation();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // With resumed cleared, clicks and head-view actions are ignored while paused, and any
        // open guide popup is dismissed.
        resumed = false;
        if (guidePopup != null) guidePopup.dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The wave starts before resumed is set. showGuide posts work that checks resumed when it
        // finally runs.
        startWaveAnimation();
        resumed = true;
        showGuide();
    }

    @Override
    public void onDestroy() {

        // headView is null if onCreateView never ran, hence the check before removing the audio
        // play entry.
        if (headView != null) {
            headView.removeAudioPlayEntry();
        }
        super.onDestroy();
    }

    // MineHeadView 监听接口的方法
    @Override
    public void login() {
        // Ignored unless the page is resumed, so a tap delivered while paused starts no login.
        if (resumed) {
            mPresenter.login();
        }
    }

    @Override
    public void openCenter() {
        if (resumed) {
            mPresenter.jumpToCenter();
        }
    }

    /**
     * 打开等级说明
     */
    @Override
    public void openLv() {
        // Unlike login and openCenter, this is not gated by resumed.
        mPresenter.jumpToLv();
    }

    /**
     * 显示提示消息
     */
    private void showGuide() {

        // The guide is keyed "guide11", with 1002 passed to needShowGuide. The work is posted to
        // accountItem so that it runs after layout, when the row has a window position.
        if (GuideStateHelper.needShowGuide("guide11", 1002)) {
        accountItem.post(new Runnable() {
            @Override
            public void run() {
                int[] location = new int[2];
                accountItem.getLocationInWindow(location);
                // The anchor is the row's vertical center measured below the status bar. For a
                // window top of 400, a 60 px bar and a 100 px height, this gives 400 - 60 + 50 =
                // 390.
                location[1] -= Util.getStatusBarHeight();
                location[1] += accountItem.getMeasuredHeight() / 2;
                // If the page paused before the posted work ran, the "guide11" flag is stored as
                // true instead of showing the popup. Otherwise a single GuidePopupManager is
                // created lazily and reused, and onPause dismisses it.
                if (!resumed) {
                    SPHelperTemp.getInstance().setBoolean("guide11", true);
                } else {
                    if (guidePopup == null) {
                        guidePopup = new GuidePopupManager();
                    }
                    guidePopup.postShow(getActivity(), getView(), location, "guide11");
                }
            }
        });
         }
    }

    @Override
    public void onCheckedChanged(View v, boolean checked) {
        // Only the night-mode row reacts to a checked change; the new value is passed to the
        // presenter.
        if (v == nightModeItem) {
            mPresenter.checkNightMode(checked);
        }
    }

    @Override
    public void onClick(final View v) {

        // Clicks are dropped while paused and whenever Util.inQuickClick(200) reports a quick
        // repeat.
        if (!resumed) return;
        if (Util.inQuickClick(200)) return;

        if (v == msgItem) {
            mPresenter.jumpToMessageCenter();
            // Opening the message center also calls hidFocus on the message row.
            msgItem.hidFocus();
        } else if (v == accountItem) {
            mPresenter.jumpToAccount();
        } else if (v == vouchersItem) {
            mPresenter.jumpToVouchers();
        } else if (v == vipItem) {
            mPresenter.jumpToVIP();
        } else if (v == myBooksItem) {
            mPresenter.jumpToAllBooks();
        } else if (v == settingItem) {
            mPresenter.jumpToSetting();
        } else if (v == likeItem) {
            mPresenter.jumpToPrefer();
        } else if (v == nightModeItem) {
            // A click on this row calls the no-argument checkNightMode, while a checked change
            // calls checkNightMode(checked).
            mPresenter.checkNightMode();
        } else if (v == helpItem) {
            mPresenter.jumpToHelp();
        } else if(v == satisfactionItem){
            mPresenter.jumpToSatisfaction();
        }
    }

    /**
     * 刷新头像
     */
    public void refreshAvatar() {

        // Posted through getHandler, so the avatar refresh runs later as a handler message rather
        // than inside the caller.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                headView.refreshAvatarView();
            }
        });
    }

    /**
     * 设置当前账户信息显示内容
     *
     * @param attr 需要显示的数据
     */
    private void setAccountDesc(String attr) {
        // Each call installs a new listener for the "充值" action. A tap logs a click event with
        // page_type mine and cli_res_type recharge, then the presenter opens recharge. Unlike
        // onClick, this path is not gated by resumed or the quick-click check.
        accountItem.setAttr(attr, "充值", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayMap<String, String> eventMap = new ArrayMap<>();
                eventMap.put("page_type", "mine");
                eventMap.put("cli_res_type", "recharge");
                PluginRely.clickEvent(eventMap, true, null);
                mPresenter.jumpToRecharge();
            }
        });
    }
}
