package com.torbedor.iReader.read.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.Entrance.Plugin;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchLoadCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.guide.GuidePopupManager;
import com.torbedor.iReader.guide.GuideStateHelper;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.read.Book.AbstractBook;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.ThemeSummary;
import com.torbedor.iReader.read.Search.Searcher;
import com.torbedor.iReader.read.Tts.TTSController;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.listener.StyleItemListener;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookBrowserPresenter;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.ListenerFont;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.ReadMenu_Bar;
import com.torbedor.iReader.ui.window.WindowBase;
import com.torbedor.iReader.ui.window.WindowReadFont;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

public class BookBrowserFragment extends BaseFragment<BookBrowserPresenter> implements JNIChapterPatchLoadCallback, JNIEventCallback, JNITokenLoader, GlobalObserver.EpubFontSwitchObserver, BookBrowserCallback {
    public AbstractBook mBook;
    public LayoutCore mCore;
    public BookView mBookView;
    public ConfigChanger mConfigChanger;
    private boolean isLoading;
    private TTSController ttsController;
    private boolean isPaused;
    private FrameLayout frameLayout;
    private WindowBase baseWindow;
    private AbsWindow currentWindow;
    private PageSwitcher pageSwitcher;

    private boolean isFineBookFlag;

    /**
     * Holds the fragment weakly, so a pending idea-count load does not keep a closed fragment
     * alive. It reapplies config and refreshes only when the loaded list contains the current
     * chapter. The list must not be null.
     */
    private static class NumLoadedListener implements IdeaManager.onNumLoadedLisener {
        private WeakReference<BookBrowserFragment> fragmentRef;

        public NumLoadedListener(BookBrowserFragment frag) {
            fragmentRef = new WeakReference<>(frag);
        }

        @Override
        public void onNumLoaded(boolean showPoint, ArrayList<Integer> list) {
            if (fragmentRef == null || fragmentRef.get() == null) {
                return;
            }
            if (fragmentRef.get().mCore == null) {
                return;
            }

            if (list.contains(fragmentRef.get().currentChapterId) == false) {
                return;
            }

            fragmentRef.get().mCore.applyConfigChange();
            fragmentRef.get().scheduleRefresh();
        }

    }

    boolean guideIdeaCircle = false;
    /**
     * 菜单引导，选中底部的想法菜单；
     */
    private void showIdeaEntrance(ReadMenu_Bar bottombar) {
        // The entrance is set per page. INVISIBLE keeps its space in the bar.
        boolean show = mCore.isCurtPageSupportWriteIdea();
        bottombar.setIdeaEntranceVisibility(show ? View.VISIBLE : View.INVISIBLE);
        // The guide is considered only for books with a positive id.
        if (show && mBook != null && mBook.getBookItem() != null && mBook.getBookItem().mBookID > 0) {
            frameLayout.post(new Runnable() {
                @Override
                public void run() {
                    // Support is checked again because the page may have changed before the posted
                    // runnable runs. The guide manager is created lazily and reused.
                    if (mCore.isCurtPageSupportWriteIdea() && GuideStateHelper.needShowGuide("guide_idea_menu_bottom", 1001)) {
                        if (guideHelper == null) {
                            guideHelper = new GuidePopupManager();
                        }
                        guideHelper.postShow(getActivity(), frameLayout, "guide_idea_menu_bottom");
                    }
                }
            });
        }
    }

    private GuidePopupManager guideHelper;

    /**
     * 通过反射设置 WindowManager.LayoutParams 的 buttonBrightness
     * */
    static class ButtonBrightnessHelper {
        private static Field buttonBrightnessField = null;

        static boolean isButtonBrightnessSupported() {
            boolean support = true;
            if (buttonBrightnessField != null) {
                return support;
            }

            try {
                Class<?> clz = Class.forName("android.view.WindowManager$LayoutParams");
                buttonBrightnessField = clz.getField("buttonBrightness");
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                support = false;
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
                support = false;
            }
            return support;
        }

