/*
 * Shows a handwritten notebook as a RecyclerView of pages and wires the reading chrome around it:
 * the page menu, brightness, settings and page-list popups, the bottom page/time/battery bar, and
 * volume-key paging. Page data and navigation live in NotebookBrowserPresenter; this fragment
 * renders what the presenter hands it through setData and the scroll methods, and reads page
 * numbers back from it to refresh the bar and the menu. Popups are shown and dismissed through
 * mControl under numeric window ids, and several callbacks check those ids to decide whether the
 * navigation bar may be hidden. onResume and onPause form a pair that starts and stops the
 * time/battery receiver, the rest reminder and read-duration tracking.
 */
package com.torbedor.iReader.read.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.View.box.NightShadowFrameLayout;
import com.torbedor.iReader.View.box.listener.ListenerSeek;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.app.ui.SystemBarTintManager;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.cartoon.view.CartoonInfoView;
import com.torbedor.iReader.handwrite.engine.NotePage;
import com.torbedor.iReader.handwrite.widget.NotebookGestureDetectorFrameLayout;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.task.ReadDuration;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.NotebookBrowserPresenter;
import com.torbedor.iReader.ui.window.IWindowMenu;
import com.torbedor.iReader.ui.window.ListenerBright;
import com.torbedor.iReader.ui.window.ListenerMenuBar;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.WindowNotebook;
import com.torbedor.iReader.ui.window.WindowNotebookSetting;
import com.torbedor.iReader.ui.window.WindowReadBrightNew;
import com.torbedor.iReader.ui.window.WindowUINotebookChapList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import handwrite.notebitmap.NoteBitmapUtils;
import app.notebook.ui.NotePageAdapter;

public class NotebookBrowserFragment extends BaseFragment<NotebookBrowserPresenter> {

    /**
     * Host activity, cast once in onCreate; later calls use it for screen-on, status bar and
     * brightness control.
     */
    private ActivityBookBrowserNotebook activity;
    private View rootView;
    private NightShadowFrameLayout nightShadowLayout;
    private NotebookGestureDetectorFrameLayout gestureLayout;
    private RecyclerView contentView;
    private NotePageAdapter adapter;
    private PagerSnapHelper snapHelper;
    private LinearLayoutManager layoutManager;
    private CartoonInfoView bottomInfoView;
    /**
     * Created and registered only in registerTimeReceiver and cleared on unregister, so a null
     * value means no receiver is registered.
     */
    private BroadcastReceiver timeBatteryReceiver;
    private WindowUINotebookChapList chapterListWindow;
    private WindowReadBrightNew brightWindow;
    private WindowNotebookSetting settingWindow;
    /**
     * Non-null only while the page menu window exists; its onClosed callback resets it to null,
     * and the scroll and night-mode code test it before updating the menu.
     */
    private WindowNotebook notebookWindow;
    private ConfigChanger configChanger;
    /**
     * Assigned only by applyWindowFlags when the system bar is hidden, which is the same case in
     * which toggleMenu uses it.
     */
    private SystemBarTintManager systemBarTint;
    /**
     * Local copy of the night flag; toggleMenu reloads it from the theme name and toggleNightMode
     * flips and persists it.
     */
    private boolean nightMode;
    private ReadDuration readStat;
    /**
     * Starts at the int default and changes only through setPageTurnType, which compares against
     * it before reconfiguring the list.
     */
    private int pageTurnType;

