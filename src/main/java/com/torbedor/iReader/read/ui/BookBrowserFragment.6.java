package com.torbedor.iReader.read.ui;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.support.v4.app.FragmentActivity;
import android.text.format.Time;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchLoadCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.account.ui.ReadTimeUploader;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.module.idriver.business.IReadWidget;
import com.torbedor.iReader.read.Book.AbstractBook;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read;
import com.torbedor.iReader.read.Core.RenderConfig;
import com.torbedor.iReader.read.Search.Searcher;
import com.torbedor.iReader.read.Tts.TTSController;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.ScreenUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookBrowserPresenter;
import com.torbedor.iReader.ui.window.WindowBase;
import app.reader.list.ChapterListController;
import java.lang.reflect.Field;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class  BookBrowserFragment extends BaseFragment<BookBrowserPresenter> implements JNIChapterPatchLoadCallback,
        JNIEventCallback, JNITokenLoader, GlobalObserver.EpubFontSwitchObserver, BookBrowserCallback {

    class BundleKeys
    {
        final static String callbackKey = "callback";
        final static String dataKey = "data";
        final static String beforeCloseKey = "before_close";
        final static String locationKey = "location";
    }

    public static boolean mIsNeedRefresh = false;
    public AbstractBook mBook;
    public LayoutCore mCore;
    public BookView mBookView;
    public ConfigChanger mConfigChanger;

    private int lastChapterId = -1;
    private int curChapterId = -1;
    private ChapterListController bookLoader;
    private Time currentTime = new Time();

    private boolean isLoading;
    private PageSwitcher pageSwitcher;
    private boolean isPaused;
    private boolean isVisible;
    private boolean flagO;
    private boolean flagZ;
    private MotionEvent mDownEvent = null;//Self Closed Viewpager dispatchTouch ACTION_POINTER_DOWN
    public MotionEvent mMutilDownEventGallery = null;//Self Closed Viewpager dispatchTouch ACTION_POINTER_DOWN
    private MotionEvent lastMotionEvent = null;//Self Closed Viewpager dispatchTouch ACTION_DOWN
    private boolean isGalleryTouching = false;
    private GalleryManager galleryManager;
    private ImagePreviewView bookMarkHelper;
    private HighLighter highLighter;
    private IdeaManager ideaManager;  //Idea管理类
    private int[] mPadding = new int[] { 0, 0, 0, 0 };
    private int infobarExtraHeight = Util.dipToPixel2(6);
    private Rect contentRect;
    private View mContentView;
    private Searcher searcher;//搜索引擎
    private GestureDetector gestureDetector;
    private View.OnKeyListener keyListener;
    private WindowBase baseWindow;
    private TTSController ttsController;
    private Activity_BookBrowser_TXT activity;
    private BroadcastReceiver actionReceiver;
    private String endPosition;

    private boolean isLoadingbook;
    private boolean isDrmChecked;
    //书籍高亮
    private BookHighLight highLight;
    private long highLightId;

    //IReader
    private IReadWidget readWidget;
    private float brightness;

    private void applyConfig() {
        ConfigMgr config = ConfigMgr.getInstance();
        config.load();
        Config_Read rc = config.getReadConfig();
        RenderConfig renderCfg = rc.buildRenderConfig();

        // The minimum move is 1.5 times the touch slop, for example a slop of 8px gives 12px.
        core.setMinMoveDistance((int) (1.5 * ViewConfiguration.get(getActivity()).getScaledTouchSlop()));
        mCore.setConfigEffectMode(rc.mBookEffectMode);

        mCore.setConfigEnableFlag(rc.getEnableFlag());

        mCore.setConfigBg(renderCfg.getBgColor(), renderCfg.getBgImgPath(), renderCfg.isUseBgImgPath());
        mCore.setConfigFontColor(renderCfg.getFontColor());
        mCore.setConfigLineSpaceInnerPer(rc.mRead_Style.mLineSpace * 0.5f);
        mCore.setConfigLineSpacePer(rc.mRead_Style.mLineSpace);
        mCore.setConfigSectSpaceInnerPer(rc.mRead_Style.mSectSpace);
        mCore.setConfigSectSpacePer(rc.mRead_Style.mSectSpace);
        mCore.setConfigScrollMode(rc.mAutoScrollMode);
        mCore.setConfigScrollSpeed(rc.mAutoScrollSpeed);

        mCore.setConfigFontFamily(rc.mFontFamily);
        // When mFontEnFamily holds this fixed value, Latin text uses the same family as the main
        // text.
        if ("\u8ddf\u968f\u4e2d\u6587".equals(rc.mFontEnFamily)) {
            mCore.setConfigFontEnFamily(rc.mFontFamily);
        } else {
            mCore.setConfigFontEnFamily(rc.mFontEnFamily);
        }

        mCore.setConfigDefFontSize(renderCfg.getDefFontSize());
        mCore.setConfigFontSize(renderCfg.getFontSize());
        mCore.setConfigInfobarFontSize(renderCfg.getInfobarFontSize());
        mCore.setConfigActiveImageBorder(3.f);
        mCore.setConfigMargin(renderCfg.getMarginLeft(), renderCfg.getMarginTop(), renderCfg.getMarginRight(),
                renderCfg.getMarginBottom());
        // 自动在顶/底部留出padding
        boolean isScreenPortrait = true;
        boolean hasNav = false;
        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof ActivityBase) {
            hasNav = ((ActivityBase) activity).phoneHasNav();
            isScreenPortrait = APP.isScreenPortrait;
        }

        // Top padding is added on notched screens only when no info bar or system bar fills the
        // top and the book is not a fine book. In multi-window mode this applies only to the upper
        // window.
        boolean paddingTop = ScreenUtil.mIsDiffScreen && !rc.mEnableShowTopInfobar
                && !rc.mEnableShowSysBar && !isFineBook()
                && (isScreenPortrait || APP.isInMultiWindowMode && !APP.isInMultiWindowBottom);
        boolean paddingBottom = ScreenUtil.mIsDiffScreen && !rc.mEnableShowBottomInfobar
                && !hasNav && !isFineBook() && isScreenPortrait;

        boolean paddingRight = ScreenUtil.mIsDiffScreen && !hasNav && !isScreenPortrait;

        int paddingLeft = renderCfg.getPaddingLeft();
        int paddingRight_ = renderCfg.getPaddingRight();
        // 异形屏横屏时加大左右边距
        if (ScreenUtil.mIsDiffScreen && !isScreenPortrait) {
            // In landscape on notched screens, the left padding is at least 1.2 times mPadding[0],
            // for example 50 gives 60.
            paddingLeft = (int) Math.max(paddingLeft, mPadding[0] * 1.2);
        }
        if (paddingRight) {
            // Uses integer math: a default padding of 90 gives a minimum of 60.
            paddingRight_ = Math.max(ScreenUtil.mDefaultPadding * 2 / 3, paddingRight_);
        }

        mCore.setConfigPadding(paddingLeft, paddingTop ? ScreenUtil.mDefaultPadding : renderCfg
                .getPaddingTop(), paddingRight_, paddingBottom ? ScreenUtil.mDefaultPadding : renderCfg
                .getPaddingBottom());

        mCore.setConfigMiddleRidge(Util.dipToPixel(APP.getAppContext(), rc.mMiddleRidgeWidth));
        mCore.setConfigLowMemory(DeviceInfor.isLowMemory(getActivity()));
        // These screens get a second info bar height that is 6dp taller, only in portrait without
        // a navigation bar.
        if (ScreenUtil.mIsDiffScreen && Util.isVivoPhone() && isScreenPortrait && !hasNav) {
            mCore.setConfigInfobarH(renderCfg.getInfoBarHeight(),
                    renderCfg.getInfoBarHeight() + infobarExtraHeight);
        } else {
            mCore.setConfigInfobarH(renderCfg.getInfoBarHeight());
        }
        // isLoading carries the vertical-layout choice: the opened book's final layout wins over
        // the saved setting. initHighLighter reads it too.
        if (mBook != null && mBook.isOpened()) {
            isLoading = mBook.isFinalVerticalLayout();
        } else {
            isLoading = rc.mIsVLayout;
        }
        mCore.setConfigIsVerticalLayout(isLoading);
        // The highlighter must know the current layout and surface size before the next draw.
        if (highLighter != null) {//需要知道最新版式
            highLighter.setIsVertical(isLoading);
            highLighter.setCurrentWidth(lastChapterId, curChapterId);
        }

        mConfigChanger = new ConfigChanger(mCore);

        // Centres the idea button on the surface width. The integer sum is halved before it
        // becomes a float, so width 1080 with a 120px button gives left 480 and right 600. Before
        // the first surface change (-1) it starts at half the display width.
        float left = (lastChapterId <= 0 ? DeviceInfor.DisplayWidth(getActivity()) : lastChapterId - APP
                .getResources().getDimensionPixelSize(R.dimen.txt_idea_bottom_width)) / 2;
        float right = left + APP.getResources().getDimensionPixelSize(R.dimen.txt_idea_bottom_width);
        // Until a surface height is known, the display height is used, minus the status bar when
        // the system bar is shown. The rect spans one info bar height above that bottom.
        float bottom = curChapterId <= 0 ? DeviceInfor.DisplayHeight(getActivity())
                - (ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar ? Util
                        .getStatusBarHeight() : 0) : curChapterId;
        float top = bottom - renderCfg.getInfoBarHeight();
        mCore.setInformationIdeaRectParam(new RectF(left, top, right, bottom));
        // The full serial progress is enabled only when mCustomReadProgressMode is 0.
        mCore.setEnableSerialFullProgress(ConfigMgr.getInstance().getReadConfig().mCustomReadProgressMode == 0 ? true : false);
    }

    private void updateForceFullscreen() {
        // Forces the full-screen background in landscape, or when height / width is at least 1.89.
        // For example, 1080x2160 gives 2.0, which forces it, and 1080x1920 gives about 1.78, which
        // does not.
        if (!activity.isScreenPortrait() || ((float) curChapterId / lastChapterId >= 1.89f)) {
            mCore.setForceFullscreenBgContainLayout(true);
        } else {
            mCore.setForceFullscreenBgContainLayout(false);
        }
    }

    private void initBookView() {
        mBookView = (BookView) mContentView.findViewById(R.id.bookview);

        // init core
        if (mCore == null) {
            mCore = new LayoutCore(mBookView);
            mCore.setEventCallback(this);
            mCore.setTokenLoader(this);
            applyConfig();
        }

        mCore.setFineBook(mBook.isFineBook());//告诉C++该书是否为精修书

        ttsController.setCore(mCore);

        // add search engine
        if (searcher == null) {
            searcher = new Searcher(mCore);
            initSearchListener();
        }

        //设置是否使用系统字体（epub书籍）
        if (mBook.isFineBook()) {
            //是否设置字体
            mCore.setIsMainTextUseSystemFont(ConfigMgr.getInstance().getReadConfig().mEnableEpubChangeFont);
        } else {
            mCore.setIsMainTextUseSystemFont(true);
        }

        mBookView.addCallBack(null);
        mBookView.addGLSurfaceHolderCallback(new BookView.SurfaceCallback() {

            @Override
            public void onSurfaceDestry() {

            }

            @Override
            public void onSurfaceCreate() {

            }

            @Override
            public void onSurfaceChange(SurfaceHolder holder, int format, int width, int height) {
                refreshPage(false);
            }
        });

        // The renderer is attached once per BookView. A reused view keeps its first renderer and
        // callbacks.
        if (!mBookView.getHasSetRender())
            mBookView.addRender(new GLSurfaceView.Renderer() {

                @Override
                public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                    mCore.onSurfaceCreate();
                }

                @Override
                public void onSurfaceChanged(GL10 gl, int width, int height) {
                    // The surface arguments are kept in lastChapterId and curChapterId as width
                    // and height, and the config is reapplied only when the size really changes.
                    // Clearing mIsNeedRefresh here stops onDrawFrame from applying the same config
                    // again.
                    if (lastChapterId != width || curChapterId != height) {
                        lastChapterId = width;
                        curChapterId = height;
                        applyConfig();
                        updateForceFullscreen();
                        mCore.onSurfaceChange(width, height);
                        mIsNeedRefresh = false;
                        flagO = true;
                    }
                }

                @Override
                public void onDrawFrame(GL10 glUnused) {
                    // mIsNeedRefresh is static and set from outside. The config is reapplied on
                    // the GL thread before the frame so the core never draws with stale settings.
                    if (mCore != null && mIsNeedRefresh) {
                        applyConfig();
                        mCore.onSurfaceChange(lastChapterId, curChapterId);
                        mIsNeedRefresh = false;
                    }
                    mCore.onSurfaceDrawFrame();
                    mBookView.notifyMainThreadGo();
                }
            });
    }

    /**
     * Requires mCore and mBook to be set, so this runs after initBookView.
     */
    private void initHighLighter() {
        if (highLighter == null) {
            highLighter = new HighLighter(getHandler());
        }
        highLighter.setIsVertical(isLoading);
        highLighter.setIdeaManager(ideaManager);
        highLighter.setCore(mCore);
        mCore.setCoreDrawCallback(highLighter);
        highLighter.setBookMarks(mBook.getBookMarkList());
        highLighter.setInsertAdListener(this);
    }

    private void initTouchListener() {
        //手势刷子
        gestureDetector = new TouchGestureDetector(new GestureEventListener());

        if (mBook == null || mBookView == null)
            return;

        mBookView.setLongClickable(true);
        mBookView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ttsController.resetTTSTime();

                final int action = event.getAction() & MotionEvent.ACTION_MASK;

                // 触击关闭
                if (action == MotionEvent.ACTION_DOWN) {
                    if (readWidget != null) {
                        readWidget.closeMenu();
                    }
                }

                int ptCount = event.getPointerCount();
                //Closed ViewPager Event
                if (ptCount > 1) {
                    //Bookmark
                    if (bookMarkHelper != null && (bookMarkHelper.getIsMutilPoint() || bookMarkHelper.isShow())) {
                        // Replays the stored pointer-down so the bookmark helper sees the start of
                        // the gesture. The copy came from MotionEvent.obtain, so it is recycled
                        // and cleared to be used only once.
                        if (mDownEvent != null) {
                            bookMarkHelper.onTouch(v, mDownEvent);
                            mDownEvent.recycle();
                            mDownEvent = null;
                        }
                        boolean onTouch = bookMarkHelper.onTouch(v, event);
                        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_DOWN
                                || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
                            bookMarkHelper.setIsMutilPoint(false);
                        }
                        return onTouch;
                    } else if (galleryManager != null && galleryManager.getCurrPinchImageView() != null) { // 放大查看图片
                        // The stored pointer-down is replayed to the pinch view once, then
                        // recycled, in the same way as the bookmark copy.
                        if (mMutilDownEventGallery != null) {
                            galleryManager.getCurrPinchImageView().onTouchEvent(mMutilDownEventGallery);
                            mMutilDownEventGallery.recycle();
                            mMutilDownEventGallery = null;
                        }
                        return galleryManager.getCurrPinchImageView().onTouchEvent(event);
                    } else if (action == MotionEvent.ACTION_POINTER_DOWN && ptCount == 2) {
                        if (mCore.onTwoFingerPress((int) event.getX(0), (int) event.getY(0), (int) event.getX(1),
                                (int) event.getY(1))) { // 触摸屏幕 优先处理2个手指
                            if (action == MotionEvent.ACTION_POINTER_DOWN) {
                                // This mutates the live event so the gesture detector drops the
                                // single-finger gesture already in progress once the core accepts
                                // the two-finger press.
                                event.setAction(MotionEvent.ACTION_CANCEL);
                                gestureDetector.onTouchEvent(event);//取消手势刷子
                            }
                            // The copies are taken after the live event was switched to
                            // ACTION_CANCEL, so each copy is set back to ACTION_POINTER_DOWN
                            // before it is stored for replay.
                            mDownEvent = MotionEvent.obtain(event);
                            mDownEvent.setAction(MotionEvent.ACTION_POINTER_DOWN);
                            mMutilDownEventGallery = MotionEvent.obtain(event);
                            mMutilDownEventGallery.setAction(MotionEvent.ACTION_POINTER_DOWN);
                            return true;
                        }
                    }
                }

                if (ptCount == 1) {
                    // 下面都是单手指的内容
                    if (galleryManager != null
                            && (event.getAction() != MotionEvent.ACTION_DOWN && isGalleryTouching || galleryManager
                                    .needHandTouchEvent(event))) {
                        // The gallery claims a gesture only on a later event, so it first gets the
                        // saved ACTION_DOWN copy and sees a complete sequence.
                        if (lastMotionEvent != null) {
                            galleryManager.onTouchEvent(lastMotionEvent);
                            lastMotionEvent.recycle();
                            lastMotionEvent = null;
                        }
                        boolean result = galleryManager.onTouchEvent(event);
                        if (result) {
                            // Stays true until cancel, up or outside, so the rest of a claimed
                            // gesture goes to the gallery even when needHandTouchEvent no longer
                            // matches.
                            isGalleryTouching = !(event.getAction() == MotionEvent.ACTION_CANCEL
                                    || event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_OUTSIDE);
                            return result;
                        }
                    } else {
                        isGalleryTouching = false;
                    }

                    if (action == MotionEvent.ACTION_DOWN && ptCount == 1) { //Closed ViewPager Event
                        lastMotionEvent = MotionEvent.obtain(event);
                        lastMotionEvent.setAction(MotionEvent.ACTION_DOWN);
                    }
                }

                boolean evt = false;
                // While search is showing, touches reach neither the gesture detector nor the
                // core, and the event is reported as unhandled.
                if (!isSearchShowing()) {
                    evt = gestureDetector.onTouchEvent(event);
                }
                return evt;
            }
        });
    }

    private void initKeyListener() {
        keyListener = new KeyEventListener();
    }

    class KeyEventListener implements View.OnKeyListener {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // With a window shown, volume keys are not passed to the core and default handling
            // applies.
            if (mControl.hasShowWindow()) {
                switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    return false;
                }
            }

            int key = Util.getJNIKeyEventCode(event);
            int action = Util.getJNIKeyEventAction(event);
            return mCore.onKey(key, action);
        }
    }

    private void scheduleRefresh() {
        // flagA lets only one delayed refresh be pending. Later calls do nothing until something
        // clears it.
        if (!flagA) {
            flagA = true;
            getHandler().removeCallbacks(refreshRunnable);
            getHandler().postDelayed(refreshRunnable, 200);
        }
    }

    boolean flagA = false;

    private void registerTimeBatteryReceiver() {
        if (actionReceiver == null) {
            actionReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    // TIME_TICK arrives once a minute, so each tick adds one unit of read time and
                    // updates the clock text.
                    if (Intent.ACTION_TIME_TICK.equals(action)) {
                        currentTime.setToNow();
                        // With no core yet, the static setter stores the value so it is ready
                        // before a core exists.
                        if (mCore == null) {
                            core.setInformationTimeStatic(currentTime.format("%H:%M"));
                        } else {
                            mCore.setInformationTimeParam(currentTime.format("%H:%M"));
                        }

                        if (mBook != null) {
                            BookItem bookItem = mBook.getBookItem();
                            if (bookItem != null) {
                                ReadTimeUploader.getInstance().addReadTime(bookItem.mName, bookItem.mFile,
                                        bookItem.mBookID, 1);
                            }
                        }

                        if (bookLoader != null) {
                            bookLoader.onTimeChanged();
                        }
                    } else if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                        // The battery is passed as a fraction, for example level 45 of scale 100
                        // gives 0.45. BATTERY_CHANGED is sticky, so registering delivers the
                        // current level at once.
                        int level = intent.getIntExtra("level", 0);
                        int scale = intent.getIntExtra("scale", 100);
                        if (mCore == null) {
                            core.setInformationPowerStatic(((float) level) / scale);
                        } else {
                            mCore.setInformationPowerParam(((float) level) / scale);
                        }
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_TIME_TICK);
            intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
            // A registration failure is only logged. actionReceiver stays set, so registration is
            // not tried again.
            try {
                getActivity().registerReceiver(actionReceiver, intentFilter);
            } catch (Throwable e) {
                LOG.e(e);
            }
        }
    }

    static class ButtonBrightnessHelper {
        private static Field buttonBrightnessField;

        /**
         * The Field is found by reflection and cached. On failure it stays null, so the lookup is
         * tried again on the next call.
         */
        static boolean isButtonBrightnessSupported() {
            if (buttonBrightnessField == null) {
                try {
                    Class<?> clazz = Class.forName("android.view.WindowManager$LayoutParams");
                    buttonBrightnessField = clazz.getField("buttonBrightness");
                    return true;
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                }
                return false;
            } else {
                return true;
            }
        }

        /**
         * Does nothing unless isButtonBrightnessSupported has found the field.
         */
        static void setButtonBrightness(WindowManager.LayoutParams attrs, float value) {
            if (buttonBrightnessField != null) {
                try {
                    buttonBrightnessField.setFloat(attrs, value);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