        static void setButtonBrightness(WindowManager.LayoutParams lp, float v) {
            if (buttonBrightnessField != null) {
                try {
                    buttonBrightnessField.setFloat(lp, v);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    class BundleKeys {
        static final String callbackKey = "callback";
        static final String dataKey = "data";
        static final String beforeCloseKey = "before_close";
        static final String locationKey = "location";
    }

    private boolean brightnessChanged = false;

    public String mBookTypeString = "";
    private Searcher searcher;
    private boolean flagB;
    private boolean flagC;
    private HighLighter highLighter;
    private boolean isLoading1;

    private void showFontWindow() {
        // The font window is not opened until layouts, themes and styles are all loaded.
        if (ConfigMgr.getInstance().getLayouts().size() == 0 || ConfigMgr.getInstance().getThemes().size() == 0 || ConfigMgr.getInstance().getStyles().size() == 0) {
            return;
        }

        // 0 means no vertical support, 1 means vertical is supported but not final, and 2 means
        // the final layout is vertical.
        int layoutType = 0;
        if (mBook.isSupportVerticalLayout()) {
            if (mBook.isFinalVerticalLayout()) {
                layoutType = 2;
            } else {
                layoutType = 1;
            }
        }
        // baseWindow tracks the open font window until onClosed clears it.
        final WindowReadFont windowReadFont = new WindowReadFont(getActivity(), mBook, mCore.getLanguageMode(), layoutType);
        baseWindow = windowReadFont;
        String curFontName = mConfigChanger.getRenderConfig().getFontFamily();
        if (curFontName != null && curFontName.equals("")) {
        }

        windowReadFont.isImmersive = isImmersiveMode();
        windowReadFont.setListener(mConfigChanger.getRenderConfig().getFontSize(), new ListenerFont() {
            @Override
            public void tryLoadFont() {
                // Closes this window, which is shown under the same id. The font plugin opens 300
                // ms later, after the dismiss.
                mControl.dissmiss(900000001);
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BEvent.event("more_fonts", 2);
                        Plugin.startFont(getActivity(), null, 18);
                    }
                }, 300);
            }

            @Override
            public void onChangeFontSize(int size) {
                mConfigChanger.sizeTo(size);
                ArrayMap<String, String> map = new ArrayMap<String, String>();
                map.put("val", String.valueOf(size));
                BEvent.event("bkmu0501", map);
            }

            @Override
            public void onChangeFont(String fontName) {
              mConfigChanger.fontFamilyTo(fontName, 0);
 			  BEvent.event("bkmu0502", fontName);
            }

            @Override
            public boolean changeLanguage(boolean isBig) {
                // Returns true only when the conversion was applied. Books that forbid it get a
                // toast and no change. The searcher is reset so results from the previous script
                // are not reused.
                boolean restart = false;
                if (mBook != null && !mBook.canFanjianConversion()) {
                    APP.showToast(R.string.book_forbiden_fjc);
                } else {
                    ArrayMap<String, String> hashMap = new ArrayMap<String, String>();
                    hashMap.put("bid", String.valueOf(mBook.getBookItem().mBookID));
                    hashMap.put("tg", String.valueOf(isBig ? 0 : 1));
                    BEvent.event("bkmu060302", hashMap);

                    mConfigChanger.changeLauguage(isBig);
                    if (searcher != null) {
                        searcher.reset();
                    }
                    restart = true;
                }
                return restart;
            }

            @Override
            public void gotoSettings() {
                mControl.dissmiss(windowReadFont.getId());

                openReaderSetting();

            }

            @Override
            public boolean changeHVLayout(boolean isVertical) {
                boolean isRestart = false;
                // Switching is allowed only when the book's layout type is 0. Returns true only
                // when the switch was made.
                if (mBook != null && mBook.getLayoutType() != 0) {
                    APP.showToast(R.string.book_forbiden_layout_type_change);
                } else {
                    ArrayMap<String, String> hashMap = new ArrayMap<String, String>();
                    hashMap.put("tg", String.valueOf(isVertical ? 0 : 1));
                    BEvent.event("verTyp", hashMap);

                    mConfigChanger.changeHVLayout(isVertical);
                    // isLoading keeps the new vertical state, which the highlighter also receives.
                    isLoading = isVertical;
                    if (highLighter != null) {
                        highLighter.setIsVertical(isLoading);
                    }
                    //翻页效果模式为 3 时，垂直水平切换需要重新加载翻页效果
                    if (ConfigMgr.getInstance().getReadConfig().mBookEffectMode == 3) {
                        mCore.setConfigEffectMode(ConfigMgr.getInstance().getReadConfig().mBookEffectMode);
                        mCore.reloadTurnEffect();
                        scheduleRefresh();
                    }
                    if (searcher != null) {
                        searcher.reset();
                    }
                    isRestart = true;
                }
                return isRestart;
            }
        });

        windowReadFont.setUserSet(ConfigMgr.getInstance().getReadConfig().mUseTheme, ConfigMgr.getInstance().getReadConfig().mUseLayout, ConfigMgr.getInstance().getReadConfig().mUseStyle);

        windowReadFont.setSummaryMap(ConfigMgr.getInstance().getThemes(), ConfigMgr.getInstance().getStyles(), ConfigMgr.getInstance().getLayouts());
        windowReadFont.setListenerStyleItem(new StyleItemListener() {
            @Override
            public void onItemClick(final ThemeSummary summary, int type) {
                if (summary == null) {
                    return;
                }
                switch (type) {
                    // Type 1 is a theme pick and goes through the mask fade.
                    case 1:
                        runWithMaskFade(new Runnable() {
                            @Override
                            public void run() {
                                // The user theme opens the custom background window instead of
                                // applying a theme.
                                if (summary.file.equalsIgnoreCase("theme_user")) {
                                    showBackgroundThemeWindow();

                                    EventMapData mapData = new EventMapData();
                                    mapData.page_type = "reading";
                                    mapData.page_name = "\u4e66\u7c4d\u9605\u8bfb\u9875";
                                    mapData.page_key = getBookId();
                                    mapData.cli_res_type = "background";
                                    Util.clickEvent(mapData);
                                } else {
                                    mConfigChanger.themeTo(summary.file);
                                    // Night themes are recognised by this prefix and turn night
                                    // mode on. Any other theme is recorded as the read style and
                                    // turns night mode off.
                                    if (summary.file.startsWith("theme_bg_yejian")) {
                                        ConfigMgr.getInstance().getReadConfig().changeReadNight(summary.file);
                                        ConfigMgr.getInstance().getGeneralConfig().changeNight(true);
                                    } else {
                                        ConfigMgr.getInstance().getGeneralConfig().changeReadStyleRec(ConfigMgr.getInstance().getReadConfig().mUseTheme);
                                        ConfigMgr.getInstance().getGeneralConfig().changeNight(false);
                                    }
                                    ArrayMap<String, String> map = new ArrayMap<String, String>();
                                    map.put("val", summary.file);
                                    BEvent.event("bkmu0601", map);
                                }
                                // Runs after either branch, including the user-theme one.
                                refreshFeeHtml(-2);
                            }
                        });
                        break;
                    // Type 2 is a style pick and applies without the mask fade.
                    case 2:
                        // The user style opens the custom distance window instead of applying a
                        // style.
                        if (summary.file.equalsIgnoreCase("theme_user")) {
                            showCustomDistanceWindow(summary);

                            EventMapData mapData = new EventMapData();
                            mapData.page_type = "reading";
                            mapData.page_name = "\u4e66\u7c4d\u9605\u8bfb\u9875";
                            mapData.page_key = getBookId();
                            mapData.cli_res_type = "distance";
                            Util.clickEvent(mapData);
                        } else {
                            mConfigChanger.styleTo(summary.file);
                            // Each style carries a linked layout, which is applied along with it
                            // before the refresh.
                            ThemeSummary temp = windowReadFont.getStyle2Layout(summary.file);
                            mConfigChanger.layoutTo(temp.file, 0, isFineBookFlag, isFineBook());
                            scheduleRefresh();
                            ArrayMap<String, String> evHashMap = new ArrayMap<String, String>();
                            evHashMap.put("val", summary.file);
                            BEvent.event("bkmu0604", evHashMap);
                        }
                        break;
                }
            }

        });

        setupReadFontWindow(windowReadFont);

        windowReadFont.setListenerWindowStatus(new ListenerWindowStatus() {
            @Override
            public void onOpened(int id) {
            }

            @Override
            public void onClosed(int id) {
                // The brightness click event is sent at most once per opening of the window, and
                // the flag is reset for the next one.
                if (brightnessChanged) {
                    brightnessChanged = false;
                    Map<String, String> eventMap = new ArrayMap<String, String>();
                    eventMap.put("bar", "mutil");
                    eventMap.put("page_type", "reading");
                    eventMap.put("cli_res_type", "change_brightness");
                    eventMap.put("mode", ConfigMgr.getInstance().getReadConfig().isNightMode() ? "night_mode" : "day_mode");
                    eventMap.put("book_type", mBookTypeString);
                    BEvent.clickEvent(eventMap, true, null);
                }
                SystemBarUtil.closeNavigationBar(getActivity());
                // A guide with serial 19 that is still showing is dismissed with the window.
                if (guideHelper != null && guideHelper.getGuideSN() == 19) {
                    guideHelper.dismiss();
                }
                baseWindow = null;
            }

        });

        // Shown under the id that tryLoadFont dismisses.
        mControl.show(900000001, windowReadFont);
        setupScreenAdjust(windowReadFont.getWindowReadType());
        showGuide("guideOld19");


    }


