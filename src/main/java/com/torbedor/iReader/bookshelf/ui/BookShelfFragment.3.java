package com.torbedor.iReader.bookshelf.ui;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.AppRunState;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.item.BookHolder;
import com.torbedor.iReader.bookshelf.manager.NotificationSwitchManager;
import com.torbedor.iReader.bookshelf.manager.PriceRemindManager;
import com.torbedor.iReader.bookshelf.manager.ShelfSyncManager;
import com.torbedor.iReader.bookshelf.ui.bookDetail.BookDetailWindow;
import com.torbedor.iReader.guide.GuidePopupManager;
import com.torbedor.iReader.guide.GuideStateHelper;
import com.torbedor.iReader.plugin.dync.UrlRouter;
import com.torbedor.iReader.sign.DigestData;
import com.torbedor.iReader.sign.ReadTimeLayout;
import com.torbedor.iReader.sign.SignBlock;
import com.torbedor.iReader.sign.SignController;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.toolbar.ZYToolbar;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.OpenBookView;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookShelfPresenter;
import com.torbedor.iReader.ui.view.ThemeGradientDrawable;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ProgressDialogHelper;
import com.torbedor.iReader.ui.view.widget.titlebar.TitleBar;
import com.torbedor.iReader.ui.window.WindowControl;
import com.torbedor.iReader.uploadicon.AvatarFrameManager;
import com.torbedor.iReader.voice.media.PlayStateCallback;
import com.torbedor.iReader.voice.media.VoicePlayer;
import java.util.Map;

import anim.VoiceAnimDrawable;
import app.valvivio.task.ReadOrderDispatcher;
import app.bookshelf.BookShelfChangeListener;
import app.bookshelf.RootViewProvider;
import mine.MineActManager;
import app.popup.PopupQueue;

/**
 * This is the bookshelf screen. It builds its view tree in code: a background, a head parent
 * holding the header and book grid, and an overlaid toolbar. It also acts as the sign-in block
 * callback target.
 */
