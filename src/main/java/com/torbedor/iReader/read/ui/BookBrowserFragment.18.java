package com.torbedor.iReader.read.ui;

import android.annotation.TargetApi;
import android.os.CountDownTimer;
import android.support.v4.util.ArrayMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Entrance.OnlineUrlLauncher;
import com.torbedor.iReader.Entrance.Plugin;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchLoadCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNINavigationCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.dict.DictWrapper;
import com.torbedor.iReader.fileDownload.FileDownload;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.module.idriver.ad.IAdView;
import com.torbedor.iReader.module.idriver.business.IReadWidget;
import com.torbedor.iReader.plugin.DictPlugin;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.read.Book.AbstractBook;
import com.torbedor.iReader.read.Book.ChapAdvBook;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Core.Class.TwoPointF;
import com.torbedor.iReader.read.HighLine.ViewHighLight;
import com.torbedor.iReader.read.Tts.TTSController;
import com.torbedor.iReader.task.ReadDuration;
import com.torbedor.iReader.tools.ScreenUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.guide.GuidePopupManager;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookBrowserPresenter;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.WindowReadHighlight;
import app.reader.list.ChapterListController;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

/**
 * Reader fragment that receives chapter-patch, event, token and EPUB-font-switch callbacks, and
 * drives the layout core and the highlight menu.
 */
public class BookBrowserFragment extends BaseFragment<BookBrowserPresenter> implements JNIChapterPatchLoadCallback, JNIEventCallback, JNITokenLoader, GlobalObserver.EpubFontSwitchObserver, BookBrowserCallback {

    private HighLighter highLighter;
    private DictPlugin dictPlugin;
    private FrameLayout frameLayout;
    private IAdView chapterEndAdView;
    private ChapterListController bookLoader;
    private GuidePopupManager guideHelper;
    private LayoutInflater layoutInflater;
    private IReadWidget readWidget;
    private AudioPlayer audioPlayer;
    private TTSController ttsController;
    private PageSwitcher pageSwitcher;
    private IdeaManager ideaManager;
    private JNINavigationCallback navigationCallback;
    private NumLoadedListener numLoadedListener;
    private BookHighLight highLight;
    private GalleryManager galleryManager;
    private ViewHighLight viewHighLight;
    private boolean brightnessChanged = false;
    private boolean auxiliaryState;
    private CountDownTimer countDownTimer;
    private ReadDuration readTask;
    private ReadDuration taskHelperBackup;
    private boolean hasNoIdea = true;
    /**
     * 1-based chapter id (core index + 1). The -1 start value forces the first handleReachEnd call
     * to load idea counts.
     */
    private int currentChapterId = -1;
    private float brightness;
    private String bookId;
    public LayoutCore mCore;
    private boolean reachedEnd;
    public BookView mBookView;
    public AbstractBook mBook;
    private int mDrmChapterId;
    private boolean isVisible;
    /**
     * 0-based index from mBook. The -1 start value makes the first handleReachEnd call fire
     * onJNIEventDownChapByCache.
     */
    private int curChapIndex = -1;
    boolean actionFlag = false;

    /**
     * Holds the fragment weakly, so a pending idea-count load does not keep a closed reader alive.
     */
    private static class NumLoadedListener implements IdeaManager.OnNumLoadedListener {
        private WeakReference<BookBrowserFragment> fragmentRef;

        public NumLoadedListener(BookBrowserFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onNumLoaded(boolean isPercent, ArrayList<Integer> chapterIds) {
            // The core is refreshed only when the loaded ids include the 1-based chapter now
            // shown. chapterIds must not be null.
            if (this.fragmentRef != null && this.fragmentRef.get() != null && this.fragmentRef.get().mCore != null && chapterIds.contains(this.fragmentRef.get().currentChapterId)) {
                this.fragmentRef.get().mCore.applyConfigChange();
                this.fragmentRef.get().scheduleRefresh();
            }

        }
    }

    /**
     * Translates key presses into core key codes and actions, and passes them to the core.
     */
    class KeyEventListener implements View.OnKeyListener {
        KeyEventListener() {
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // While a window is shown, volume keys return false and are left unconsumed, so they
            // do not turn pages behind the window.
            if (BookBrowserFragment.this.mControl.hasShowWindow()) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                    case KeyEvent.KEYCODE_VOLUME_UP:
                        return false;
                }
            }

