/*
 * Shows the book library screen: a title bar with search, scan, category and audio controls above
 * a tab strip and a pager of channel pages. The pager is fed the user's channels from
 * ChannelManager through a ChannelPagerAdapter. Selecting a page, by swipe or tab click, logs an
 * event and calls loadChannelPage. That method finds the scrolling view inside the page and
 * listens to it, so the tab area spreads or collapses as the page scrolls, and float views on
 * nearby pages are shifted to match. Lifecycle calls and back presses go on to the adapter's
 * current page, and a guide popup is shown on resume and dismissed on pause, stop and back.
 */
package com.torbedor.iReader.ui.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookLibrary.model.Channel;
import com.torbedor.iReader.bookLibrary.model.ChannelManager;
import com.torbedor.iReader.bookshelf.ui.BookshelfJumper;
import com.torbedor.iReader.guide.GuidePopupManager;
import com.torbedor.iReader.guide.GuideStateHelper;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.adapter.ChannelPagerAdapter;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookLibraryPresenter;
import com.torbedor.iReader.ui.view.CustomNestedScrollView;
import com.torbedor.iReader.ui.view.InterceptScrollViewPager;
import com.torbedor.iReader.ui.view.LibraryFrameLayout;
import com.torbedor.iReader.ui.view.booklibrary.SlidingCenterTabStrip;
import com.torbedor.iReader.ui.view.widget.ILibraryTabLinkageItem;
import com.torbedor.iReader.ui.view.widget.OnScrollChangedListener;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;

import floatview.AudioPlayEntryUtils;

import java.util.ArrayList;
import java.util.Map;
import java.util.Random;

public class BookLibraryFragment extends BaseFragment<BookLibraryPresenter> {
    /**
     * Length in milliseconds of the scroll-to-top animation in scrollToTop.
     */
    private static final long ANIM_DURATION = 500;
    private LinearLayout appBar;
    private EditText searchInput;
    private ImageView scanButton;
    private ImageView shadeImage;
    private TextView categoryText;
    private PlayTrendsView playTrendsView;
    private ViewGroup searchInputContainer;
    private RelativeLayout contentContainer;
    private LibraryFrameLayout mainContent;
    private SlidingCenterTabStrip channelStrip;
    private ImageView moreChannelButton;
    private Drawable moreChannelDrawable;
    private InterceptScrollViewPager channelViewPager;
    private ChannelPagerAdapter channelAdapter;
    private CustomNestedScrollView nestedScrollView;
    private GuidePopupManager guide;
    /**
     * Set by the animator's start and end callbacks; while it is true, another scrollToTop call
     * takes the reload branch instead of starting a second animation.
     */
    private boolean isScrolling;
    /**
     * Scroll source of the loaded channel page; loadChannelPage detaches the previous one's
     * listener before attaching a new one, so only one page drives the header at a time.
     */
    private ILibraryTabLinkageItem linkageItem;
    /**
     * Last value given to applyVerticalOffset, that is the pager's translation minus maxOffset;
     * returned by getVerticalOffset.
     */
    private int verticalOffset = 0;
    /**
     * Set by a tab click and cleared in the next onPageSelected, so that event reports "click" and
     * any later swipe reports "slide".
     */
    private boolean isTabClick = false;
    /**
     * Whether the tab area counts as spread; read from mainContent when a page loads and then
     * updated by the page's scroll listener.
     */
    private boolean isSpread = true;
    /**
     * Collapse distance in pixels, 50dp minus one: for example 149 at a density of 3.
     */
    private int maxOffset;
    /**
     * Platform touch slop; scroll steps no larger than this never change the spread state.
     */
    private float touchSlop;
    /**
     * True only while the search hint holds a key from APP.mSearchKeys, which decides whether a
     * click sends the hint to the search plugin.
     */
    private boolean hasSearchKeys = false;

    public BookLibraryFragment() {
        // The presenter is bound to this fragment before any view exists.
        BookLibraryPresenter presenter = new BookLibraryPresenter(this);
        setPresenter(presenter);
    }