    @Override
    public boolean handleMessage(Message msg) {
        boolean res = true;
        switch (msg.what) {
            // Opens the rest-reminder screen and re-arms the same message, so the reminder repeats
            // every configured interval until onPause cancels it.
            case 451:
                Intent intentRest = new Intent();
                intentRest.setClass(getActivity(), Activity_RestMinder.class);
                startActivity(intentRest);
                getHandler().removeMessages(451);
                long time_ = ConfigMgr.getInstance().getReadConfig().mRestMindTime;
                if (time_ > 0) {
                    // mRestMindTime is in minutes: a value of 30 gives 60 * 1000 * 30 = 1,800,000
                    // ms. Zero or negative leaves the reminder disabled.
                    getHandler().sendEmptyMessageDelayed(451, 60 * 1000 * time_);
                }
                break;
            case 910026:
                refreshNetworkInfo();
                break;
            case 910021:
                // A null payload becomes 0, which handleMenuAction treats as no action.
                int action = msg.obj == null ? 0 : (Integer) msg.obj;
                handleMenuAction(action);
                break;
            default:
                res = false;
                break;
        }
        return res || super.handleMessage(msg);
    }

    /**
     * Passes the file path in the arguments bundle and binds a new presenter to the fragment
     * before it is attached, so mPresenter is set by the time onCreate and onCreateView run.
     */
    public static NotebookBrowserFragment newInstance(String filePath) {
        Bundle mBundle = new Bundle();
        mBundle.putString(ActivityBookBrowserNotebook.INTENT_EXTRA_FILE_PATH, filePath);
        NotebookBrowserFragment f = new NotebookBrowserFragment();
        f.setArguments(mBundle);
        NotebookBrowserPresenter p = new NotebookBrowserPresenter(f);

        f.setPresenter(p);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (ActivityBookBrowserNotebook) getActivity();
        configChanger = new ConfigChanger();
        activity.restScreenOn();
        // Creates the read-duration tracker that openBookSuccess labels and the lifecycle methods
        // start, pause and report.
        readStat = ReadDuration.create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated against the container's parameters but not attached to it.
        // rootView and the lookups below therefore search the inflated layout.
        rootView = inflater.inflate(R.layout.browser_notebook, container, false);
        nightShadowLayout = (NightShadowFrameLayout) rootView.findViewById(R.id.notebook_root_view);
        gestureLayout = (NotebookGestureDetectorFrameLayout) rootView.findViewById(R.id.gesture_detector);
        bottomInfoView = (CartoonInfoView) rootView.findViewById(R.id.cartoon_bottom_info_layout);
        contentView = (RecyclerView) rootView.findViewById(R.id.notebook_content);
        snapHelper = new PagerSnapHelper();
        layoutManager = new LinearLayoutManager(getContext());
        // The list starts horizontal, but the snap helper is attached only by setPageTurnType at
        // the end of this method, which also sets the final orientation.
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        contentView.setLayoutManager(layoutManager);
        gestureLayout.setDirectionListener(new NotebookGestureDetectorFrameLayout.DirectionListener() {
            @Override
            public void onGestureDirection(int dir) {
                // Swipes in quick succession are ignored, so a flurry of gestures shows at most
                // one edge tip.
                if (Util.inQuickClick())
                    return;
                // Gestures do not turn pages here; the RecyclerView scrolls itself. This listener
                // only reacts to swipes past the ends: backward on the first page shows a tip, and
                // forward on the last page shows a tip and asks the presenter to go to the online
                // book. The direction pair checked depends on the current page-turn axis.
                if (pageTurnType == NoteBitmapUtils.PAGE_TURN_TYPE_HORIZONTAL) {
                    if (dir == NotebookGestureDetectorFrameLayout.DIRECTION_LEFT_TO_RIGHT &&
                            mPresenter.isFirstPage(mPresenter.getCurrentNotePage())) {
                        showFirstPageTip();
                    } else if (dir == NotebookGestureDetectorFrameLayout.DIRECTION_RIGHT_TO_LEFT &&
                            mPresenter.isLastPage(mPresenter.getCurrentNotePage())) {
                        showLastPageTip();
                        mPresenter.goToOnlineBook();
                    }
                } else if (pageTurnType == NoteBitmapUtils.PAGE_TURN_TYPE_VERTICAL) {
                    if (dir == NotebookGestureDetectorFrameLayout.DIRECTION_UP_TO_DOWN &&
                            mPresenter.isFirstPage(mPresenter.getCurrentNotePage())) {
                        showFirstPageTip();
                    } else if (dir == NotebookGestureDetectorFrameLayout.DIRECTION__DOWN_TO_UP &&
                            mPresenter.isLastPage(mPresenter.getCurrentNotePage())) {
                        showLastPageTip();
                        mPresenter.goToOnlineBook();
                    }
                }

            }
        });

        contentView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // The bottom bar is refreshed on every scroll-state change, including the start of
                // a drag, not only when the list settles.
                updateBottomInfo();
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        break;
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        break;
                    // Once the list stops, the open menu's slider, percentage and Reset button are
                    // synced to the page now in view. Reset is enabled only when that page differs
                    // from the one saved when the menu opened.
                    case RecyclerView.SCROLL_STATE_IDLE:
                        if (notebookWindow != null) {
                            notebookWindow.setProgress(mPresenter.getCurrentNotePageNum());
                            notebookWindow.setPagePercent(mPresenter.getCurrentNotePageNum(), mPresenter.getPageCount());
                            notebookWindow.setResetButtonStatus(mPresenter.getResetNotePageNum() != mPresenter.getCurrentNotePageNum());
                        }
                        break;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            }
        });
        setPageTurnType(NoteBitmapUtils.getPageTurnType());
        return rootView;
    }

    /**
     * Labels the read-duration record once the presenter has a BookItem; with no book the tracker
     * keeps its earlier labels, and only the bottom bar is refreshed.
     */
    public void openBookSuccess() {
        BookItem book = mPresenter.getBookItem();
        if(book != null){
            readStat.setReadType("read")
                    .setBookId("0")
                    .setBookSrc(book.mBookSrc)
                    .setBookType("hwn");
        }
        updateBottomInfo();
    }

    /**
     * The adapter is created and attached on the first call only; later calls replace its data and
     * redraw every item.
     */
    public void setData(List<NotePage> data) {
        if (adapter == null) {
            adapter = new NotePageAdapter(getContext(), mPresenter);
            contentView.setAdapter(adapter);
        }
        adapter.setData(data);
        adapter.notifyDataSetChanged();
    }

    /**
     * Acts as a toggle: if the menu can be closed it is dismissed under id 900000000, otherwise a
     * new WindowNotebook is built, configured and shown. Neither branch runs when mControl allows
     * neither action.
     */
    private void toggleMenu() {
        if (mControl.canCloseMenu()) {
            mControl.dissmiss(900000000);
        } else if (mControl.canOpenMenu()) {
            SystemBarUtil.openNavigationBar(getActivity());

            notebookWindow = new WindowNotebook(getActivity(), "");
            // With the system bar normally hidden, it is shown for the life of the menu, and the
            // menu is padded by the header height. onClosed reverses this.
            if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
                SystemBarUtil.setSystemBarEnabled(systemBarTint, true);
                activity.showSystemStatusBar();
                notebookWindow.setBarPadding(IMenu.MENU_HEAD_HEI);
            }
            notebookWindow.isImmersive = isImmersive2();
            notebookWindow.setNeedAdjustPadding(false);
            notebookWindow.setCol(4);
            notebookWindow.setMenus(IMenu.initNotebookMenu());
            // The night flag comes from whether the theme name starts with theme_bg_yejian. The
            // slider is then set from the page count and the current page number.
            nightMode = ConfigMgr.getInstance().getReadConfig().mUseTheme.startsWith("theme_bg_yejian");
            notebookWindow.setNightCheck(nightMode);
            notebookWindow.initProgressParam(mPresenter.getPageCount(), 1, mPresenter.getCurrentNotePageNum());

            // Records the current page so the Reset button and the Reset-state checks can later
            // return to or compare against it.
            mPresenter.saveResetNotePage();

            notebookWindow.setListenerWindowStatus(new ListenerWindowStatus() {
                @Override
                public void onOpened(int id) {
                }

                @Override
                public void onClosed(int id) {
                    if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
                        SystemBarUtil.setSystemBarEnabled(systemBarTint, false);
                        activity.hideSystemStatusBar();
                    }

                    // The navigation bar stays visible while a window under id 900000001 is open,
                    // which is where the brightness and settings windows go after this menu
                    // closes. It is also left alone when the activity is gone or finishing.
                    if (!mControl.isShowing(900000001) && getActivity() != null && !getActivity().isFinishing()) {
                        SystemBarUtil.closeNavigationBar(getActivity());
                    }
                    notebookWindow = null;
                }
            });

            notebookWindow.setListenerMenuBar(new ListenerMenuBar() {
                @Override
                public void onMenuBar(final int popId, int action, int x, int y) {
                    switch (action) {
                        // Action 1 dismisses the menu, then finishes the activity 100 ms later so
                        // the dismissal runs first.
                        case 1:
                            mControl.dissmiss(popId);
                            getHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    exit();
                                }
                            }, 100);
                            break;
                        default:
                            break;
                    }
                }
            });

            notebookWindow.setIWindowMenu(new IWindowMenu() {
                @Override
                public void onLongClickItem(MenuItem item, View view) {
                }

                @Override
                public void onClickItem(MenuItem item, View view) {
                    if (item == null)
                        return;

                    switch (item.mId) {
                        // Ids 3, 20 and 21 dismiss the menu before opening the brightness window,
                        // page list or settings window, which share the popup area. Id 14 flips
                        // night mode in place and leaves the menu open. The page list opens 200 ms
                        // later so the dismissal can finish first.
                        case 3:
                            if (mControl != null) {
                                mControl.dissmiss(notebookWindow.getId());
                            }
                            showBrightWindow();
                            break;
                        case 14:
                            toggleNightMode();
                            break;
                        case 20:
                            if (mControl != null) {
                                mControl.dissmiss(notebookWindow.getId());
                            }
                            getHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    showChapterList();
                                }
                            }, 200);
                            break;
                        case 21:
                            if (mControl != null) {
                                mControl.dissmiss(notebookWindow.getId());
                            }
                            showSettingWindow();
                            break;
                        default:
                            break;
                    }
                }

            });
            notebookWindow.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The Pre, Next and Reset buttons are told apart by their view tag. Reset
                    // jumps back to the page saved when the menu opened and then disables itself.
                    String tag = (String) view.getTag();
                    if (tag.equalsIgnoreCase("Pre")) {
                        mPresenter.toPrePage();
                        notebookWindow.setProgress(mPresenter.getCurrentNotePageNum());
                    } else if (tag.equalsIgnoreCase("Next")) {
                        mPresenter.toNextPage();
                        notebookWindow.setProgress(mPresenter.getCurrentNotePageNum());
                    } else if (tag.equalsIgnoreCase("Reset")) {
                        mPresenter.toPage(mPresenter.getResetNotePageNum());
                        notebookWindow.setProgress(mPresenter.getResetNotePageNum());
                        notebookWindow.setResetButtonStatus(false);
                    }
                }

            });
            notebookWindow.setListenerSeek(new ListenerSeek() {
                @Override
                public void onSeek(View view, int cur, int max) {
                    mPresenter.toPage(cur);
                    notebookWindow.setResetButtonStatus(mPresenter.getResetNotePageNum() != cur);
                }

                @Override
                public void adjust(View view, int progress, int max) {
                    notebookWindow.setRemindVisible(View.VISIBLE);
                    notebookWindow.setPagePercent(progress, max);
                }

            });
            // The show is re-checked inside the posted task and can still close or open the menu
            // depending on its state at that moment. In immersive mode it waits 100 ms, which
            // gives the navigation bar opened above time to appear first.
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mControl.canCloseMenu()) {
                        mControl.dissmiss(900000000);
                    } else if (mControl.canOpenMenu()) {
                        mControl.show(900000000, notebookWindow);
                    }

                }
            }, notebookWindow.isImmersive ? 100 : 0);
        }
    }

    /**
     * Shown under id 900000001, the same id as the brightness window, which closeNavigationBarExt
     * and the menu's onClosed check. Each tap on LEFT_RIGHT or UP_DOWN applies the new mode and
     * then redraws the window's selection from pageTurnType.
     */
    private void showSettingWindow() {
        settingWindow = new WindowNotebookSetting(getActivity());
        settingWindow.isImmersive = isImmersive2();
        settingWindow.setOnMenuOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tag = (String) v.getTag();
                if ("LEFT_RIGHT".equals(tag)) {
                    setPageTurnType(NoteBitmapUtils.PAGE_TURN_TYPE_HORIZONTAL);
                } else if ("UP_DOWN".equals(tag)) {
                    setPageTurnType(NoteBitmapUtils.PAGE_TURN_TYPE_VERTICAL);
                }
                settingWindow.setPageTurnType(pageTurnType);
            }
        });
        settingWindow.setListenerWindowStatus(new ListenerWindowStatus() {
            @Override
            public void onOpened(int id) {
            }

            @Override
            public void onClosed(int id) {
                SystemBarUtil.closeNavigationBar(getActivity());
            }
        });

        mControl.show(900000001, settingWindow);
        // The current mode is pushed to the window after it is shown.
        settingWindow.setPageTurnType(pageTurnType);

    }

    /**
     * Reads the brightness and auto flag from the night or day pair, depending on the current
     * mode, and scales the stored fraction to a whole number: 0.45 becomes 45.
     */
    private void showBrightWindow() {
        brightWindow = new WindowReadBrightNew(getActivity());
        brightWindow.isImmersive = isImmersive2();
        brightWindow.setListenerWindowStatus(new ListenerWindowStatus() {
            @Override
            public void onOpened(int id) {
            }

            @Override
            public void onClosed(int id) {
                SystemBarUtil.closeNavigationBar(getActivity());
                brightWindow = null;
            }
        });
        boolean auto_bright;
        int currBright;
        if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
            auto_bright = ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightnessForNight;
            currBright = (int) (ConfigMgr.getInstance().getReadConfig().mBrightnessForNight * 100);
        } else {
            auto_bright = ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness;
            currBright = (int) (ConfigMgr.getInstance().getReadConfig().mBrightness * 100);
        }
        brightWindow.init(100, 10, currBright, 1, auto_bright, true);
        // Syncs the general config's night flag with the theme prefix before the window is used.
        // The reading style is recorded only in day mode.
        final boolean flag = ConfigMgr.getInstance().getReadConfig().mUseTheme.startsWith("theme_bg_yejian");
        ConfigMgr.getInstance().getGeneralConfig().changeNight(flag);
        if (!ConfigMgr.getInstance().getReadConfig().isNightMode()) {
            ConfigMgr.getInstance().getGeneralConfig().changeReadStyleRec(ConfigMgr.getInstance().getReadConfig().mUseTheme);
        }


        brightWindow.setListenerBright(new ListenerBright() {
            @Override
            public void onSwitchSys(boolean b) {
                if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
                    configChanger.enableNeightAutoBrightness(b);
                } else {
                    configChanger.enableAutoBrightness(b);
                }
                if (b) {
                    activity.setBrightnessToSystem();

                    ArrayMap<String, String> map = new ArrayMap<>();
                    map.put("tg", "1");
                    BEvent.event("bkmu0703", map);
                } else {
                    activity.setBrightnessToConfig();

                    ArrayMap<String, String> map = new ArrayMap<>();
                    map.put("tg", "0");
                    BEvent.event("bkmu0703", map);
                }
            }

            @Override
            public void onSwitchNight(boolean b) {
            }

            @Override
            public void onChangeBright(float v) {
                if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
                    configChanger.neightBrightnessTo(v / 100);
                    configChanger.enableNeightAutoBrightness(false);
                } else {
                    configChanger.brightnessTo(v / 100);
                    configChanger.enableAutoBrightness(false);
                }

                ArrayMap<String, String> map = new ArrayMap<>();
                map.put("val", String.valueOf(v));
                BEvent.event("bkmu0702", map);


                activity.setBrightnessToConfig();
            }
        });

        mControl.show(900000001, brightWindow);
    }

    /**
     * Flips and persists night mode, then updates the open menu's night check and animates the
     * night shade. Brightness is re-applied because day and night keep separate brightness
     * settings. The click event logs the resulting mode as read back from config.
     */
    private void toggleNightMode() {
        nightMode = !nightMode;
        configChanger.enableNightMode(nightMode, false);
        if (notebookWindow != null) {
            notebookWindow.refreshWhenNightChanged();
        }
        if (notebookWindow != null) {
            notebookWindow.setNightCheck(nightMode);
        }
        nightShadowLayout.startNightAnim(nightMode);
        activity.setBrightnessToConfig();
        Map<String, String> eventMap = new ArrayMap<>();
        eventMap.put("bar", "mutil");
        eventMap.put("page_type", "reading");
        eventMap.put("cli_res_type", "switch_day_and_night");
        eventMap.put("mode", ConfigMgr.getInstance().getReadConfig().isNightMode() ? "night_mode" : "day_mode");
        eventMap.put("book_type", "cartoon");
        BEvent.clickEvent(eventMap, true, null);
    }

    private void showChapterList() {
        // Uses the root view's current size, or 0 by 0 when there is no root view, to size the
        // list window. The list shows every note page with the current one selected.
        chapterListWindow = new WindowUINotebookChapList(getActivity(), rootView != null ? rootView.getWidth() : 0, rootView != null ? rootView.getHeight() : 0);
        chapterListWindow.setBookName(mPresenter.getBookName());
        List<NotePage> catalog = mPresenter.getNotePages();
        chapterListWindow.setData(catalog);
        NotePage currentChapter = mPresenter.getCurrentNotePage();
        chapterListWindow.setSelectedChapter(currentChapter);
        // Both list colours pass through Util.getNightColor before use.
        int colorBg = Util.getNightColor(APP.getResources().getColor(R.color.menu_color_list_bg));
        int colorChapterListText = Util.getNightColor(APP.getResources().getColor(R.color.color_common_text_secondary));
        chapterListWindow.initColor(colorBg, colorChapterListText);
        chapterListWindow.setListenerWindowStatus(new ListenerWindowStatus() {
            @Override
            public void onOpened(int id) {
            }

            @Override
            public void onClosed(int id) {
                chapterListWindow = null;
            }
        });
        chapterListWindow.setListenerItemClick(new WindowUINotebookChapList.ListenerItemClick() {
            @Override
            public void onItemClick(final NotePage data, int pos) {
                mPresenter.toPage(data.mPageNum);
                mControl.dissmiss(900000008);
            }
        });
        // The list is shown only when nothing is already showing under that id, so a second
        // request does not stack windows.
        if (!mControl.isShowing(900000008))
            mControl.show(900000008, chapterListWindow);
    }


    /**
     * Collects the bottom views of whichever of the menu, brightness and settings windows are
     * present. The settings window reference is never cleared here, so it keeps contributing after
     * it closes. Returns null, not an empty list, when there are none.
     */
    public ArrayList<View> getBottomViews() {
        ArrayList<View> views = new ArrayList<>();
        if (notebookWindow != null && notebookWindow.getBottomView() != null)
            views.add(notebookWindow.getBottomView());
        if (brightWindow != null && brightWindow.getBottomView() != null)
            views.add(brightWindow.getBottomView());
        if (settingWindow != null && settingWindow.getBottomView() != null)
            views.add(settingWindow.getBottomView());
        if (views.size() <= 0)
            views = null;
        return views;
    }

    /**
     * Calls with the current type do nothing. Vertical mode detaches the snap helper so the list
     * scrolls freely. Horizontal mode attaches it so each fling settles on one page. The choice is
     * persisted through NoteBitmapUtils, and items are rebound so they lay out for the new axis.
     */
    public void setPageTurnType(int type) {
        if (pageTurnType != type) {
            pageTurnType = type;
            NoteBitmapUtils.setPageTurnType(pageTurnType);
            if (pageTurnType == NoteBitmapUtils.PAGE_TURN_TYPE_VERTICAL) {
                snapHelper.attachToRecyclerView(null);
                layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            } else {
                snapHelper.attachToRecyclerView(contentView);
                layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Prefers the first fully visible page. When every visible page is partly cut off it falls
     * back to the first partly visible one, which is RecyclerView.NO_POSITION only when no item is
     * visible at all.
     */
    public int getCurrentShowPosition() {
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == RecyclerView.NO_POSITION)
            position = layoutManager.findFirstVisibleItemPosition();
        return position;
    }

    public void smoothScrollToPosition(int position) {
        // Clamps into the page range before scrolling: with 10 pages, -3 becomes 0 and 12 becomes
        // 9.
        position = position < 0 ? 0 : position;
        position = position >= mPresenter.getPageCount() ? mPresenter.getPageCount()-1 : position;
        contentView.smoothScrollToPosition(position);
        // The bar is refreshed right away, before the smooth scroll has moved. The idle scroll
        // state refreshes it again when the scroll ends.
        updateBottomInfo();
    }

    public void scrollToPosition(int position) {
        position = position < 0 ? 0 : position;
        position = position >= mPresenter.getPageCount() ? mPresenter.getPageCount()-1 : position;
        // The jump is applied on the next layout pass, so the bar refresh is posted to run after
        // it and read the new current page.
        contentView.scrollToPosition(position);
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                updateBottomInfo();
            }
        });
    }

    private void refreshNetworkInfo() {
        updateNetworkType();
    }

    public void updateBottomInfo() {
        // Formats current and total pages from the presenter, for example page 3 of 12 becomes
        // 第3页/共12页.
        String info = "第" + mPresenter.getCurrentNotePageNum() + "页/共" + mPresenter.getPageCount() + "页";
        bottomInfoView.updateChapterPosition(info);
    }

    private void updateNetworkType() {
        // Guards against being called before onCreateView has set the bottom view.
        if (bottomInfoView != null) {
            bottomInfoView.updateNetworkType(CartoonUtil.getNetworkType());
        }
    }

    public void showFirstPageTip() {
        APP.showToast(R.string.notebook_tip_already_first_page);
    }

    public void showLastPageTip() {
        APP.showToast(R.string.notebook_tip_already_last_page);
    }

    public void saveBookReadPercent() {
        mPresenter.save();
    }

    /**
     * The null check prevents double registration across repeated onResume calls.
     * ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current battery
     * level at once.
     */
    private void registerTimeReceiver() {
        if (timeBatteryReceiver == null) {
            timeBatteryReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (Intent.ACTION_TIME_TICK.equals(action)) {
                        bottomInfoView.updateInforTime();
                    } else if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                        // Missing extras default to level 0 out of 100.
                        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                        bottomInfoView.updateInforBattery(level, scale);
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_TIME_TICK);
            filter.addAction(Intent.ACTION_BATTERY_CHANGED);
            getActivity().registerReceiver(timeBatteryReceiver, filter);
            updateBottomInfo();
        }
    }

    private void unregisterTimeReceiver() {
        // Failures while unregistering are only logged. The field is cleared only when
        // unregistering succeeds.
        try {
            if (timeBatteryReceiver != null) {
                getActivity().unregisterReceiver(timeBatteryReceiver);
                timeBatteryReceiver = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Finishes without setting a result or saving, unlike finish(), which does both. Both apply
     * the same exit animation.
     */
    public void exit() {
        getActivity().finish();
        Util.overridePendingTransition(getActivity(), 0, R.anim.anim_book_read_out);
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume re-applies the fullscreen flags, starts the time/battery receiver, re-arms
        // the rest reminder from the current config, re-applies brightness and refreshes the
        // network state. Each of these may have changed while the fragment was paused.
        applyWindowFlags();
        registerTimeReceiver();
        scheduleRestReminder();
        activity.setBrightnessToConfig();
        closeNavigationBarExt();
        updateNetworkType();
        readStat.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Progress is saved on every pause. The reminder, the receiver and read timing are stopped
        // to mirror onResume.
        mPresenter.save();
        cancelRestReminder();
        unregisterTimeReceiver();
        readStat.pause();
    }


    @Override
    public void onStop() {
        super.onStop();
        // Reports the read-duration record when the fragment is no longer visible.
        readStat.event(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void finish() {
        finishWithResult();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        closeNavigationBarExt();
    }

    /**
     * Hides the navigation bar only when none of the four listed window ids is showing, so an open
     * popup keeps it visible.
     */
    public void closeNavigationBarExt() {
        if (!mControl.isShowing(900000001)
                && !mControl.isShowing(900000000)
                && !mControl.isShowing(800000000)
                && !mControl.isShowing(900000004)) {
            SystemBarUtil.closeNavigationBar(getActivity());
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch-down calls the activity's restScreenOn, the same call made in onCreate.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            activity.restScreenOn();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            activity.restScreenOn();
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While any window is showing, the volume keys return false and are left unhandled.
        // Otherwise they turn pages only when volume paging is enabled and pages are loaded: down
        // goes forward, up goes back. All other cases fall through to the base handler.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (mControl.hasShowWindow()) {
                return false;
            }
            if (ConfigMgr.getInstance().getReadConfig().mEnableVolumeKey
                    && mPresenter.getNotePages() != null && mPresenter.getPageCount() > 0) {
                mPresenter.toNextPage();
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (mControl.hasShowWindow()) {
                return false;
            }
            if (ConfigMgr.getInstance().getReadConfig().mEnableVolumeKey
                    && mPresenter.getNotePages() != null && mPresenter.getPageCount() > 0) {
                mPresenter.toPrePage();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    private void applyWindowFlags() {
        // Does nothing while the menu is open, so the bar state set up by toggleMenu is not
        // overridden. Otherwise the window is set fullscreen or forced non-fullscreen according to
        // the show-system-bar setting.
        boolean isShowMenu = mControl.hasShowMenu();
        if (!isShowMenu) {
            if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                systemBarTint = SystemBarUtil.getSystemBar(getActivity(), true);
            } else {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                SystemBarUtil.setSystemBarNoFull(getActivity());
            }
        }
    }

    private void finishWithResult() {
        // Saves first so the page position is stored before the activity finishes. Result code 4
        // is set on both the fragment and the activity.
        mPresenter.save();

        Intent intent = new Intent();

        setResult(4, intent);
        getActivity().setResult(4, intent);

        getActivity().finish();
        Util.overridePendingTransition(getActivity(), 0, R.anim.anim_book_read_out);
    }

    private boolean isImmersive2() {
        return ConfigMgr.getInstance().getReadConfig().isImmersive();
    }

    /**
     * Clears any pending reminder before re-arming it so only one is queued. A non-positive
     * interval leaves it off.
     */
    private void scheduleRestReminder() {
        getHandler().removeMessages(451);
        long time_ = ConfigMgr.getInstance().getReadConfig().mRestMindTime;
        if (time_ > 0) {
            getHandler().sendEmptyMessageDelayed(451, 60 * 1000 * time_);
        }
    }

    private void cancelRestReminder() {
        getHandler().removeMessages(451);
    }

    /**
     * Maps the three page-action codes to previous page, menu toggle and next page. Any other
     * value, including the 0 from a null payload, does nothing.
     */
    private void handleMenuAction(int action) {
        switch (action) {
            case 910022:
                mPresenter.toPrePage();
                break;
            case 910023:
                toggleMenu();
                break;
            case 910024:
                mPresenter.toNextPage();
                break;
            default:
                break;
        }
    }

}