            int jniKeyCode = Util.getJNIKeyEventCode(event);
            int action = Util.getJNIKeyEventAction(event);
            return BookBrowserFragment.this.mCore.onKey(jniKeyCode, action);
        }
    }

    class BundleKeys {
        final static String dataKey = "data";
        final static String locationKey = "location";
        final static String callbackKey = "callback";
        final static String beforeCloseKey = "before_close";
    }

    // Accesses the hidden buttonBrightness field of WindowManager.LayoutParams by reflection.
    static class ButtonBrightnessHelper {
        private static Field buttonBrightnessField;

        ButtonBrightnessHelper() {
        }

        /**
         * The field is cached after the first successful lookup, and later calls return true
         * without reflection. On failure the field stays null, so the next call tries the lookup
         * again.
         */
        static boolean isButtonBrightnessSupported() {
            if (buttonBrightnessField == null) {
                try {
                    Class clazz = Class.forName("android.view.WindowManager$LayoutParams");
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
         * Does nothing unless isButtonBrightnessSupported has found the field. Reflection errors
         * are only printed.
         */
        static void setButtonBrightness(WindowManager.LayoutParams params, float brightness) {
            if (buttonBrightnessField != null) {
                try {
                    buttonBrightnessField.setFloat(params, brightness);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Refreshes chapter-dependent state after the core reports a page change.
     */
    private final void handleReachEnd(boolean reachEnd) {
        // Sticky: once any call passes true, reachedEnd stays true.
        reachedEnd |= reachEnd;
        if (navigationCallback != null) {
            navigationCallback.onNavigationSuccess();
        }

        if (ttsController.isTTSVaild()) {
            ttsController.updateTTSNotification();
        }

        if (galleryManager != null) {
            galleryManager.dismiss();
        }

        if (mBook instanceof ChapAdvBook) {
            ((ChapAdvBook) mBook).tryLoadNextChapFoot();
        }

        // Idea counts and the read widget reload only when the 1-based chapter id changes, not on
        // every page turn.
        if (currentChapterId != mCore.getChapIndexCur() + 1) {
            currentChapterId = mCore.getChapIndexCur() + 1;
            ideaManager.loadNumAndContent(currentChapterId, numLoadedListener);
            if (readWidget != null)
                readWidget.refresh(getCurrChapterIndex());
        }


        int chapIndex = mBook.getCurrChapIndex();
        if (curChapIndex != chapIndex) {
            // mDrmChapterId is 1-based like currentChapterId. It resets to -1 once the reader is
            // on another chapter.
            if (mDrmChapterId > -1 && mDrmChapterId != chapIndex + 1) {
                mDrmChapterId = -1;
            }

            curChapIndex = chapIndex;
            onJNIEventDownChapByCache(curChapIndex);
        }

        // While TTS is reading, chapter time is counted in the backup task instead of readTask.
        if (ttsController != null && ttsController.isTTSStatus()) {
            taskHelperBackup.appendChapter(String.valueOf(getCurChapterItemId()));
        } else {
            readTask.appendChapter(String.valueOf(getCurChapterItemId()));
        }

        if (mCore.isHtmlFeePageCur()) {
            Map<String, String> hashMap = new ArrayMap<>();
            hashMap.put("page_type", "reading");
            // Concatenating with "" turns a null name or id into the text "null" rather than
            // throwing.
            hashMap.put("page_name", mBook.getBookItem().mName + "");
            hashMap.put("page_key", mBook.getBookItem().mBookID + "");
            hashMap.put("cli_res_type", "show");
            hashMap.put("block_type", "inset_page");
            hashMap.put("block_name", "章节插页");
            BEvent.showEvent(hashMap, true, null);
        }

        if (mPresenter != null && chapterEndAdView != null) {
            mPresenter.loadAdChapterEnd(chapterEndAdView);
        }

    }


    /**
     * Builds the selection menu below the first selection point. At density 2, hei is 120px, so y
     * = mPoint1.y + 60. With a 600px view, 350dp (700px) exceeds the width, so wid = 600 - 20 =
     * 580. Then twice the left screen padding is subtracted: with 16px padding, wid = 548.
     */
    private final void showHighlightMenu(TwoPointF twoPointF, final boolean enableFocus, boolean isClick) {


        int width = mBookView.getMeasuredWidth();
        int height = mBookView.getMeasuredHeight();
        int padding = Util.dipToPixel(getActivity().getApplicationContext(), 10);
        int hei = Util.dipToPixel(getActivity().getApplicationContext(), 60);
        int deltaY = hei / 2;
        int finDeltaY = Util.dipToPixel(getActivity().getApplicationContext(), 5);
        int x = Util.dipToPixel(getActivity().getApplicationContext(), 5);
        float y = twoPointF.mPoint1.y + (float) deltaY;
        int wid = Util.dipToPixel(getActivity().getApplicationContext(), 350) > width ? width - padding : Util.dipToPixel(getActivity().getApplicationContext(), 350);
        int removeWid = ScreenUtil.getPaddingArray()[0] * 2;
        wid -= removeWid;
        Map<String, String> map = new ArrayMap<>();
        // "1" marks a menu opened by a click, "0" one opened otherwise.
        map.put("tg", isClick ? "1" : "0");
        BEvent.event("ps_menu", map);
        final WindowReadHighlight win = new WindowReadHighlight(getActivity().getApplicationContext(), twoPointF, x, (int) y, wid, hei, 0);
        win.noPaddingTop = true;
        win.setDictGuide(SPHelperTemp.getInstance().getBoolean("guideDict", false));
        int hightColor;
        // Editing an existing highlight always shows the eraser and keeps that highlight's color.
        // A fresh selection shows the eraser only when it overlaps an existing highlight, and it
        // uses the saved color preference.
        if (highLight != null) {
            win.setShowRubber(true);
            hightColor = highLight.color;
        } else {
            if (mCore.isHighlightOverlap(0) || mCore.isHighlightOverlap(1)) {
                win.setShowRubber(true);
            }
            hightColor = SPHelper.getInstance().getInt("HighlightColor", -36352);
        }

        win.setPaintColor(hightColor);
        if (enableFocus) {
            win.enableFocus();
        } else {
            win.disableFocus();
        }

        win.setListenerWindowStatus(new ListenerWindowStatus() {
            @Override
            public void onOpened(int id) {
            }

            @Override
            public void onClosed(int id) {
                // Reacts only to this window closing. Highlight mode is exited only for menus
                // opened with focus.
                if (id == win.getId()) {
                    if (enableFocus) {
                        highLighter.clearPicture();
                        mCore.exitHighlight();
                    }

                    if (guideHelper != null && guideHelper.getGuideSN() == 9527) {
                        guideHelper.dismiss();
                    }
                }

            }
        });
        // Final copy so the click listener can capture the color chosen above.
        final int finHightColor = hightColor;
        win.setListener(new WindowReadHighlight.OnHighlightClickListener() {
            @Override
            public void onClick(int id) {
                // Menu ids map to actions. Ids not listed are ignored.
                switch (id) {
                    case 0:
                        BookBrowserFragment.this.addHighlight();
                        break;
                    case 1:
                        BookBrowserFragment.this.applyBackgroundColor(-36352);
                        break;
                    case 2:
                        BookBrowserFragment.this.applyBackgroundColor(-11093194);
                        break;
                    case 3:
                        BookBrowserFragment.this.applyBackgroundColor(-12408335);
                        break;
                    case 4:
                        BookBrowserFragment.this.applyBackgroundColor(-6004769);
                        break;
                    case 5:
                        BEvent.event("ps_delete");
                        BookBrowserFragment.this.removeHighlight();
                        ArrayMap<String, String> hashMap = new ArrayMap<>();
                        hashMap.put("bid", BookBrowserFragment.this.getBookId());
                        hashMap.put("cid", String.valueOf(BookBrowserFragment.this.getCurChapterItemId()));
                        BEvent.event("read_cachuhuaxian", hashMap);
                        break;
                    case 6:
                        BookBrowserFragment.this.editIdea();
                        ArrayMap<String, String> hashMap2 = new ArrayMap<>();
                        hashMap2.put("way", "0");
                        BEvent.event("ps_note", hashMap2);
                        break;
                    case 7:
                        BEvent.event("ps_copy");
                        BookBrowserFragment.this.copyHighlight();
                        break;
                    case 8:
                        BEvent.event("ps_error_correct");
                        BookBrowserFragment.this.showErrorReportDialog();
                        break;
                    case 9:
                        String shareContent = "";
                        String ideaText = "";
                        int noteType = -1;
                        // An existing highlight shares its stored summary and remark. A fresh
                        // selection shares the core's selected text with no idea text and note
                        // type -1.
                        shareContent = highLight != null ? highLight.summary : mCore.getHighlightContent(-1, 0);
                        if (highLight != null) {
                            noteType = highLight.mIdea.noteType;
                            ideaText = highLight.remark;
                        }
                        if (ConfigMgr.getInstance().getReadConfig().mLanguage) {
                            shareContent = core.convertStrFanJian(shareContent, 1);
                        }
                        shareNote(shareContent, ideaText, noteType);
                        break;
                    case 10:
                        // Status 2 or 3 prompts an update and status 1 opens the plugin. In every
                        // case the selection is cleared and the newest plugin version is stored.
                        if (WindowReadHighlight.mInstallDictStatus == 3 || WindowReadHighlight.mInstallDictStatus == 2) {
                            alertDictUpdate();
                        } else if (WindowReadHighlight.mInstallDictStatus == 1) {
                            openDictPlugin();
                        }
                        BookBrowserFragment.this.clearHighlight();
                        double dictVersion = PluginUtil.getPluginNewestVersion("plugin_dict2");
                        SPHelperTemp.getInstance().seFloat("plugin_dict2_version", (float) dictVersion);
                        BEvent.event("dict");
                        break;
                    case 11:
                        BookBrowserFragment.this.applyHighlightColorEvent(finHightColor, false);
                        ArrayMap<String, String> hashMap3 = new ArrayMap<>();
                        hashMap3.put("bid", BookBrowserFragment.this.getBookId());
                        hashMap3.put("cid", String.valueOf(BookBrowserFragment.this.getCurChapterItemId()));
                        BEvent.event("read_huaxian", hashMap3);
                }
            }
        });
        // The text is fixed when the menu opens, and the dictionary links below search this
        // captured value.
        final String finalShareContent = highLight != null ? highLight.summary : mCore.getHighlightContent(-1, 0);
        win.setDictListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getTag() != null) {
                    // A null selection is searched as an empty string.
                    String str = finalShareContent == null ? "" : finalShareContent;
                    String url = null;
                    // The tag must parse as an int, otherwise parseInt throws. Tags 3, 4 and 5
                    // pick the search site. Tag 5 uses the dictionary engine when one is loaded
                    // and falls back to Baike.
                    int id = Integer.parseInt(v.getTag().toString());
                    if (id == 5) {
                        if (dictPlugin != null && dictPlugin.getDictEngine() != null) {
                            BEvent.event("youdao_inquiry");
                            url = DictPlugin.generateYdaoSearchUrl(str);
                        } else {
                            BEvent.event("baike_inquiry");
                            url = DictWrapper.generateBaikeSearchUrl(str);
                        }
                    } else if (id == 4) {
                        url = DictWrapper.generateIcibaSearchUrl(str);
                    } else if (id == 3) {
                        BEvent.event("baike_inquiry");
                        url = DictWrapper.generateBaikeSearchUrl(str);
                    }

                    OnlineUrlLauncher.startOnlineURLWith(BookBrowserFragment.this.getActivity(), url);
                    Util.overridePendingTransition(BookBrowserFragment.this.getActivity(), R.anim.options_panel_enter, 0);

                }
            }
        });
        mControl.show(900000003, win);

        String mDictString = finalShareContent;
        // toLowerCase on null content throws. That is caught, so the text passed on stays the
        // unchanged content.
        if (isDictPluginInstalled() || isDict2PluginInstalled()) {
            try {
                mDictString = finalShareContent.toLowerCase();
            } catch (Throwable throwable) {
            }

            win.setDictText(mDictString, dictPlugin != null ? dictPlugin.getDictEngine() : null);
        }

        win.setParams(x, (int) y, wid, hei, twoPointF, width, height, 0, finDeltaY, padding);
    }

    /**
     * Only footer button 11 starts the dictionary plugin. Any other button just closes the dialog.
     */
    public void alertDictUpdate() {
        String title = getString(R.string.ask_tital);
        String message = getString(R.string.dict_dlg_has_update_message);
        APP.showDialog_custom(title, message, R.array.alert_btn_tip_update_tts, new IDefaultFooterListener() {
            @Override
            public void onEvent(int which, Object obj) {
                if (which != 1 && which == 11) {
                    Plugin.startPluginDICT(getActivity());
                }

            }
        }, true, null);
    }

    private void openDictPlugin() {
        String mFullPath = FileDownloadConfig.getDownloadFullPath("plugin_dict2");
        // An existing download task for the plugin path counts as installing, so the plugin is
        // started without asking.
        FileDownload downloadThread = FileDownloadManager.getInstance().getTask(mFullPath);
        boolean mIsDownloading = false;
        if (downloadThread != null) {
            mIsDownloading = true;
        }
        if (mIsDownloading) {
            Plugin.startPluginDICT(getActivity());
        } else {
            String title = getString(R.string.dict_dlg_restmind_title);
            String message = getString(R.string.dict_dlg_notinstall_message);
            APP.showDialog_custom(title, message, R.array.alert_btn_tip_install_dict, new IDefaultFooterListener() {
                @Override
                public void onEvent(int which, Object obj) {
                    // Button 1 and any button other than 11 dismiss the dialog without installing.
                    if (which != 1) {
                        boolean confirmed = which == 11;
                        if (confirmed) {
                            BEvent.event("instal_dict");
                            Plugin.startPluginDICT(getActivity());
                        }
                    }
                }
            }, true, null);
        }

    }

    /**
     * getTranslationX and getTranslationY exist only from API 11.
     */
    @TargetApi(11)
    private float getTranslation(View view, boolean isX) {
        return isX ? view.getTranslationX() : view.getTranslationY();
    }

}