    @Override
    public Handler getHandler() {
        // While a channel page exists its handler is used, so work posted by updateChannelView and
        // loadChannelPage runs on that page's handler; otherwise the base handler is used.
        if (channelAdapter != null && channelAdapter.getCurrentFragment() != null) {
            return channelAdapter.getCurrentFragment().getHandler();
        } else {
            return super.getHandler();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_booklibrary, container, false);
        searchInput = (EditText) view.findViewById(R.id.et_search_input_view);
        appBar = (LinearLayout) view.findViewById(R.id.appbar);
        scanButton = (ImageView) view.findViewById(R.id.iv_search_scan);
        shadeImage = (ImageView) view.findViewById(R.id.iv_shade_img);
        categoryText = (TextView) view.findViewById(R.id.tv_category);
        playTrendsView = (PlayTrendsView) view.findViewById(R.id.audio_playentry_booklibrary);
        // The left padding is zeroed after the default padding is applied and the theme is turned
        // off, keeping the other three sides. The view is registered with AudioPlayEntryUtils here
        // and removed in onDestroy.
        playTrendsView.setDefaultPadding();
        playTrendsView.setApplyTheme(false);
        playTrendsView.setAnimColor(ThemeManager.getInstance().getColor(R.color.bookshelf_icon_selector));
        playTrendsView.setPadding(0, playTrendsView.getPaddingTop(), playTrendsView.getPaddingRight(), playTrendsView.getPaddingBottom());
        AudioPlayEntryUtils.addView(playTrendsView);
        searchInputContainer = (ViewGroup) view.findViewById(R.id.ll_search_input_view);
        contentContainer = (RelativeLayout) view.findViewById(R.id.fl_content_container);
        mainContent = (LibraryFrameLayout) view.findViewById(R.id.main_content);
        channelStrip = (SlidingCenterTabStrip) view.findViewById(R.id.channel_strip);
        moreChannelButton = (ImageView) view.findViewById(R.id.iv_more_channel);
        channelViewPager = (InterceptScrollViewPager) view.findViewById(R.id.channel_viewpager);
        // Drawable tinted with the theme image colour; onThemeChanged builds a new one when the
        // theme changes.
        moreChannelDrawable = APP.getResources().getDrawable(R.drawable.booklibrary_more_channel_selector);
        moreChannelDrawable.setColorFilter(ThemeManager.getInstance().getColor(R.color.theme_image_color), PorterDuff.Mode.SRC_ATOP);
        moreChannelButton.setImageDrawable(moreChannelDrawable);
        // The raw cast assumes the "channel_my" entry of ChannelManager's data is an ArrayList of
        // Channel.
        channelAdapter = new ChannelPagerAdapter(getCoverFragmentManager(), (ArrayList) ChannelManager.getInstance().getFinalData().get("channel_my"), nestedScrollView, this);
        channelViewPager.setAdapter(channelAdapter);
        channelAdapter.setViewPager(channelViewPager);
        // Keeps one page on each side alive; these are the same neighbours that
        // applyVerticalOffset moves.
        channelViewPager.setOffscreenPageLimit(1);
        // The pager starts at maxOffset, which matches a page scrolled to 0. In loadChannelPage
        // the spread offset is maxOffset minus the capped half-scroll.
        maxOffset = Util.dipToPixel(getResources(), 50) - 1;
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        channelViewPager.setOffset(maxOffset);
        channelStrip.enableExpand(true);
        channelStrip.setViewPager(channelViewPager);
        addThemeView(channelStrip);
        // Must run after every view and the adapter are assigned, since the listeners use them.
        bindListeners();
        if (((ActivityBase) getActivity()).isTransparentStatusBarAble()) {
            // With a transparent status bar, the top padding equals the status bar height so
            // content starts below it.
            mainContent.setPadding(mainContent.getPaddingLeft(), Util.getStatusBarHeight(), mainContent.getPaddingRight(), mainContent.getPaddingBottom());
        }
        appBar.setBackgroundDrawable(ThemeUtil.getTitleBarBackground());
        ((ViewGroup) view).setClipToPadding(false);
        return view;
    }

    @Override
    public void onDestroy() {
        // Balances the AudioPlayEntryUtils.addView call in onCreateView.
        AudioPlayEntryUtils.removeView(playTrendsView);
        super.onDestroy();
    }

    public void jumpToIndexPage(int index) {
        // Indices at or past the page count are ignored, and nothing happens before the view is
        // created.
        if (channelViewPager != null && index < channelViewPager.getAdapter().getCount()) {
            channelViewPager.setCurrentItem(index);
        }
    }

