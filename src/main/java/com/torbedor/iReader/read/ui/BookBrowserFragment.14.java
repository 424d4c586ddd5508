package com.torbedor.iReader.read.ui;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.parser.SerialEpubChapterItem;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchLoadCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.View.box.listener.ListenerSeek;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.guide.GuideStateHelper;
import com.torbedor.iReader.idea.IdeaNumLoader;
import com.torbedor.iReader.read.Book.AbstractBook;
import com.torbedor.iReader.read.Config.BgThemeConfig;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_UserStore;
import com.torbedor.iReader.read.Config.ReadLayout;
import com.torbedor.iReader.read.Config.ReadStyle;
import com.torbedor.iReader.read.Config.ThemeSummary;
import com.torbedor.iReader.read.Tts.TTSController;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookBrowserPresenter;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.WindowCustomBackgroundTheme;
import com.torbedor.iReader.ui.window.WindowReadCustomDistance;
import com.torbedor.iReader.ui.window.WindowReadFont;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class BookBrowserFragment extends BaseFragment<BookBrowserPresenter>
        implements JNIChapterPatchLoadCallback, JNIEventCallback, JNITokenLoader, GlobalObserver.EpubFontSwitchObserver, BookBrowserCallback {
    public LayoutCore mCore;
    public AbstractBook mBook;
    public ConfigChanger mConfigChanger;
    private Activity_BookBrowser_TXT activity;
    private TTSController ttsController;
    private BookDataHolder linkHandler;
    private int chapterIndex;
    private boolean chapterRefreshPending;
    boolean actionHandled = false;
    private boolean orientationChanged;
    private boolean configChanged;

    private AbsWindow currentWindow;
    private BookUpdater bookMenuWindow;

    // 背景主题窗口
    private WindowCustomBackgroundTheme backgroundThemeWindow;
    private BookHighLight highLight;
    private boolean isPaused;
    private boolean isFineBookFlag;
    private boolean isVisible;
    private boolean bottomAdjustEnabled;
    private boolean catalogLoaded;
    private int lastChapterId = -1;
    private int curChapterId = -1;
    private Time currentTime = new Time();
    private MotionEvent lastTouchEvent = null;

    /**
     * Builds the layout core's catalog from the book's chapter list, only for online books and
     * only when that list is non-empty. Returns true, and sets catalogLoaded, only after the full
     * clear, start, items and over sequence has run. On any early exit the core's existing catalog
     * is left untouched.
     */
    private boolean loadCatalog() {
        boolean loadSuccess = false;

        if (mCore != null && isOnlineBook()) {
            List<ChapterItem> chapList = mBook.getChapterList(false);
            if (chapList != null) {
                int size = chapList.size();
                if (size > 0) {
                    // The old catalog is cleared before addCatalogStart so items from a previous
                    // load are not appended to the new one.
                    mCore.clearCatalogList();
                    mCore.addCatalogStart(mBook.getChapterVs(), mBook.getChapterPvs());
                    for (int i = 0; i < size; i++) {
                        ChapterItem chapter = chapList.get(i);
                        // Entries that are not SerialEpubChapterItem are skipped, so the core's
                        // catalog can hold fewer items than the list.
                        if (chapter != null && chapter instanceof SerialEpubChapterItem) {
                            SerialEpubChapterItem serChapterItem = (SerialEpubChapterItem) chapter;
                            mCore.addCatalogItem(serChapterItem.mName, serChapterItem.mWordCount,
                                    serChapterItem.getChapIndex(), serChapterItem.getEditVersion(), serChapterItem.isDeleted());
                            // A null file list becomes "" so split works; "".split(";") yields one
                            // empty name rather than throwing.
                            if (serChapterItem.mChapFiles == null) {
                                serChapterItem.mChapFiles = "";
                            }
                            // Empty word or size strings are passed as null rather than parsed, so
                            // the core gets no array instead of an array of -1s.
                            mCore.addCatalogData(serChapterItem.getChapIndex(), serChapterItem.mLevel, serChapterItem.mChapFiles.split(";"),
                                    TextUtils.isEmpty(serChapterItem.mChapWords) ? null : parseIntArray(serChapterItem.mChapWords.split(";")),
                                    TextUtils.isEmpty(serChapterItem.mChapSizes) ? null : parseIntArray(serChapterItem.mChapSizes.split(";")));
                        }
                    }

                    // addCatalogOver closes the sequence opened by addCatalogStart and must run
                    // even if every entry was skipped.
                    mCore.addCatalogOver();
                    catalogLoaded = true;

                    loadSuccess = true;
                }
            }
        }
        return loadSuccess;
    }

    /**
     * Converts split strings to ints, trimming whitespace. An unparsable entry becomes -1 in
     * place, so positions still line up with the file list; "12; x;7" gives [12, -1, 7]. A null or
     * zero-length input returns null.
     */
    private static int[] parseIntArray(String[] chapSize) {
        if (chapSize != null && chapSize.length != 0) {
            int[] chapSizeInts = new int[chapSize.length];
            for (int i = 0; i < chapSize.length; i++) {
                try {
                    chapSizeInts[i] = Integer.parseInt(chapSize[i].trim());
                } catch (NumberFormatException e) {
                    chapSizeInts[i] = -1;
                }
            }
            return chapSizeInts;
        }
        return null;
    }

    /**
     * 显示背景主题
     */
    private void showBackgroundThemeWindow() {
        if (GuideStateHelper.needShowGuide("guideOld19")) {
            Message msg = Message.obtain();
            msg.what = 910034;
            APP.sendMessage(msg);
        }

        WindowCustomBackgroundTheme win = new WindowCustomBackgroundTheme(getActivity()
                .getApplicationContext());
        backgroundThemeWindow = win;
        win.setOnViewClickListener(new WindowCustomBackgroundTheme.OnViewClickListener() {
            @Override
            public void onViewClick(View v, int tag, ThemeSummary summary) {
                switch (tag) {
                    case 3:
                        // 自定义背景
                        BEvent.event("bkmu_bkg");
                        // Removing any pending open first means repeated taps within the 200 ms
                        // delay open the image picker once, not once per tap.
                        getHandler().removeCallbacks(openLocalImageRunnable);
                        getHandler().postDelayed(openLocalImageRunnable, 200);

                        EventMapData mapData = new EventMapData();
                        mapData.page_type = "reading";
                        mapData.page_name = "书籍阅读页";
                        mapData.page_key = getBookId();
                        mapData.cli_res_type = "image";
                        mapData.block_type = "background";
                        mapData.block_name = "自定义背景";
                        Util.clickEvent(mapData);

                        break;
                    // Restore the theme's defaults, then reapply the user's stored background and
                    // font color on top. A stored background image takes precedence over the
                    // stored color.
                    case 4:
                        // 恢复
                        mConfigChanger.themeTo(summary.file);
                        // Night themes are recognised only by the "theme_bg_yejian" file prefix.
                        // Any other theme records the current theme as the day style and turns
                        // night mode off.
                        if (summary.file.startsWith("theme_bg_yejian")) {
                            ConfigMgr.getInstance().getReadConfig().changeReadNight(summary.file);
                            ConfigMgr.getInstance().getGeneralConfig().changeNight(true);
                        } else {
                            ConfigMgr.getInstance().getGeneralConfig().changeReadStyleRec(ConfigMgr.getInstance().getReadConfig().mUseTheme);
                            ConfigMgr.getInstance().getGeneralConfig().changeNight(false);
                        }
                        refreshFeeHtml(-2);
                        Config_UserStore config = ConfigMgr.getInstance().getConfig_UserStore();
                        if (config.mUseBgImg) {
                            mConfigChanger.useBgImg(true);
                            mConfigChanger.bgImgTo(config.mBgImagePath);
                        } else {
                            mConfigChanger.bgColorTo(config.mBgColor);
                        }
                        mConfigChanger.fontColorTo(config.mFontColor);

                        WindowReadFont windowReadFont = (WindowReadFont) mControl.getWindow(900000001);
                        if (windowReadFont != null) {
                            windowReadFont.changeThemeSelected(summary);
                        }
                        APP.showToast("设置成功");

                        EventMapData mapData1 = new EventMapData();
                        mapData1.page_type = "reading";
                        mapData1.page_name = "书籍阅读页";
                        mapData1.page_key = getBookId();
                        mapData1.cli_res_type = "recovery";
                        mapData1.block_type = "background";
                        mapData1.block_name = "自定义背景";
                        Util.clickEvent(mapData1);

                        break;
                    default:
                        break;
                }

            }

            @Override
            public void onItemClick(View v, int type, ThemeSummary summary) {
                WindowReadFont windowReadFont = (WindowReadFont) mControl.getWindow(900000001);
                if (windowReadFont != null) {
                    windowReadFont.changeThemeSelected(summary);
                }
                // The theme is applied before the branch, so picking a background color or font
                // color overrides the theme's own value.
                mConfigChanger.themeTo(summary.file);
                switch (type) {
                    case 2:
                        // 选择背景
                        if (summary.file.startsWith("theme_bg_yejian")) {
                            ConfigMgr.getInstance().getReadConfig().changeReadNight(summary.file);
                            ConfigMgr.getInstance().getGeneralConfig().changeNight(true);
                        } else {
                            ConfigMgr.getInstance().getGeneralConfig().changeReadStyleRec(ConfigMgr.getInstance().getReadConfig().mUseTheme);
                            ConfigMgr.getInstance().getGeneralConfig().changeNight(false);
                        }
                        // An Integer tag means a plain color. Any other tag is treated as a
                        // BgThemeConfig image background.
                        Object tag = v.getTag();
                        if (tag instanceof Integer) {
                            int color = (Integer) tag;
                            mConfigChanger.bgColorTo(color);
                        } else {
                            BgThemeConfig config = (BgThemeConfig) v.getTag();
                            mConfigChanger.useBgImg(true);
                            mConfigChanger.bgImgTo(config.bgImgPath);
                        }
                        break;
                    case 1:
                        // 选择字体颜色
                        int ztysColor = (Integer) v.getTag();
                        mConfigChanger.fontColorTo(ztysColor);
                        ArrayMap<String, String> map = new ArrayMap<>();
                        map.put("ztys", String.valueOf(ztysColor));
                        BEvent.event("bkmu060301", map);
                        break;
                    default:
                        break;
                }

            }
        });
        win.setWindowInfo(APP.isScreenPortrait, isImmersiveMode(), lastChapterId, curChapterId);
        mControl.show(900000002, win);

    }

    /**
     * 调整自动滚屏速度，并提示当前速度
     */
    private void adjustAutoScrollSpeed(int adjustSpeed) {
        int speed = ConfigMgr.getInstance().getReadConfig().mAutoScrollSpeed;
        speed += adjustSpeed;
        if (speed > 100) {
            speed = 100;
        }

        if (speed < 1) {
            speed = 1;
        }

        mConfigChanger.autoScrollSpeedTo(speed);
        mCore.setConfigScrollSpeed(speed);

        APP.showToast(APP.getString(R.string.tip_scroll_speed) + (101 - speed));
    }

    private void showCustomDistanceWindow(final ThemeSummary summary) {
        if (GuideStateHelper.needShowGuide("guideOld19")) {
            Message msg = Message.obtain();
            msg.what = 910034;
            APP.sendMessage(msg);
        }
        final WindowReadCustomDistance win = new WindowReadCustomDistance(getActivity()
                .getApplicationContext());
        currentWindow = win;

        // 判断是否全屏模式
        win.isImmersive = isImmersiveMode();
        win.setCustomSummary(summary);
        win.setListenerSeek(new ListenerSeek() {
            @Override
            public void adjust(View view, int progress, int maxValue) {
                // Each adjustment first reapplies the custom summary's style and layout, so the
                // single value changed below lands on that base.
                ThemeSummary summary = win.getCustomSummary();
                if (summary != null) {
                    mConfigChanger.styleTo(summary.file);
                    mConfigChanger.layoutTo(summary.file, 0, isFineBookFlag, isFineBook());
                }

                if (win.mDuanLine_SeekBar == view) {
                    // Spacing seek bars work in tenths: progress 15 sets spacing 1.5.
                    float value = progress / 10f;
                    mConfigChanger.sectSpaceTo(value);
                } else if (win.mLineLine_SeekBar == view) {
                    float value = progress / 10f;
                    mConfigChanger.lineSpaceTo(value);
                } else if (win.mUDLine_SeekBar == view) {
                    // Padding seek bars work in hundredths of an inch: progress 25 is 0.25 in,
                    // converted to pixels for the current screen.
                    float pTB = progress / 100f;
                    int paddingTB = Util.inToPixel(getActivity().getApplicationContext(),
                            pTB);
                    mConfigChanger.paddingTBTo(paddingTB, isFineBook());
                } else if (win.mLRLine_SeekBar == view) {
                    float pLR = progress / 100f;
                    int paddingLR = Util.inToPixel(getActivity().getApplicationContext(),
                            pLR);
                    mConfigChanger.paddingLRTo(paddingLR, isFineBook());
                }
                WindowReadFont windowReadFont = (WindowReadFont) mControl.getWindow(900000001);
                if (windowReadFont != null) {
                    windowReadFont.changeStyleSelected(summary);
                }
                BEvent.event("bkmu0605");
            }

            @Override
            public void onSeek(View v, int progress, int maxValue) {
            }
        });
        win.setListenerWindowStatus(new ListenerWindowStatus() {
            @Override
            public void onClosed(int dialogID) {
                currentWindow = null;
            }

            @Override
            public void onOpened(int dialogID) {
            }
        });
        win.setOnResetListener(new Runnable() {
            public void run() {
                ThemeSummary summary = win.getCustomSummary();
                if (summary != null) {
                    mConfigChanger.styleTo(summary.file);
                    WindowReadFont windowReadFont = (WindowReadFont) mControl.getWindow(900000001);
                    ThemeSummary temp = windowReadFont.getStyle2Layout(summary.file);
                    mConfigChanger.layoutTo(temp.file, 0, isFineBookFlag, isFineBook());
                    // The refresh is scheduled only when a summary was reset; the click event
                    // below is logged either way.
                    scheduleRefresh();
                }

                EventMapData mapData1 = new EventMapData();
                mapData1.page_type = "reading";
                mapData1.page_name = "书籍阅读页";
                mapData1.page_key = getBookId();
                mapData1.cli_res_type = "recovery";
                mapData1.block_type = "distance";
                mapData1.block_name = "自定义间距";
                Util.clickEvent(mapData1);
            }
        });
        mControl.show(900000002, win);
        ReadStyle style = ReadStyle.load(ConfigMgr.getInstance()
                .getReadConfig().mUseStyle);
        ReadLayout layout = ReadLayout.load(ConfigMgr.getInstance()
                .getReadConfig().mUseLayout, 0);
        // The initial seek positions reverse the scaling used in adjust. For example, padding 0.25
        // gives position 25 and line space 1.5 gives 15. Math.rint rounds to the nearest value,
        // with halves going to even. The maxima are truncated by the int cast instead.
        float top = layout.padding_Top * 100.0f;
        float left = layout.padding_Left * 100.0f;
        int cTop = (int) Math.rint(top);
        int cLeft = (int) Math.rint(left);
        float curLineF = style.mLineSpace * 10.0f;
        float longF = style.mSectSpace * 10.0f;
        int cLine = (int) Math.rint(curLineF);
        int cLong = (int) Math.rint(longF);
        int maxL = (int) (ReadLayout.mMaxPaddingLR * 100.0f);
        int maxT = (int) (ReadLayout.mMaxPaddingTB * 100.0f);
        int maxLine = (int) (ReadStyle.mMaxLineSpace * 10.0f);
        int maxLong = (int) (ReadStyle.mMaxSectSpace * 10.0f);
        win.setLRDistance(maxL, 0, 1, cLeft);
        win.setUDDistance(maxT, 0, 1, cTop);
        win.setLineDistance(maxLine, 0, 1, cLine);
        win.setDuanDistance(maxLong, 0, 1, cLong);
        win.setInited(true);
    }

    /**
     * The core is attached before opening so the book can lay out through it. An already opened
     * book skips openBook and goes straight to post-open init, then refresh, in that order.
     */
    private final void openBook() {
        if (mBook != null) {
            mBook.setCore(mCore);
            if (!mBook.isOpened()) {
                mBook.openBook();
            } else {
                // 书籍已打开，直接刷新
                initAfterBookOpened();
                refreshAfterBookOpened();
            }
        }
    }

    private final void notifyBookOpenStart() {
        activity.onBookOpenStart();
    }

    private final void onBookOpenFail(boolean notSupport) {
        // Code 4 marks an unsupported book and 1 any other open failure. The fragment is finished
        // in both cases.
        handleOpenError(notSupport ? 4 : 1);
        finish();
    }

    private final void loadDefaultChapter() {
        // -9527 为特殊章节标识
        loadChapter(-9527);
    }


    class BundleKeys {
        static final String callbackKey = "callback";
        static final String beforeCloseKey = "before_close";
        static final String locationKey = "location";
        static final String dataKey = "data";

        BundleKeys() {
        }
    }

    // 通过反射设置 WindowManager.LayoutParams 的按键亮度
    static class ButtonBrightnessHelper {
        private static Field buttonBrightnessField = null;

        ButtonBrightnessHelper() {
        }

        /**
         * The reflected field is cached only after a successful lookup. A failed lookup is retried
         * on every call and returns false.
         */
        static boolean isButtonBrightnessSupported() {
            if (null == buttonBrightnessField) {
                try {
                    Class layoutClz = Class.forName("android.view.WindowManager$LayoutParams");
                    buttonBrightnessField = layoutClz.getField("buttonBrightness");
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    return false;
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                    return false;
                }
            }
            return true;
        }

        /**
         * Does nothing until isButtonBrightnessSupported has found the field. Reflection errors
         * are logged and the layout params are left unchanged.
         */
        static void setButtonBrightness(WindowManager.LayoutParams lp, float val) {
            if (null == buttonBrightnessField) {
                return;
            }
            try {
                buttonBrightnessField.setFloat(lp, val);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Holds the fragment weakly so a pending count load does not keep a closed fragment alive.
     */
    private static class NumLoadedListener implements IdeaNumLoader.OnNumLoadedListener {
        private WeakReference<BookBrowserFragment> fragmentRef;

        public NumLoadedListener(BookBrowserFragment fragment) {
            this.fragmentRef = new WeakReference<BookBrowserFragment>(fragment);
        }

        @Override
        public void onNumLoaded(boolean result, ArrayList<Integer> numsArrayList) {
            // Refreshes only when the fragment and its core still exist and the loaded chapters
            // include the one currently shown. Results for other chapters are ignored.
            if (fragmentRef == null || fragmentRef.get() == null || fragmentRef.get().mCore == null || !numsArrayList.contains(fragmentRef.get().currentChapterId)) {
                return;
            }

            fragmentRef.get().mCore.applyConfigChange();
            fragmentRef.get().scheduleRefresh();
        }
    }
}
