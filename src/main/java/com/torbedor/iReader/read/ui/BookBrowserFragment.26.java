package com.torbedor.iReader.read.ui;
import android.support.v4.util.ArrayMap;
import android.view.WindowManager;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.Entrance.OnlineUrlLauncher;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchItem;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchLoadCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNIHtmlItem;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BID;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.core.valviVio.bean.DrmResultInfo;
import com.torbedor.iReader.idea.IdeaDialog;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.module.idriver.ad.IAdView;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.read.Book.AbstractBook;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Tts.TTSController;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringChecks;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookBrowserPresenter;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.window.ReadMenu_Bar;
import app.valvivio.task.ReadOrderDispatcher;
import mine.MineUrls;
import report.OpenBookSilentUploader;
import task.TaskObservable;
import task.TaskObserver;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BookBrowserFragment extends BaseFragment<BookBrowserPresenter> implements JNIChapterPatchLoadCallback,
    JNIEventCallback, JNITokenLoader, GlobalObserver.EpubFontSwitchObserver, BookBrowserCallback {

    private TTSController ttsController;
    /**
     * Cancelling the progress dialog reports code 2 and closes the host activity.
     */
    class CancelExitListener implements APP.OnProgressCancelListener {

        @Override
        public void onCancel(Object tag) {
            failWithCode(2);
            getActivity().finish();
        }

    }

    public LayoutCore mCore;

    private boolean toggleFlag;

    private boolean optionFlag;

    private int chapterIndex;

    private boolean modeFlag;

    private boolean bottomAdjustEnabled;

    private PageSwitcher pageSwitcher;

    private IdeaDialog ideaDialog;

    /**
     * Keys used for Bundle entries.
     */
    class BundleKeys {
        final static String dataKey = "data";
        final static String callbackKey = "callback";
        final static String beforeCloseKey = "before_close";
        final static String locationKey = "location";
    }

    public AbstractBook mBook;

    private BookDataHolder linkHandler;

    boolean stateFlag = false;

    private ReadMenu_Bar readMenuBar;

    public String mPath;

    private boolean isBookOpened;

    private boolean isKnowOnlyDialog;

    private Activity_BookBrowser_TXT activity;

    private AdProxy adProxy;

    private boolean switchFlag = false;

    private boolean isAdLoaded = false;

    private boolean isAdInsertLoaded;

    private IAdView chapterEndAdView;

    private IAdView insertAdView;

    private boolean isBuyInProgress = false;
    private int drmChapterId = -1;
    private String drmErrorTag;
    private boolean isVipPending;

    public boolean isFineBook() {
        return mBook != null && mBook.isFineBook();
    }

    /**
     * The navigation bar is closed only when none of the four listed windows is showing.
     */
    public void closeNavigationBarExt() {
        if (! (mControl.isShowing(900000001)
            || mControl.isShowing(900000000)
            || mControl.isShowing(800000000)
            || mControl.isShowing(900000004))) {
            SystemBarUtil.closeNavigationBar(getActivity());
        }
    }

    @Override
    public JNIHtmlItem onLoadPagePatchHtml(int chapterIndex, int pageIndex, boolean isChapterLastPage, boolean isNextFlip) {
        int mode = ConfigMgr.getInstance().getReadConfig().mBookEffectMode;
        // True when the page-turn mode matches none of the three configured effect values. Parsing
        // the string resources throws if a value is not numeric.
        boolean isPageTurnType = !(mode == Integer.parseInt(APP.getString(R.string.pageturn_effect_page_value))
            || mode == Integer.parseInt(APP.getString(R.string.pageturn_effect_full_value))
            || mode == Integer.parseInt(APP.getString(R.string.pageturn_effect_null_value)));

        JNIHtmlItem ad = null;
        // Inserted pages are only offered when every layout condition holds and the mode is one of
        // those three effects. Otherwise null is returned and no patch page is added.
        if (ConfigMgr.getInstance().getReadConfig().mScreenDirection
            == 0 && !mCore.mIsAutoScrolling
            && !ConfigMgr.getInstance().getReadConfig().mIsVLayout && !APP.isInMultiWindowMode
            && !isPageTurnType) {
            if (mPresenter != null) {
                LOG.D("ad_html_insert",
                    "章节: chapterIndex " + chapterIndex + " 页码: pageIndex " + pageIndex
                        + " 章节的最后一页 ? isChapterLastPage " + isChapterLastPage + " 翻到上一页 ? " + isNextFlip
                        + " 插页? " + isAdInsertLoaded);
                // The insert ad request is skipped while isAdInsertLoaded is set.
                if (!isAdInsertLoaded) {
                    mPresenter.loadAdInsert(insertAdView, chapterIndex, pageIndex, isChapterLastPage, isNextFlip);
                }
                // Free-insert status overrides the presenter's placement rule.
                if (mPresenter.isShowAdInsert(adProxy, chapterIndex, pageIndex, isChapterLastPage, isNextFlip)
                    && !isFreeInsertAd()) {

                    ad = mPresenter.getAdInsertHtml(insertAdView);
                }
            }
        }

        return ad;
    }

    /**
     * 获取章节尾部的AD数据
     */
    @Override
    public List<JNIChapterPatchItem> loadChapterFooter(int chapter) {
        List<JNIChapterPatchItem> list = null;
        // The list comes from the current ad view before loadAdChapterEnd runs, so a freshly
        // loaded ad is only used on a later call. Returns null when no chapter-end ad applies.
        if (mPresenter.isShowAdChapterEnd(adProxy, chapter)) {
            list = mPresenter.getAdChapterEndHtml(chapterEndAdView);
            if (chapterEndAdView != null) {
                mPresenter.loadAdChapterEnd(chapterEndAdView);
            }
        }
        return list;
    }

    /**
     * Held weakly so a pending count load does not keep a closed fragment alive. The page is
     * refreshed only if the loaded chapters include currentChapterId.
     */
    private static class NumLoadedListener implements IdeaManager.OnNumLoadedListener {
        private WeakReference<BookBrowserFragment> fragment;

        public NumLoadedListener(BookBrowserFragment fragment) {
            this.fragment = new WeakReference<>(fragment);
        }

        @Override
        public void onNumLoaded(boolean isPercentBook, ArrayList<Integer> chapters) {
            if (fragment != null && fragment.get() != null) {
                if (fragment.get().mCore != null) {
                    if (chapters.contains(fragment.get().currentChapterId)) {
                        fragment.get().mCore.applyConfigChange();
                        fragment.get().scheduleRefresh();
                    }
                }
            }
        }
    }

    /**
     * Fine books are skipped. The reload is posted to the handler, so it runs later. -1 means the
     * current chapter index and -2 passes null. Any other value is taken as 1-based: 5 reloads
     * index 4.
     */
    public void refreshFeeHtml(final int chapter) {
        if (!mBook.isFineBook()) {
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    int[] chaps;
                    if (chapter == -1) {
                        chaps = new int[] { mBook.getCurrChapIndex() };
                    } else if (chapter == -2) {
                        chaps = null;
                    } else {
                        chaps = new int[] { chapter - 1 };
                    }
                    // The page is redrawn only when the core reports that a fee page was reloaded.
                    if (mCore.reloadFeeHtml(chaps)) {
                        mCore.onRefreshPage(true);
                    }
                }
            });
        }
    }

    /**
     * Returns true so the back press is consumed after finish().
     */
    @Override
    public boolean onBackPress() {
        finish();
        return true;
    }

    /**
     * 生成重命名前后两个文件状态的记录信息
     *
     * @param fileZeroPath 第一个文件的路径
     * @param fileOnePath  第二个文件的路径
     * @param isPreRename  是否是重命名前记录
     */
    private String buildRenameLog(String fileZeroPath, String fileOnePath, boolean isPreRename) {

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append((isPreRename) ? "Rename Before, " : "Rename After, ");

        File fileZero = new File(fileZeroPath);
        stringBuilder.append("fileZero=");
        if (isPreRename) {
            stringBuilder.append(fileZeroPath);
        }

        stringBuilder.append(", isHidden=");
        stringBuilder.append(fileZero.isHidden());
        stringBuilder.append(", exists=");
        stringBuilder.append(fileZero.exists());
        stringBuilder.append(", canRead=");
        stringBuilder.append(fileZero.canRead());
        stringBuilder.append(", canWrite=");
        stringBuilder.append(fileZero.canWrite());

        File fileOne = new File(fileOnePath);
        stringBuilder.append(" ； fileNew=");
        if (isPreRename) {
            stringBuilder.append(fileOnePath);
        }

        stringBuilder.append(", isHidden=");
        stringBuilder.append(fileOne.isHidden());
        stringBuilder.append(", exists=");
        stringBuilder.append(fileOne.exists());
        stringBuilder.append(", canRead=");
        stringBuilder.append(fileOne.canRead());
        stringBuilder.append(", canWrite=");
        stringBuilder.append(fileOne.canWrite());

        return stringBuilder.toString();
    }

    /**
     * The ids and the needErrorInfo flag are ignored. The core is always told the download
     * succeeded.
     */
    private void notifyChapterDownloaded(int bookId, int chapterId, boolean needErrorInfo) {
        mCore.notifyDownLoadChapFinish(true);
    }

    /**
     * There are two paths. An online book with auto-order on is charged silently through chapFee
     * with an observer. Every other case shows a dialog whose buttons are handled by the listener
     * set below.
     */
    private void handleDrmError(final DrmResultInfo resultInfo) {
        APP.hideProgressDialog();
        if (isOnlineBook() && FeeManager.isAutoOrder(resultInfo.bookId)) {
            TaskObserver taskObserver = new TaskObserver() {

                @Override
                public void update(TaskObservable observable, boolean success, Object obj) {
                    APP.hideProgressDialog();
                    if (success) {
                        if (!isBookOpened) {
                            exitReader();
                        } else if (mBook != null && mBook.getBookItem() != null) {
                            loadDrmChapter(mBook.getBookItem().mBookID, resultInfo.chapterId, true);
                        } else {
                            drmErrorTag = "MSG_BOOKOPEN_DRM_ERROR_NEED_BUY.isAutoOrder";
                            notifyChapterDownloaded(resultInfo.bookId, resultInfo.chapterId, false);
                            refreshFeeHtml(resultInfo.chapterId);
                        }
                    } else {
                        mCore.onStopAutoScroll();
                        mCore.notifyDownLoadChapFinish(false);
                    }
                }
            };
            OpenBookSilentUploader.getInstance().addErrorRecord(
                "chapFee,handleDrmErrorNeedBuy,isAutoOrder,bookId=" + resultInfo.bookId + ",chapter="
                    + resultInfo.chapterId);
            ReadOrderDispatcher.getInstance().chapFee(resultInfo.bookId, resultInfo.chapterId, taskObserver, false);
        } else {
            String msgStr;
            if (StringChecks.isEmptyNull(resultInfo.msg)) {
                msgStr = getString(R.string.tip_openbook_fail_drm_usr_invalid);
            } else {
                msgStr = resultInfo.msg;
            }

            // The listener is installed before showDialog, so button events reach it. It reads
            // isKnowOnlyDialog, which is set further down before the dialog is shown.
            ActivityBase activity = (ActivityBase) getActivity();
            activity.getAlertDialogController().setListenerResult(new IDefaultFooterListener() {
                @Override
                public void onEvent(int event, Object obj) {
                    // Event 13 branches on mStatus. Statuses other than 1 and 3 take this read
                    // path. Status 1 or 3 falls to the VIP branch below.
                    if (event == 13 && 1 != resultInfo.mStatus
                        && 3 != resultInfo.mStatus) {
                        Map<String, String> etrack = new ArrayMap<>();
                        etrack.put("page_type", "reading");
                        etrack.put("page_key", getBookId());
                        etrack.put("page_name", getBookName());
                        etrack.put("cli_res_type", "read");
                        etrack.put("cli_res_id", String.valueOf(resultInfo.msgType));
                        etrack.put("cli_res_name", "drm弹窗");
                        BEvent.clickEvent(etrack, true, null);
                        if (isOnlineBook()) {
                            // A position built from zeros is stored as the open position before
                            // exiting. If createPosition returns null, the stored position is left
                            // as it was.
                            String mPosition = core.createPosition(0, 0, false);
                            if (mPosition != null) {
                                mBook.setOpenBookPosition(mPosition);
                            }
                            exitReader();
                        } else {
                            // Only local books of default type 5 are reopened. Other local types
                            // just log the click.
                            if (mBook.getDefaultBookType() == 5) {
                                BookBrowserFragment.this.activity.reOpenBook(mBook.getBookItem().mBookID, mPath);
                            }
                        }
                    } else if (event == 13) {
                        Map<String, String> etrack = new ArrayMap<>();
                        etrack.put("page_type", "reading");
                        etrack.put("page_key", getBookId());
                        etrack.put("page_name", getBookName());
                        etrack.put("cli_res_type", "buy_vip");
                        etrack.put("cli_res_id", String.valueOf(resultInfo.msgType));
                        etrack.put("cli_res_name", "drm弹窗");
                        BEvent.clickEvent(etrack, true, null);
                        // drmChapterId is only recorded for online books. resumeDrm reads it once
                        // the user returns from the VIP page.
                        isVipPending = true;
                        if (isOnlineBook()) {
                            drmChapterId = resultInfo.chapterId;
                        }
                        String url = URL.appendURLParamNoSign(MineUrls.URL_VIP);
                        url = Util.pinUrlParam(url, "pk=CLI_my_vip&pca=reading");
                        OnlineUrlLauncher.startOnlineURL(getActivity(), url, false, false);
                    } else {
                        // In a single-button dialog, event 11 is the "know" button, so it is only
                        // logged and never starts a purchase.
                        boolean isBuyEvent = (event == 11);
                        if (isBuyEvent && !isKnowOnlyDialog) {
                            Map<String, String> etrack = new ArrayMap<>();
                            etrack.put("page_type", "reading");
                            etrack.put("page_key", getBookId());
                            etrack.put("page_name", getBookName());
                            etrack.put("cli_res_type", "buy");
                            etrack.put("cli_res_id", String.valueOf(resultInfo.msgType));
                            etrack.put("cli_res_name", "drm弹窗");
                            BEvent.clickEvent(etrack, true, null);
                            // With no network, the error code is reported. The reader closes only
                            // for a local book or a book that has not opened yet, so an opened
                            // online book stays on screen.
                            if (Device.getNetType() == -1) {
                                failWithCode(10);
                                if (!isOnlineBook() || !isBookOpened) {
                                    finish();
                                }
                            } else {
                                // For online books the purchase goes through chapFee with a null
                                // observer, so this method does not see the result. drmChapterId
                                // keeps the chapter for resumeDrm.
                                isBuyInProgress = true;
                                if (isOnlineBook()) {
                                    drmChapterId = resultInfo.chapterId;
                                    APP.showProgressDialog(APP.getString(R.string.loading_order),
                                        new ReadOrderDispatcher.CancelDrmErrorListener() {

                                            @Override
                                            public void onCancel(Object object) {

                                                super.onCancel(object);
                                                // Cancelling the order dialog closes the reader only
                                                // if the book never opened.
                                                if (!isBookOpened) {
                                                    finish();
                                                }
                                            }
                                        }, null);
                                    OpenBookSilentUploader.getInstance().addErrorRecord(
                                        "chapFee,handleDrmErrorNeedBuy,showDialog,bookId=" + resultInfo.bookId
                                            + ",chapter=" + resultInfo.chapterId);
                                    ReadOrderDispatcher.getInstance()
                                        .chapFee(resultInfo.bookId, resultInfo.chapterId, null, false);
                                } else {
                                    // A local book is sent to its own book link rather than
                                    // charged per chapter.
                                    isAdLoaded = true;
                                    if (mBook != null && mBook.getBookItem() != null) {
                                        String url = "iReaderEpub://book?bookid=" + mBook.getBookItem().mBookID;
                                        linkHandler.gotoLink(getActivity(), mBook, url);
                                    }
                                }
                            }
                        } else {
                            if (isBuyEvent && isKnowOnlyDialog) {
                                Map<String, String> etrack = new ArrayMap<>();
                                etrack.put("page_type", "reading");
                                etrack.put("page_key", getBookId());
                                etrack.put("page_name", getBookName());
                                etrack.put("cli_res_type", "know");
                                etrack.put("cli_res_id", String.valueOf(resultInfo.msgType));
                                etrack.put("cli_res_name", "drm弹窗");
                                BEvent.clickEvent(etrack, true, null);
                            } else {
                                Map<String, String> etrack = new ArrayMap<>();
                                etrack.put("page_type", "reading");
                                etrack.put("page_key", getBookId());
                                etrack.put("page_name", getBookName());
                                etrack.put("cli_res_type", "cancel");
                                etrack.put("cli_res_id", String.valueOf(resultInfo.msgType));
                                etrack.put("cli_res_name", "drm弹窗");
                                BEvent.clickEvent(etrack, true, null);
                            }

                            // For cancel or "know", the reader closes when the book is local or
                            // has not opened yet. Either way TTS is stopped as a fee stop and a
                            // visible menu bar refreshes its chapter state.
                            if (!isOnlineBook() || !isBookOpened) {
                                finish();
                            }
                            if (ttsController != null) {
                                ttsController.stop(BID.TTSStopBy.fee, true);
                            }
                            if (readMenuBar != null && readMenuBar.isShown()) {
                                readMenuBar.refreshChapUI();
                            }
                        }

                    }
                }
            });

            String leftText = getString(R.string.btn_cancel);
            String midText = "";
            String rightText = getString(R.string.drm_error_dialog_positive);
            // This flag is reset on every call so a previous status 3 dialog does not leave the
            // "know" handling active.
            isKnowOnlyDialog = false;
            if (1 == resultInfo.mStatus) {
                midText = getString(R.string.drm_error_dialog_neutral);
            } else if (3 == resultInfo.mStatus) {
                leftText = "";
                midText = "";
                rightText = getString(R.string.drm_error_dialog_single_btn);
                isKnowOnlyDialog = true;
            } else if (!isBookOpened && !mBook.getBookItem().isMagazine()) {
                midText = getString(R.string.drm_error_dialog_free_read);
            }

            Map<String, String> etrack = new ArrayMap<>();
            etrack.put("page_type", "reading");
            etrack.put("page_key", getBookId());
            etrack.put("page_name", getBookName());
            etrack.put("cli_res_type", "expose");
            etrack.put("cli_res_id", String.valueOf(resultInfo.msgType));
            etrack.put("cli_res_name", "drm弹窗");
            BEvent.showEvent(etrack, true, null);

            activity.getAlertDialogController().showDialog(activity, msgStr, getString(R.string.ask_tital), leftText,
                midText, rightText, true, false);
        }
    }

    /**
     * Online books either finish opening at drmChapterId or reload that chapter. drmChapterId is
     * -1 if no buy or VIP step stored one. Local books post handler message 410 instead.
     */
    private void resumeDrm() {
        if (isOnlineBook()) {
            if (!isBookOpened) {
                handleBookOpened(drmChapterId);
            } else {
                OpenBookSilentUploader.getInstance().clearErrorRecord();
                OpenBookSilentUploader.getInstance()
                    .addErrorRecord("chapFee,resumeDrm,bookId=" + getBookIdValue() + ",chapter=" + drmChapterId);
                loadDrmChapter(getBookIdValue(), drmChapterId, true);
            }
        } else {
            getHandler().sendEmptyMessage(410);
        }
    }

    /**
     * Resolves the WindowManager.LayoutParams field "buttonBrightness" by reflection. The Field is
     * cached in a static, so the lookup succeeds at most once per process. A failed lookup leaves
     * it null, so every later call tries again and returns false again.
     */
    static class ButtonBrightnessHelper {

        private static Field buttonBrightnessField;

        /**
         * Returns true as soon as the field is cached. Call this before setButtonBrightness,
         * because the setter only works after a successful lookup here.
         */
        static boolean isButtonBrightnessSupported() {
            boolean result = true;
            if (buttonBrightnessField == null) {
                try {
                    Class<?> layoutParamsCls = Class.forName("android.view.WindowManager$LayoutParams");
                    buttonBrightnessField = layoutParamsCls.getField("buttonBrightness");
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    result = false;
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                    result = false;
                }
            }
            return result;
        }

        /**
         * Does nothing when the field was never resolved. Reflection failures are printed and
         * swallowed, so the window keeps its previous value.
         */
        static void setButtonBrightness(WindowManager.LayoutParams layoutParams, float brightness) {
            if (buttonBrightnessField != null) {
                try {
                    buttonBrightnessField.setFloat(layoutParams, brightness);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