public class BookShelfFragment extends BaseFragment<BookShelfPresenter>
        implements SignBlock {
    private static final int DEFAULT_GAP_PX = Util.dipToPixel2(APP.getAppContext(), 5);
    private SignController mSignManager;

    private long animDuration = 250;
    private long shortAnimDuration = 150;

    // 阅读时长
    private ReadTimeLayout readTimeLayout;

    // 是否需要显示引导层
    private boolean isHeadShown;

    private GuidePopupManager guideHelper;


    private RootViewProvider folderDataListener;
    protected ZYDialog dialog;
    protected ZYDialog mSecondDialog;

    // 全局的background
    private FrameLayout backgroundLayout;
    private FrameLayout rootLayout;
    private OpenBookView openBookView;

    // 工具栏
    private ZYToolbar mToolbar;

    private TextView mFoldOnlyCountText;
    private TextView titleText;
    protected WindowControl windowControl;
    public ShelfMode mShelfMode = ShelfMode.Normal;
    private ProgressDialogHelper progressDialogHelper;

    private ViewShelfHeadParent headParent;
    private ViewGridBookShelf gridBookShelf;
    private BookShelfGridAdapter shelfAdapter;
    private int gridColumnCount;
    private TitleBar titleBar;
    private int editBarHeight;

    private View bottomView;
    private View bottomCover;
    private View editBarView;
    private BottomRelativeLayout bottomLayout;
    private LinearLayout bottomLayout2;
    private RelativeLayout bottomLayout3;
    private RelativeLayout dragBarLayout;
    private View dragBarView;

    private BookHolder clickedHolder = null;
    private String currentFolderId;
    private View cloudSlidBarView;

    private BookShelfFrameLayout folderFrame;
    private BookShelfFrameLayout folderOnlyFrame;

    private View decorationView;
    // 动画播放
    private VoiceAnimDrawable dragHelper;
    private PlayStateCallback playStateCallback;

    private MenuItem editMenuItem;

    private boolean isAnimating = false;
    private boolean isBottomAnimating = false;
    private boolean isSortDialogShown = false;
    private int animDelay = 0;

    private BookDetailWindow bookDetailPresenter = null;
    private Dialog bookDetailDialog = null;

    interface DismissListener {
        void doDismissPost();

        void doDismissPrev();
    }

    private static final Object lock = new Object();

    // Folder 操作摸态
    public enum ShelfMode {
        Normal, // 普通模式
        Edit_Normal, // 编辑模式
        Eidt_Drag, // 拖动模式
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOG.time("Fragmetn onCreateView");
        // Every new view starts with an empty selection and in normal mode, whatever a previous
        // view left behind.
        BookShelfSelection.getInstance().clear();
        BookShelfSelection.getInstance().setShelfMode(ShelfMode.Normal);

        rootLayout = new FrameLayout(getActivity());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        rootLayout.setLayoutParams(layoutParams);

        backgroundLayout = new FrameLayout(getActivity());
        backgroundLayout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));


        headParent = new ViewShelfHeadParent(getActivity());
        FrameLayout.LayoutParams layoutParams1 = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        headParent.setLayoutParams(layoutParams1);
        headParent.setHeadChangedListener(mHeadChangedListener);
        headParent.init(getActivity());
        rootLayout.addView(headParent, layoutParams1);

        initGridView();

        // Despite its name, this holds a pixel height from bookshelf_titlebar_height, not a column
        // count. It becomes the toolbar height and the cap for the toolbar slide.
        gridColumnCount = getResources().getDimensionPixelSize(R.dimen.bookshelf_titlebar_height);
        editBarHeight = getResources().getDimensionPixelSize(R.dimen.bookshelf_editbar_height);

        int top = 0;
        if (getIsImmersive()) {
            top = Util.getStatusBarHeight();
        }

        //设置headerlayout
        mTopOffset = getResources().getDimensionPixelSize(R.dimen.sign_layout_height);
        ViewHeadLayout viewHeadLayout = new ViewHeadLayout(getActivity());
        // Header height is sign layout height + title bar height + default top padding + status
        // bar height (immersive only). This reads gridColumnCount before the status bar height is
        // added to it below.
        FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                (mTopOffset + gridColumnCount
                        + getResources().getDimensionPixelOffset(R.dimen.bookshelf_default_top_padding)) + top);
        viewHeadLayout.setLayoutParams(layoutParams2);

        headParent.addView(viewHeadLayout, layoutParams2);
        headParent.setViewHeadLayout(viewHeadLayout);
        headParent.setmGridBookShelf(gridBookShelf);

        //工具栏
        mToolbar = new ZYToolbar(getActivity());
        mToolbar.setBackgroundColor(Color.TRANSPARENT);
        mToolbar.setNavigationIcon(null);
        mToolbar.inflateMenu(R.menu.menu_bookshelf_normal);
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return onMenuItemSelected(item);
            }
        });
        editMenuItem = mToolbar.getMenu().findItem(R.id.actionbar_bookshelf_search);

        // With a transparent status bar, the status bar height goes into the toolbar height, its
        // top padding and the grid's top padding, so content starts below the status bar.
        if (((ActivityBase) getActivity()).isTransparentStatusBarAble()) {
            gridColumnCount += Util.getStatusBarHeight();
            mToolbar.setPadding(mToolbar.getPaddingLeft(), mToolbar.getPaddingTop() + Util.getStatusBarHeight(), Util.dipToPixel2(20), mToolbar.getPaddingBottom());
            gridBookShelf.setPaddingTop(gridBookShelf.getTopOffset() + Util.getStatusBarHeight());
        }

        readTimeLayout = new ReadTimeLayout(getActivity());
        Toolbar.LayoutParams params = new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT, Toolbar.LayoutParams.WRAP_CONTENT);
        params.leftMargin = Util.dipToPixel2(20);
        mToolbar.addCustomView(readTimeLayout, params);
        // Integer division by 60 drops the remainder, e.g. 125 gives 2.
        readTimeLayout.setReadTimeText(Util.getTodayReadingTime() / 60);

        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, gridColumnCount);
        rootLayout.addView(mToolbar, fl);
        initTheme();

        registerForContextMenu(gridBookShelf);
        showBookCityWindowIfNeeded();
        ShelfTableCreator.initShelfItemTable(true);

        // The sign header opens only in normal mode. Otherwise the head is reset to its top
        // position.
        if (mSignManager.isNeedShowSign() && mShelfMode == ShelfMode.Normal) {
            gridBookShelf.smoothScrollToPosition(0);
            headParent.setGuideMode(true);
            headParent.showHeaderLayout();
        } else {
            headParent.scrollTo(0, 0);
        }

        // This captures the guide state once per view creation. The scroll listener checks it
        // again, so a guide already shown elsewhere is not repeated.
        isHeadShown = GuideStateHelper.needShowGuide("guide10");
        initScrollListener();
        addThemeViews();
        LOG.time("Fragmetn onCreateView End");
        return rootLayout;
    }

    private void initGridView() {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        gridBookShelf = new ViewGridBookShelf(getActivity());
        gridBookShelf.setLayoutParams(layoutParams);
        gridBookShelf.setCacheColorHint(0);

        gridBookShelf.setClipChildren(false);
        gridBookShelf.setClipToPadding(false);

        gridBookShelf.setColumnWidth(IreaderApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.bookshelf_gridview_item_with));
        gridBookShelf.setFadingEdgeLength(0);
        gridBookShelf.setHorizontalSpacing(IreaderApplication.getInstance().getResources().getDimensionPixelOffset(R.dimen.bookshelf_gridview_item_horizontalSpacing));
        gridBookShelf.setSelector(R.color.transparent);
        gridBookShelf.setNumColumns(ViewGridBookShelf.AUTO_FIT);
        gridBookShelf.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);

        // 关闭快速滚动条
        gridBookShelf.setFastScrollEnabled(false);
        // 取消水波纹
        gridBookShelf.setOverScrollMode(View.OVER_SCROLL_NEVER);
        //设置listener
        gridBookShelf.setBookShelfFragment(this);
        gridBookShelf.setIdrawCompleteListener(mDrawCompleteListener);
        gridBookShelf.setOnBookItemClickListener(mBookClickListener);
        gridBookShelf.setmILongClickListener(mLongClickListener);
        gridBookShelf.setScrollingCacheEnabled(false);
        gridBookShelf.setVerticalScrollBarEnabled(false);
        gridBookShelf.setHorizontalScrollBarEnabled(false);

        gridBookShelf.setHeadParent(headParent);
        shelfAdapter = new BookShelfGridAdapter(getActivity());
        gridBookShelf.setAdapter(shelfAdapter);

        gridBookShelf.setiNotifyListener(new BookShelfChangeListener() {
            @Override
            public void onBookShelfChange() {
                changeCursor(true);
            }
        });
        headParent.addView(gridBookShelf, layoutParams);
    }

    private void initScrollListener() {
        APP.setPauseOnScrollListener(gridBookShelf, new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The guide shows only when scrolling stops, no popup window is up, the guide was
                // wanted at creation (isHeadShown) and is still wanted now.
                if (scrollState == SCROLL_STATE_IDLE && !PopupQueue.getInstance().isShowWindow()
                        && isHeadShown && GuideStateHelper.needShowGuide("guide10")) {
                    if (mShelfMode == ShelfMode.Normal) {
                        // This guards against a column count that is not yet positive. It then
                        // requires the first visible item to be at least two rows down: with 3
                        // columns, index 6 or more.
                        if (gridBookShelf.getNumColumns() > 0) {
                            int row = 2;
                            int index = view.getFirstVisiblePosition();
                            if (index >= gridBookShelf.getNumColumns() * row) {
                                if (null == guideHelper) {
                                    guideHelper = new GuidePopupManager();
                                }
                                guideHelper.postShow(getActivity(), rootLayout, "guide10");
                            }
                        }
                    }
                }
            }


            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                int y = 0;
                if (view.getChildAt(0) == null) {
                    y = 0;
                } else {
                    y = view.getChildAt(0).getTop();
                }

                if (decorationView != null) {
                    // The decoration is moved from the raw first-child top, before y is clamped
                    // below. The distance is floored at 0 so the decoration never moves down.
                    int scrollDistance = -y + view.getFirstVisiblePosition() * BookImageView.BKSH_IMAGE_VIEW_HEIGHT + gridBookShelf.getTopOffset();
                    if (scrollDistance < 0) {
                        scrollDistance = 0;
                    }
                    decorationView.setTranslationY(-scrollDistance);
                }

                // From here on, a first child partly above the top counts as 0.
                if (y < 0) {
                    y = 0;
                }
                if (headParent.getScrollY() >= 0) {
                    if (firstVisibleItem == 0) {
                        // The ratio is divided by editBarHeight and multiplied back, so the net
                        // slide is paddingTop - y clamped to [0, gridColumnCount]. Example:
                        // padding 300, y 250, cap 150 gives a 50 px shift up. The slide is updated
                        // only while the first item is visible.
                        float topBarTranslationY = Math.max(0,
                                Math.min((gridBookShelf.getPaddingTop() - y) * 1.0f / editBarHeight,
                                        gridColumnCount * 1.0f / editBarHeight));
                        setToolbarTranslationY(-topBarTranslationY * editBarHeight);
                    }
                } else {
                    setToolbarTranslationY(0);
                }
                if (backgroundLayout != null) {
                    // The background moves up by the grid scroll offset, kept between 0 and its
                    // own height, so it never slides past itself.
                    int contentTranslationY = -Math.min(Math.max(0, getGridViewScrollOffset()), backgroundLayout.getHeight());
                    setContentTranslationY(contentTranslationY);
                }
            }
        });
    }

    /**
     * 发送日历卡点击埋点
     */
    private void sendCalendarClickEvent() {

        EventMapData data = new EventMapData();
        data.page_type = "digest";
        data.page_name = "日历";
        data.page_key = "";
        data.cli_res_type = "calendar";
        data.cli_res_name = "日历";
        Util.clickEvent(data);
    }

    private void sendDigestClickEvent(DigestData digestData) {
        EventMapData data = new EventMapData();
        data.page_type = "digest";
        data.page_name = digestData.mDigest;
        data.page_key = digestData.mID;
        data.cli_res_type = "digest";
        data.cli_res_name = "书摘";
        Util.clickEvent(data);
    }


    /**
     * 打开书摘页fragment
     */
    private void openDigestFragment(DigestData digest, DigestData calendarDigest, int locationType) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("data_digest", digest);
        bundle.putSerializable("data_calendar", calendarDigest);
        bundle.putInt("location_where", locationType);
        BaseFragment fragment = UrlRouter.getPluginFragment(UrlRouter.makePluginUrl("pluginwebdiff_freebookshelfcard") + "/DigestFragment", bundle);
        // The digest page opens only if the plugin lookup returns a fragment; otherwise nothing
        // happens.
        if (fragment != null) {
            getCoverFragmentManager().startFragment(fragment);
        }
    }

    private int mTopOffset;

    public int getGridViewScrollOffset() {
        int mOffset = 0;
        // This expects a positive column count, since it divides by it. Example: position 9 with 3
        // columns gives 3 rows. With image height 400, first child top -50 and top padding 200,
        // the offset is 1200 + 50 + 200 = 1450.
        int mScrollRows = gridBookShelf.getFirstVisiblePosition() / gridBookShelf.getNumColumns();
        View mFirstItem = gridBookShelf.getChildAt(0);
        if (mFirstItem != null) {
            mOffset = -mFirstItem.getTop();
        }
        return BookImageView.mImageViewHeight * mScrollRows + mOffset + gridBookShelf.getPaddingTop();
    }


    /**
     * 添加主题
     */
    private void addThemeViews() {
        initBackground();
        addThemeView(headParent);
        addThemeView(readTimeLayout);
        addThemeView(gridBookShelf, "paddingBottom", R.dimen.bookshelf_content_padding_bottom);
        addThemeView(mToolbar, "background", R.drawable.theme_global_view_background);
    }

    @Override
    public void onThemeChanged(boolean isTransparentStatus) {
        super.onThemeChanged(isTransparentStatus);
        // 全局backGround的适配
        initBackground();
        ThemeUtil.setViewBackground(titleBar);
        if (cloudSlidBarView != null && bottomLayout2 != null) {
            cloudSlidBarView.setBackgroundDrawable(ThemeManager.getInstance().getDrawable(R.drawable.cloud_slid_bar_layer));
        }
        bottomLayout2 = null;
        initTheme();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    private void initBackground() {
        backgroundLayout.setBackgroundDrawable(new ThemeGradientDrawable(
                ThemeManager.getInstance().getColor(R.color.theme_window_gradient_start_color),
                ThemeManager.getInstance().getColor(R.color.theme_window_gradient_center_color),
                ThemeManager.getInstance().getColor(R.color.theme_window_gradient_end_color)));
        rootLayout.setBackgroundColor(getResources().getColor(R.color.theme_window_background_color));
        // On theme changes only the drawable is replaced. The layout is added once, at index 0, so
        // it stays behind the head parent and toolbar. A view that already has a parent cannot be
        // added again.
        if (backgroundLayout.getParent() == null) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            if (((ActivityBase) getActivity()).isTransparentStatusBarAble()) {
                lp.topMargin = Util.getStatusBarHeight();
            }
            rootLayout.addView(backgroundLayout, 0, lp);
        }
    }

    private void setToolbarTranslationY(float y) {
        mToolbar.setTranslationY(y);
    }

    private void setContentTranslationY(float y) {
        backgroundLayout.setTranslationY(y);
    }

    @Override
    public View findViewById(int id) {
        return rootLayout.findViewById(id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialogHelper = new ProgressDialogHelper(getActivity());
        mSignManager = SignController.getInstance();
        mSignManager.setSignListener(this);
        mSignManager.onCreate(getActivity());

        playStateCallback = new ListenPlayStateListener();
        // Any Throwable from registering the play callback is caught and printed, so onCreate
        // still finishes the setup below.
        try {
            VoicePlayer.getInstance().addPlayStateCallback(playStateCallback);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // This 1000 lasts only until the end of the first onResume, which resets it to 0. Only
        // code that runs before that reset in the first resume sees the delay.
        animDelay = 1000;
        // State 2 is handled only here. A recovery recorded less than 60 seconds ago just moves
        // the state to 1. Math.abs makes a recorded time up to 60 seconds in the future count as
        // recent too. For example, 30000 ms apart stays below 60000, so no book is reopened.
        if (AppRunState.getCurrentState() == 2) {
            long time = SPHelperTemp.getInstance().getLong("state_recover_time", 0);
            long nowTime = System.currentTimeMillis();
            if (Math.abs(nowTime - time) < 60 * 1000L) {
                AppRunState.setCurrentState(1);
            } else {
                // An older recovery reopens the last book. The holder is restored first, because
                // launchBookReader runs 20 ms later and reads clickedHolder.
                clickedHolder = AppRunState.getCurrBookHolder((ActivityBase) getActivity());
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        launchBookReader(false, false);
                    }
                }, 20);
            }
        }
        AvatarFrameManager.getInstance().requestData();
        MineActManager.fetch(null);
        PriceRemindManager.getInstance().init();
    }

    @Override
    public void onStart() {
        if (gridBookShelf != null) {

        }
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The database is opened before the cursor is rebuilt from it.
        DBAdapter.getInstance().open();
        LOG.time("changeCursor");
        changeCursor();
        LOG.time("changeCursor2");
        // A folder left open is reloaded with current data on return.
        if (folderFrame != null && folderFrame.getVisibility() == View.VISIBLE) {
            reopenFolder(currentFolderId, true);
        }
        isAnimating = false;
        isBottomAnimating = false;
        showBookCityWindowIfAllowed();
        animDelay = 0;
        mSignManager.onResume();
        if (dragHelper != null) {
            dragHelper.startAnim();
        }

        // This is a one-shot flag, cleared before use. A showing detail dialog is closed, and it
        // is reopened only if the selection still has books.
        if (BookShelfSelection.getInstance().mRefreshBookDetail) {
            BookShelfSelection.getInstance().mRefreshBookDetail = false;
            if (bookDetailPresenter != null && bookDetailDialog != null && bookDetailDialog.isShowing()) {
                bookDetailDialog.dismiss();
                if (BookShelfSelection.getInstance().getEditSize() > 0) {
                    showBookDetailDialog();
                }
            }
        }
        ReadOrderDispatcher.getInstance().setCurrFeeSuccess(false);
        NotificationSwitchManager.onResume(getActivity());
        if (readTimeLayout != null && readTimeLayout.getVisibility() != View.VISIBLE) {
            readTimeLayout.setVisibility(View.VISIBLE);
        }
        PriceRemindManager.getInstance().checkRemindBooksInfo();


        Map<String, String> param = new ArrayMap<>();
        param.put("page_type", "bookshelf");
        param.put("page_name", "书架页");
        param.put("cli_res_type", "show");
        BEvent.showEvent(param, true, null);
    }

    private void updatePlayingState(final int bookId, final boolean isPlay) {
        if (shelfAdapter != null) {
            // Play state callbacks are moved onto the UI thread before touching views. The adapter
            // is checked again inside the posted task. The current animation drawable is ended and
            // dropped, so a later onVoicePlaying supplies a new one.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (dragHelper != null) {
                        dragHelper.endAnim();
                        dragHelper = null;
                    }
                    ShelfSyncManager.getInstance().updatePlaying(bookId, isPlay);
                    if (shelfAdapter != null) {
                        shelfAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    public void onVoicePlaying(VoiceAnimDrawable drawable) {
        dragHelper = drawable;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (dragHelper != null) {
            dragHelper.endAnim();
        }
        // Pausing with the edit bar attached removes it from the toolbar. It also clears the
        // bottom animation, cancels the pending toolbar runnable and resets the sort-dialog flag,
        // so the next resume starts without them.
        if (editBarView != null && editBarView.getParent() != null && mToolbar != null) {
            if (bottomView != null) {
                bottomView.clearAnimation();
            }
            if (mToolbarViewRunnable != null) {
                getHandler().removeCallbacks(mToolbarViewRunnable);
            }
            isSortDialogShown = false;
            mToolbar.removeView(editBarView);
            editBarView = null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The open-book view is hidden on stop so its animation is not left showing on return.
        if (openBookView != null) {
            openBookView.clearAnimation();
            openBookView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This is set only when the activity implements RootViewProvider and stays null otherwise.
        // The cast below assumes an ActivityBase.
        if (activity instanceof RootViewProvider) {
            folderDataListener = (RootViewProvider) activity;
        }
        windowControl = ((ActivityBase) activity).getWindowControl();
    }

    @SuppressLint("InflateParams")
    private void initFolderOnlyView() {
        // The folder-only view is inflated once and reused. It has no parent at inflation, so the
        // count text gets explicit params with editBarHeight as its height, plus status bar top
        // padding when the bar is transparent.
        if (folderOnlyFrame == null) {
            folderOnlyFrame = (BookShelfFrameLayout) ((LayoutInflater) APP.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.bookshelf_folder_only, null, false);
            bottomLayout3 = (RelativeLayout) folderOnlyFrame.findViewById(R.id.bookshelf_folder_only_ll);

            dragBarView = folderOnlyFrame.findViewById(R.id.move_to_folder_view_bg);
            mFoldOnlyCountText = (TextView) folderOnlyFrame.findViewById(R.id.title_selected_books);
            mFoldOnlyCountText.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, editBarHeight));
            if (((ActivityBase) getActivity()).isTransparentStatusBarAble()) {
                mFoldOnlyCountText.setPadding(mFoldOnlyCountText.getPaddingLeft(), Util.getStatusBarHeight(), mFoldOnlyCountText.getPaddingRight(), mFoldOnlyCountText.getPaddingBottom());
            }
            folderOnlyFrame.setmIClickShadowAreaListener(mShadowClickListener);
            dragBarLayout = (RelativeLayout) bottomLayout3.findViewById(R.id.folder_only_top_bar);
            dragBarLayout.setOnClickListener(mFolderTopBarClickListener);


        }
    }
}