    /**
     * Masks a reading-style change with a cross-fade. The current background and text bitmaps are
     * laid over the page, the change runs underneath after 100 ms, and the overlays then fade out
     * over 250 ms and are removed. If either bitmap is null, the runnable runs at once with no
     * fade. A null runnable is allowed.
     */
    private void runWithMaskFade(final Runnable runnable) {
        final Bitmap bgBitmap = mCore.getBgBitmap();
        final Bitmap fontBitmap = mCore.getFontBitmap();
        if (bgBitmap != null && fontBitmap != null) {
            final ImageView imageBg = new ImageView(getActivity());
            final ImageView imageFont = new ImageView(getActivity());
            imageBg.setScaleType(ImageView.ScaleType.FIT_XY);
            imageFont.setScaleType(ImageView.ScaleType.FIT_XY);
            imageBg.setImageBitmap(bgBitmap);
            imageFont.setImageBitmap(fontBitmap);
            // The overlays go at index + 1 and index + 2, directly above mBookView. The text layer
            // sits over the background layer, and views added later to frameLayout stay on top of
            // both.
            int index = frameLayout.indexOfChild(mBookView);
            frameLayout.addView(imageBg, index + 1, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            // The text overlay takes the bitmap's own height rather than filling the parent.
            frameLayout.addView(imageFont, index + 2, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, fontBitmap.getHeight()));
            // The 100 ms delay gives the overlays a chance to be drawn before the change repaints
            // the page beneath them.
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (runnable != null) {
                        runnable.run();
                    }
                    final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            // Alpha falls from 1 to 0 as the animated value rises from 0 to 1.
                            imageBg.setAlpha(1 - (Float) animation.getAnimatedValue());
                            imageFont.setAlpha(1 - (Float) animation.getAnimatedValue());
                        }
                    });
                    animator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Removal is posted to the handler rather than done inside the
                            // animator callback.
                            getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    BookSHUtil.removeView(imageBg);
                                    BookSHUtil.removeView(imageFont);
                                }
                            });
                        }
                    });
                    animator.setDuration(250);
                    animator.start();
                }
            }, 100);
        } else {
            if (runnable != null) {
                runnable.run();
            }
        }
    }
}