    private void bindListeners() {
        // A page is loaded when it is built only if it is the current item. This covers the first
        // page shown, for which a ViewPager sends no onPageSelected.
        channelAdapter.setOnInstantiateItemCallBack(new ChannelPagerAdapter.OnInstantiateItemListener() {
            @Override
            public void onInstantiateItem(int position) {
                if (position == channelViewPager.getCurrentItem()) {
                    loadChannelPage(position);
                }
            }
        });
        channelStrip.setDelegatePageListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The analytics step is wrapped so that any Throwable is dropped and the page
                // still loads.
                try {
                    EventMapData event = new EventMapData();
                    event.page_type = "top_nav";
                    event.cli_res_type = "freq";
                    event.cli_res_name = channelStrip.getSelectedTab() == null ? "" : channelStrip.getSelectedTab().content;
                    ArrayMap<String, String> ext = new ArrayMap<>();
                    ext.put("act_type", isTabClick ? "click" : "slide");
                    event.ext = ext;
                    Util.clickEvent(event);
                } catch (Throwable e) {
                }
                // Cleared before loading so the next selection defaults to "slide" unless a tab
                // click sets it again.
                isTabClick = false;
                loadChannelPage(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // While pages move, the pager's parent is told not to intercept touches, so the
                // horizontal drag stays with the pager.
                channelViewPager.getParent().requestDisallowInterceptTouchEvent(true);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // WebView timers are paused during dragging and settling and resumed only when the
                // pager goes idle.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    APP.resumeWebViewTimers();
                } else {
                    APP.pauseWebViewTimers();
                }
            }
        });
        channelStrip.setDelegateTabClickListener(new SlidingCenterTabStrip.TabClickListener() {
            @Override
            public void onTabClick(int position) {
                isTabClick = true;
                // Targets within two pages scroll smoothly and farther ones jump at once: 0 to 2
                // animates, 0 to 5 does not.
                if (Math.abs(channelViewPager.getCurrentItem() - position) <= 2) {
                    channelViewPager.setCurrentItem(position, true);
                } else {
                    channelViewPager.setCurrentItem(position, false);
                }
            }
        });
        searchInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The hint is sent as the search word only when it came from the search keys,
                // never the default hint text.
                if (hasSearchKeys && searchInput != null) {
                    PluginFactory.launchSearchPlugin(getActivity(), 2, searchInput.getHint().toString());
                } else {
                    PluginFactory.launchSearchPlugin(getActivity(), 2);
                }
            }
        });
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCaptureActivity(getActivity());
            }
        });
        categoryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getCoverFragmentManager().startFragment(WebFragment.newInstance(URL.URL_ONLINE_CATEGORY));
            }
        });
        moreChannelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the channel manager with the current index and channel list. Its close
                // listener passes the edited list, the selection and a changed flag to
                // updateChannelView.
                BEvent.event("channel-all");
                final Bundle bundle = new Bundle();
                bundle.putInt("currSelected", channelViewPager.getCurrentItem());
                bundle.putParcelableArrayList("original_channels", channelAdapter.getChannelList());
                ChannelManagerFragment fragment = ChannelManagerFragment.newInstance(bundle);
                getCoverFragmentManager().startFragment(fragment);
                fragment.setOnCloseListener(new ChannelManagerFragment.CloseListener() {
                    @Override
                    public void OnClose(final ArrayList<Channel> myChannelList, final int selected, final boolean listChanged) {
                        updateChannelView(myChannelList, selected, listChanged);
                    }
                });
                EventMapData eventMapData = new EventMapData();
                eventMapData.page_type = "top_nav";
                eventMapData.cli_res_type = "more";
                Util.clickEvent(eventMapData);
            }
        });
    }

    @Override
    public void onThemeChanged(boolean animation) {
        super.onThemeChanged(animation);
        // Rebuilds the title bar background and tinted drawable so they pick up the new theme
        // colours.
        appBar.setBackgroundDrawable(ThemeUtil.getTitleBarBackground());
        moreChannelDrawable = APP.getResources().getDrawable(R.drawable.booklibrary_more_channel_selector);
        moreChannelDrawable.setColorFilter(ThemeManager.getInstance().getColor(R.color.theme_image_color), PorterDuff.Mode.SRC_ATOP);
        moreChannelButton.setImageDrawable(moreChannelDrawable);
        playTrendsView.setAnimColor(ThemeManager.getInstance().getColor(R.color.bookshelf_icon_selector));
    }

    public void updateChannelView(final ArrayList<Channel> myChannels, final int selected, final boolean listChanged) {
        // Posted through getHandler, so it runs later on the current page's handler or the base
        // one.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                // A changed list resets the adapter on the pager and rebinds the strip so the tabs
                // rebuild, then selects the chosen index. A null list leaves the adapter empty
                // with a white background. Otherwise the adapter gets a shallow copy, so later
                // changes to the caller's list do not reach it.
                if (listChanged) {
                    if (myChannels == null) {
                        channelAdapter.setChannelList(null);
                        channelViewPager.setBackgroundColor(Color.WHITE);
                    } else {
                        channelAdapter.setChannelList(new ArrayList<>(myChannels));
                    }
                    channelViewPager.setAdapter(channelAdapter);
                    channelStrip.setViewPager(channelViewPager);
                    channelViewPager.setCurrentItem(selected);
                } else if (channelViewPager.getCurrentItem() != selected) {
                    // With an unchanged list only the position moves, using the same rule as tab
                    // clicks: from 1 to 4 is a distance of 3, so it jumps with no animation.
                    if (Math.abs(channelViewPager.getCurrentItem() - selected) <= 2) {
                        channelViewPager.setCurrentItem(selected, true); //动画滚动
                    } else {
                        channelViewPager.setCurrentItem(selected, false); //瞬间
                    }
                }
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only the current page gets these forwarded lifecycle calls; other cached pages get none.
        if (channelAdapter != null && channelAdapter.getCurrentFragment() != null) {
            channelAdapter.getCurrentFragment().onStop();
        }
        // A guide left open would outlive the visible screen, so it is dismissed on stop and on
        // pause.
        dismissGuide();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (channelAdapter != null && channelAdapter.getCurrentFragment() != null) {
            channelAdapter.getCurrentFragment().onPause();
        }
        dismissGuide();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (channelAdapter != null && channelAdapter.getCurrentFragment() != null) {
            channelAdapter.getCurrentFragment().onResume();
        }
        // Each resume may show the channel guide and picks a new random search hint.
        showGuideIfNeeded();
        refreshSearchKey();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (channelAdapter != null && channelAdapter.getCurrentFragment() != null) {
            channelAdapter.getCurrentFragment().onStart();
        }
    }

    /**
     * For a web page scrolled below the top, scrollY is animated back to 0. At the top, or while
     * an animation runs, the page is reloaded instead. Other pages handle the scroll themselves.
     */
    public void scrollToTop() {
        if (channelAdapter.getCurrentFragment() instanceof WebFragment) {
            final CustomWebView currentWebView = ((WebFragment) channelAdapter.getCurrentFragment()).getWebView();
            if (currentWebView != null) {
                final int sy = currentWebView.getScrollY();
                if (sy > 0 && !isScrolling) {
                    ValueAnimator valueAnimator = ValueAnimator.ofInt(1, 100);
                    valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            // The value runs from 1 to 100 and the scroll position is sy times one
                            // minus value/100. With sy 800, value 1 gives 792, value 50 gives 400
                            // and value 100 gives 0.
                            int value = (Integer) animation.getAnimatedValue();
                            float fraction = value / 100f;
                            currentWebView.scrollTo(0, (int) (sy - sy * fraction));
                        }
                    });
                    valueAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            isScrolling = true;
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            isScrolling = false;
                        }
                    });
                    valueAnimator.setDuration(ANIM_DURATION);
                    valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                    valueAnimator.start();
                    // Logs the scroll-to-top tap; the reload branch below logs a "tab_pull" event
                    // instead.
                    Map<String, String> eventMap = new ArrayMap<>();
                    eventMap.put("page_type", "tab_bar");
                    eventMap.put("cli_res_type", "fn_tab");
                    eventMap.put("cli_res_id", String.valueOf(1));
                    eventMap.put("act_type", "top");
                    BEvent.clickEvent(eventMap, true, null);
                } else {
                    currentWebView.reload();
                    EventMapData map = new EventMapData();
                    map.biz_type = "";
                    map.page_type = "freq";
                    map.page_name = ((WebFragment) channelAdapter.getCurrentFragment()).getPageName();
                    map.page_key = ((WebFragment) channelAdapter.getCurrentFragment()).getPageKey();
                    map.cli_res_type = "tab_pull";
                    Util.clickEvent(map);
                }
            }
        } else if (channelAdapter.getCurrentFragment() != null) {
            // Pages that are not web pages do their own smooth scroll to the top.
            channelAdapter.getCurrentFragment().onSmoothScrollToTop();
        }
    }

    public void startCaptureActivity(Activity activity) {
        BookshelfJumper.onJumpScan(activity);
    }


    @Override
    public boolean onBackPress() {
        dismissGuide();
        // The current page handles back first; the base handling is used only when no page exists.
        return channelAdapter.getCurrentFragment() != null ? channelAdapter.getCurrentFragment().onBackPress() : super.onBackPress();
    }

    @Override
    public void replaceFragment(BaseFragment oldFragment, BaseFragment newFragment) {
        super.replaceFragment(oldFragment, newFragment);
        // The adapter keeps its own fragment references, so each replacement is copied there as
        // well.
        channelAdapter.replaceFragment(oldFragment, newFragment);
    }

    private void showGuideIfNeeded() {
        // Shown only while this fragment is showing and the helper reports the guide as needed. It
        // is posted on the tab strip with a 300 ms delay, and the popup manager is created on
        // first use.
        if (isShowing() && GuideStateHelper.needShowGuide("guide_free_channel", 1002)) {
            channelStrip.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (guide == null) {
                        guide = new GuidePopupManager();
                    }
                    guide.postShow(getActivity(), channelStrip, "guide_free_channel");
                }
            }, 300);
        }
    }

    private void dismissGuide() {
        // Nulled after dismissing so the next show builds a new manager.
        if (guide != null) {
            guide.dismiss();
            guide = null;
        }
    }

    public int getVerticalOffset() {
        return verticalOffset;
    }


    private void loadChannelPage(final int position) {
        // Returns quietly when the adapter, the list, the channel entry or its fragment client is
        // missing.
        if (channelAdapter == null || channelAdapter.getChannelList() == null
                || channelAdapter.getChannelList().get(position) == null || channelAdapter.getChannelList().get(position).mFragmentClient == null) {
            //频道数据可能不存在
            return;
        }
        BaseFragment currFragment = channelAdapter.getChannelList().get(position).mFragmentClient.getFragment();
        if (currFragment != null) {
            // Detaches the previous page's listener first so an off-screen page can no longer move
            // the header.
            if (linkageItem != null) {
                linkageItem.setOnScrollChangedListener(null);
                linkageItem = null;
            }
            linkageItem = findLinkageItem((ViewGroup) currFragment.getView());
            if (linkageItem != null) {
                // The scroll state is read after 50 ms. linkageItem is checked again because
                // another page load may have replaced or cleared it in the meantime.
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (linkageItem != null) {
                            // The offset is half the page's scroll. When spread, the pager offset
                            // is maxOffset minus the capped offset: with maxOffset 149, a scroll
                            // of 100 gives 50 and then 99, and a scroll of 400 gives 200, capped
                            // at 149, then 0. When collapsed, spreading is allowed again only once
                            // the offset reaches maxOffset.
                            int offset = linkageItem.getCustomScrollY() / 2;
                            isSpread = mainContent.tabIsSpread();
                            if (isSpread) {
                                channelViewPager.setIsCanSpread(true);
                                offset = maxOffset - (offset > maxOffset ? maxOffset : offset);
                                channelViewPager.setOffset(offset);
                            } else if (offset < maxOffset) {
                                channelViewPager.setIsCanSpread(false);
                            } else {
                                channelViewPager.setIsCanSpread(true);
                            }
                            // Moves the float views of nearby pages to match the pager's
                            // translation.
                            applyVerticalOffset((int) (channelViewPager.getTranslationY() - maxOffset));
                            linkageItem.setOnScrollChangedListener(new OnScrollChangedListener() {
                                @Override
                                public void onScrollChanged(ILibraryTabLinkageItem callBack, int firstVisibleItem, int dy) {
                                    int offset = callBack.getCustomScrollY() / 2;
                                    // While collapsed, the header spreads again (mainContent
                                    // offset 0) on the (-1, -1) signal, or when the half-scroll
                                    // drops below maxOffset and spreading is allowed.
                                    if (((firstVisibleItem == -1 && dy == -1) || offset < maxOffset && (channelViewPager.isCanSpread())) && !isSpread) {
                                        isSpread = true;
                                        mainContent.setOffset(0);
                                    } else {
                                        if (channelViewPager.isCanSpread()) {
                                            // Otherwise the pager follows the scroll while
                                            // spreading is allowed, with the same capped formula
                                            // as the first pass.
                                            int viewPagerOffset = maxOffset - (offset > maxOffset ? maxOffset : offset);
                                            channelViewPager.setOffset(viewPagerOffset);
                                        }
                                        // A positive dy past the touch slop collapses the header
                                        // (mainContent offset maxOffset) once the offset reaches
                                        // maxOffset; below that it stays spread if allowed. A
                                        // negative dy past the slop spreads it again once the
                                        // offset is at or past maxOffset. With a slop of 24, a dy
                                        // of 10 changes neither state.
                                        if (dy > 0 && dy > touchSlop) {
                                            if (offset >= maxOffset) {
                                                mainContent.setOffset(maxOffset);
                                                channelViewPager.setIsCanSpread(true);
                                                isSpread = false;
                                            } else if (channelViewPager.isCanSpread()) {
                                                mainContent.setOffset(0);
                                                isSpread = true;
                                            }
                                        } else if (dy < 0 && dy < -touchSlop) {
                                            if (offset >= maxOffset) {
                                                mainContent.setOffset(0);
                                                isSpread = true;
                                                channelViewPager.setIsCanSpread(true);
                                            }
                                        }
                                        // Float views are realigned after every non-reset scroll
                                        // step.
                                        applyVerticalOffset((int) (channelViewPager.getTranslationY() - maxOffset));
                                    }
                                }
                            });
                        }
                    }
                }, 50);
            }
        }
    }

    private ILibraryTabLinkageItem findLinkageItem(ViewGroup viewGroup) {
        // Depth-first search in child order that returns the first match. It returns null for a
        // null group or when nothing matches.
        if (viewGroup != null) {
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View child = viewGroup.getChildAt(i);
                if (child instanceof ILibraryTabLinkageItem) {
                    return (ILibraryTabLinkageItem) child;
                } else if (child instanceof ViewGroup) {
                    ILibraryTabLinkageItem recyclerView = findLinkageItem((ViewGroup) child);
                    if (recyclerView != null) {
                        return recyclerView;
                    }
                }
            }
        }
        return null;
    }

    private void applyVerticalOffset(int offset) {
        // The value is stored even when the pager is gone.
        verticalOffset = offset;
        if (channelViewPager != null) {
            int currentIndex = channelViewPager.getCurrentItem();
            ArrayList<Channel> channelArrayList = channelAdapter.getChannelList();
            if (channelArrayList != null && channelArrayList.size() != 0) {
                // The range is the current page plus one neighbour on each side if present.
                // Current 0 of 5 gives indices 0 to 1, current 4 of 5 gives 3 to 4, and a single
                // channel gives 0 only.
                int start = currentIndex;
                int end = currentIndex;
                if (currentIndex > 0) {
                    start -= 1;
                }
                if (currentIndex < (channelArrayList.size() - 1)) {
                    end += 1;
                }
                for (int i = start; i <= end; i++) {
                    Channel channel = channelArrayList.get(i);
                    if (channel != null && channel.mFragmentClient != null
                            && channel.mFragmentClient.getFragment() != null
                            && channel.mFragmentClient.getFragment().mFloatView != null) {
                        // Float views are moved up by the offset and told the same outside offset,
                        // so their drawing and position logic agree.
                        channel.mFragmentClient.getFragment().mFloatView.setTranslationY(-offset);
                        channel.mFragmentClient.getFragment().mFloatView.setOutsideOffset(-offset);
                    }
                }
            }
        }
    }

    public void refreshSearchKey() {
        if (searchInput != null) {
            // Picks a random key as the hint. A null or empty key list restores the default hint
            // and clears the flag.
            if (APP.mSearchKeys != null && APP.mSearchKeys.size() > 0) {
                searchInput.setHint(APP.mSearchKeys.get(new Random().nextInt(APP.mSearchKeys.size())));
                hasSearchKeys = true;
            } else {
                searchInput.setHint(R.string.search_hint_text);
                hasSearchKeys = false;
            }
        }
    }

}
