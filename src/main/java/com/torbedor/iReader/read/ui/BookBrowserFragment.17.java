package com.torbedor.iReader.read.ui;

import android.content.BroadcastReceiver;
import android.graphics.PointF;
import android.graphics.Rect;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.JNIDividePageCallback;
import com.torbedor.iReader.JNI.engine.ZLError;
import com.torbedor.iReader.JNI.reflect.TypefaceManager;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchLoadCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNINavigationCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.AppStrings;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.core.drm.DRMHelper;
import com.torbedor.iReader.core.drm.DrmTimeStampListener;
import com.torbedor.iReader.core.valviVio.bean.DrmResultInfo;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.read.Book.AbstractBook;
import com.torbedor.iReader.read.Core.Class.TwoPointF;
import com.torbedor.iReader.read.HighLine.ViewHighLight;
import com.torbedor.iReader.read.Tts.TTSController;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringChecks;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookBrowserPresenter;
import com.torbedor.iReader.ui.window.ReadMenu_Bar;
import com.torbedor.report.ReportManager;
import com.torbedor.report.report.ReportField;
import app.valvivio.task.DrmTokenTask;
import app.valvivio.task.ReadOrderDispatcher;
import app.valvivio.task.TaskManager;
import report.EpubFileChecker;
import report.OpenBookSilentUploader;
import task.TaskObservable;
import task.TaskObserver;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;

public class BookBrowserFragment extends BaseFragment<BookBrowserPresenter> implements JNIChapterPatchLoadCallback, JNIEventCallback, JNITokenLoader,
        GlobalObserver.EpubFontSwitchObserver, BookBrowserCallback {
    /**
     * Holds the fragment weakly so that a listener kept by IdeaManager does not keep a closed
     * fragment in memory. Each callback gives up if the fragment or its core is gone.
     */
    private static class NumLoadedListener implements IdeaManager.OnNumLoadedListener {

        private WeakReference<BookBrowserFragment> fragmentRef;

        public NumLoadedListener(BookBrowserFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onNumLoaded(boolean percent, ArrayList<Integer> loadChapters) {
            if (fragmentRef == null || fragmentRef.get() == null || fragmentRef.get().mCore == null) {
                return;
            }

            // Layout is redone only when the chapter on screen is one whose numbers just loaded.
            if (loadChapters.contains(fragmentRef.get().currentChapterId)) {
                fragmentRef.get().mCore.applyConfigChange();
                fragmentRef.get().scheduleRefresh();
            }
        }
    }

    private int mDownloadChapId = -1;

    /**
     * chapter is one below the number used by PATH and ReadOrderDispatcher, so every path,
     * download and notification uses chapter + 1. For example, chapter 4 reads and downloads the
     * file of chapter 5.
     */
    private void turnToChapter(final int bookId, final int chapter) {
        String path = PATH.getValviVioChapPathName(bookId, chapter + 1);
        // An already downloaded chapter needs no fee request.
        if (FILE.isExist(path)) {
            if (!isBookOpened) {
                exitReader();
            } else {
                drmErrorTag = "onValviVioJNITurnChap.isExist";
                notifyChapterDownloaded(bookId, chapter + 1, false);
                refreshFeeHtml(chapter + 1);
            }
            return;
        }

        OpenBookSilentUploader.getInstance().clearErrorRecord();
        OpenBookSilentUploader.getInstance().addErrorRecord("chapFee,onValviVioJNITurnChap,bookId=" + bookId + ",chapter=" + (chapter + 1));
        // The chapter being downloaded, or -1 when none is pending. It is cleared both in the task
        // callback and on cancel.
        mDownloadChapId = chapter + 1;
        ReadOrderDispatcher.getInstance().chapFee(bookId, chapter + 1, (new TaskObserver() {
            @Override
            public void update(TaskObservable observable, boolean success, Object data) {
                mDownloadChapId = -1;
                APP.hideProgressDialog();
                boolean isSuccess = success;
                if (success) {
                    String path = PATH.getValviVioChapPathName(bookId, chapter + 1);
                    // A successful task is not enough; the chapter counts as loaded only if its
                    // file now exists.
                    isSuccess = FILE.isExist(path);
                    if (isSuccess) {
                        if (!isBookOpened) {
                            exitReader();
                        } else {
                            drmErrorTag = "onValviVioJNITurnChap.chapFee";
                            notifyChapterDownloaded(bookId, chapter + 1, false);
                            refreshFeeHtml(chapter + 1);
                        }
                    }
                }

                if (!isSuccess) {
                    if (!isBookOpened) {
                        // Once the user has cancelled, the open failure is not marked again. The
                        // fragment still finishes.
                        if (!hasReported2) {
                            String dataStr = "on onValviVioJNITurnChap -- taskFinish=" + success;
                            if (!success) {
                                dataStr += ", data=" + (data == null ? "null" : data.toString());
                            }

                            markOpenFailed(9, null, dataStr + "::");
                        }
                        finish();
                    } else {
                        APP.showToast(getResources().getString(com.vellelor.xincao.midu.R.string.chapter_accept_fail));
                        mCore.onStopAutoScroll();
                        mCore.notifyDownLoadChapFinish(false);
                    }


                    if (null != readMenuBar && readMenuBar.isShown()) {
                        readMenuBar.refreshChapUI();
                    }

                }
            }
        }), false);

        showProgressDialog(AppStrings.STR_OPENING_TIP, new ReadOrderDispatcher.FrontTaskCancelListener() {
            @Override
            public void onCancel(Object obj) {
                // Set before the task reports back, so its failure branch skips markOpenFailed.
                hasReported2 = true;
                super.onCancel(obj);
                mCore.onStopAutoScroll();
                mCore.notifyDownLoadChapFinish(false);
                mDownloadChapId = -1;
            }
        }, null);
    }

    public final void onJNIEventDownChapByCache(int chapId) {
        mBook.downLoadChapByCache(chapId);
    }

    private boolean isBookOpened;

    private final void jumpToChapter(int bookId, int chapterIndex) {
        loadDrmChapter(bookId, chapterIndex, false);
    }

    private final void loadChapter(int bookId, int chapterIndex) {
        loadDrmChapter(bookId, chapterIndex, true);
    }

    /**
     * isTokenExpire is true when reached through loadChapter and false through jumpToChapter. The
     * progress dialog appears only once the book is open, and hasReported2 is reset so that this
     * request can report its own failure.
     */
    private final void loadDrmChapter(final int bookId, final int chapterIndex, boolean isTokenExpire) {
        boolean forbiddenDrm = false;
        if (isBookOpened) {
            hasReported2 = false;
            showProgressDialog(getResources().getString(com.vellelor.xincao.midu.R.string.opening_tip), new ReadOrderDispatcher.FrontTaskCancelListener() {
                @Override
                public void onCancel(Object obj) {
                    hasReported2 = true;
                    super.onCancel(obj);
                }
            }, null);
        }
        mBook.getBookItem().mBookID = bookId;
        if (DeviceInfor.getNetTypeImmediately(APP.getAppContext()) == -1) {
            hideProgressDialog();
            failWithCode(6);
            getHandler().sendEmptyMessage(405);
        } else {
            if (isOnlineBook()) {
                // A second request for the chapter whose token last succeeded fails with code 8
                // rather than fetching again. For a local book, any request after the first
                // success fails the same way, because mDrmForbidden stays set.
                if (mDrmChapterId == chapterIndex) {
                    forbiddenDrm = true;
                }
            } else {
                forbiddenDrm = this.mDrmForbidden;
            }

            // With no network, code 6 is used and the forbidden check is never reached. Code 8
            // applies only when online.
            if (forbiddenDrm) {
                hideProgressDialog();
                failWithCode(8);
                getHandler().sendEmptyMessage(405);

                String path = mPath;
                if (EpubFileChecker.shouldCollect(path)) {
                    ZLError error;
                    ArrayMap<String, String> data = new ArrayMap<>();
                    data.put("book_id", String.valueOf(bookId));
                    data.put("bookPath", path);
                    if (isOnlineBook()) {
                        // Serialized books report the core's last error, local books its open
                        // error. For serialized books the message joins both errors with
                        // drmErrorTag.
                        error = mCore.getLastError();
                        data.put("serialized_epub_mark", String.valueOf(1));
                        data.put("chapter_id", String.valueOf(chapterIndex));
                    } else {
                        error = mCore.getOpenError();
                    }
                    if (error != null) {
                        data.put("scene_reason_code", String.valueOf(error.code));
                        String errMsg = error.toString();
                        if (isOnlineBook()) {
                            errMsg = "getLastError=" + errMsg + " ; " + "getOpenError=" + (mCore.getOpenError() == null ? "" : mCore.getOpenError().toString()) + " ; " + drmErrorTag;
                        }

                        data.put("error_msg", errMsg);
                    }

                    data.put("scene_reason", String.valueOf(3));
                    // "1" marks a failure that happened while the book was opening. Those failures
                    // go to ReportManager, while failures in an already open book go to the silent
                    // uploader.
                    data.put("isOpenBook", isBookOpened ? "0" : "1");
                    if (isBookOpened) {
                        OpenBookSilentUploader.getInstance().post(data);
                    } else {
                        ReportManager.report(ReportField.OPEN_BOOK, data);
                    }
                }
            } else {
                OpenBookSilentUploader.getInstance().addErrorRecord("chapFee,onJNIEventDRMTokenInner,bookId=" + bookId + ",chapter=" + chapterIndex);
                final DrmTokenTask task = new DrmTokenTask(bookId, chapterIndex, isTokenExpire);
                TaskManager.getInstance().startFrontTask(task, new TaskObserver() {
                    @Override
                    public void update(TaskObservable taskObservable, boolean success, Object msg) {
                        hideProgressDialog();
                        if (success) {
                            try {
                                if (isOnlineBook()) {
                                    // This chapter id is what makes a repeat request for the same
                                    // chapter fail as forbidden.
                                    mDrmChapterId = chapterIndex;

                                    if (isBookOpened) {
                                        drmErrorTag = "onJNIEventDRMTokenInner,chapterId=" + chapterIndex;
                                        notifyChapterDownloaded(bookId, chapterIndex, true);
                                    } else {
                                        handleBookOpened(chapterIndex);
                                    }
                                } else {
                                    mDrmForbidden = true;
                                    getHandler().sendEmptyMessage(410);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                getHandler().sendEmptyMessage(405);
                            }
                        } else if (msg instanceof DrmResultInfo) {
                            DrmResultInfo info = (DrmResultInfo) msg;
                            // Code 20708 goes to handleDrmError instead of the generic failure
                            // path.
                            if (20708 == info.code) {
                                handleDrmError(info);
                            } else {
                                failWithMessage(info.code, info.msg);

                                getHandler().sendEmptyMessage(405);

                                // Nothing is reported after the user has cancelled (hasReported2),
                                // or for codes -9527, 20704, 20706 and 20707.
                                if (!hasReported2 && EpubFileChecker.shouldCollect(mPath)
                                        && info.code != -9527 && info.code != 20706
                                        && info.code != 20707 && info.code != 20704) {
                                    ArrayMap<String, String> data = new ArrayMap<>();
                                    data.put("book_id", getBookId());
                                    if (isOnlineBook()) {
                                        data.put("serialized_epub_mark", String.valueOf(1));
                                        data.put("chapter_id", String.valueOf(chapterIndex));
                                    }

                                    data.put("bookPath", mPath);
                                    data.put("scene_reason_code", String.valueOf(info.code));
                                    data.put("error_msg", info.msg);
                                    data.put("scene_reason", String.valueOf(2));
                                    data.put("isOpenBook", isBookOpened ? "0" : "1");
                                    if (isBookOpened) {
                                        OpenBookSilentUploader.getInstance().post(data);
                                    } else {
                                        ReportManager.report(ReportField.OPEN_BOOK, data);
                                    }
                                }
                            }
                        }

                    }
                });
            }
        }
    }


    class BundleKeys {
        static final String locationKey = "location";
        static final String dataKey = "data";
        static final String callbackKey = "callback";
        static final String beforeCloseKey = "before_close";
    }

    private boolean hasReported2;

    /**
     * Tries the server timestamp first and falls back to the device clock. Returns true only if
     * one of them was accepted (result 0). result starts at -1, so a null or empty timestamp goes
     * straight to the fallback.
     */
    private boolean setDrmTimeStamp(String timestamp, String cscene) {
        String timeStampTag = "";
        boolean setTimeStampSucc = false;
        int result = -1;
        if (!StringChecks.isEmptyNull(timestamp)) {
            result = core.setMemTime(timestamp);
            if (result != 0) {
                timeStampTag += "setMemTime=" + result + ",timeStamp=" + timestamp;
            }
        }

        if (result != 0) {
            // The core takes seconds. 123456789 ms becomes 123456.
            long time = System.currentTimeMillis() / 1000;
            result = core.setPhoneCurtTime(time);
            if (result != 0) {
                timeStampTag += " ; " + "setPhoneCurtTime=" + result + ",curTime=" + time;
            }
        }

        if (result == 0) {
            if (isOnlineBook()) {
                if (!isBookOpened) {
                    exitReader();
                }
            } else {
                getHandler().sendEmptyMessage(410);
            }
            setTimeStampSucc = true;
        } else {
            failWithCode(7);
            getHandler().sendEmptyMessage(406);
            // The tag collects every failed attempt, separated by " ; ", plus the stored service
            // time and the calling scene.
            timeStampTag += " ; " + "SPtime=" + SPHelper.getInstance().getString("DRM_CORE_PREFIX_EpubServiceTime", "") + " ; " + cscene;
            ArrayMap<String, String> data = new ArrayMap<>();
            data.put("book_id", getBookId());
            data.put("bookPath", mPath);
            data.put("error_msg", timeStampTag);
            data.put("scene_reason", String.valueOf(8));
            data.put("isOpenBook", isBookOpened ? "0" : "1");
            if (isBookOpened) {
                OpenBookSilentUploader.getInstance().post(data);
            } else {
                ReportManager.report(ReportField.OPEN_BOOK, data);
            }
        }

        return setTimeStampSucc;
    }

    private boolean mIsFeeChecking;

    /**
     * Without a network, only the device clock is tried. If mIsFeeChecking is set, the call fails
     * with code 7 and nothing is fetched.
     */
    private final void requestDrmTimeStamp() {
        LOG.E("LOG", "down DRM TimeStamp");
        if (DeviceInfor.getNetTypeImmediately(APP.getAppContext()) == -1) {
            setDrmTimeStamp(null, "NET_TYPE_INVALID=true");
        } else if (mIsFeeChecking) {
            failWithCode(7);
            getHandler().sendEmptyMessage(406);
        } else {
            DRMHelper drmHelper = new DRMHelper();
            drmHelper.setDRMTimeStampListener(new DrmTimeStampListener() {
                @Override
                public void onError(final String data) {
                    // Listener callbacks are moved to the UI thread before touching the handler
                    // and dialogs.
                    IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only a non-empty error payload starts the device-clock fallback. The
                            // payload is cut to 500 characters for the report.
                            if (!TextUtils.isEmpty(data)) {
                                setDrmTimeStamp(null, "onError=" + (data.length() > 500 ? data.substring(0, 500) : data));
                            }
                        }
                    });
                }

                @Override
                public void onComplete(final String timeStamp) {
                    IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A successful timestamp leaves mIsFeeChecking true, so any later call
                            // takes the code 7 branch.
                            mIsFeeChecking = setDrmTimeStamp(timeStamp, "onComplete");
                        }
                    });
                }
            });
            drmHelper.getTimeStamp();
        }
    }

    private boolean mIsReady;
    private HighLighter highLighter;

    boolean mIsFirstShow = false;
    private boolean isPaused;
    private boolean isBookHistoryLast;
    private GestureDetector gestureDetector;

    public String mPath;

    private int mDrmChapterId;
    private boolean mDrmForbidden;
    private Rect contentRect;
    private BookHighLight highLight;
    private ViewHighLight viewHighLight;

    private int lastOrientation;

    private float brightness;
    private BookMarkHelper bookMarkHelper;
    private TTSController ttsController;
    private String drmErrorTag;
    private BroadcastReceiver actionReceiver;
    public AbstractBook mBook;
    public BookView mBookView;
    public LayoutCore mCore;
    private JNINavigationCallback navigationCallback;
    private JNIDividePageCallback dividePageCallback;
    private boolean mIsResumed;
    private PageSwitcher pageSwitcher;

    private final void handleHighLightClick(int highLightId) {
        LOG.I("LOG", "----------onJNIEventHighLightClick-----------");
        highLight = DBAdapter.getInstance().queryHighLightByKeyID(highLightId);
        // No menu is shown when the highlight id is not in the database or the content area is
        // unknown.
        if (highLight == null || contentRect == null) {
            return;
        }

        TwoPointF p = new TwoPointF();
        // The menu is anchored to the corners of the content area.
        p.mPoint1 = new PointF(this.contentRect.left, this.contentRect.top);
        p.mPoint2 = new PointF(this.contentRect.right, this.contentRect.bottom);
        showHighlightMenu(p, true, true);
    }

    private final void addHighLightMark(int belongChapter, int markId, int chapterId, Rect contentRect) {
        showIdeaDialog(contentRect, true, belongChapter, chapterId, markId);
    }

    private final void addHighLightView() {
        highLight = null;
        // The overlay is sized to the book view's measured size and uses the book view's parent as
        // its container.
        viewHighLight = new ViewHighLight(getActivity().getApplicationContext(), getHandler(), highLighter, mCore, true, mBookView.getMeasuredWidth(),
                mBookView.getMeasuredHeight());
        ViewGroup rootView = (ViewGroup) mBookView.getParent();
        // -1, -1 is MATCH_PARENT for width and height.
        WindowManager.LayoutParams layout = new WindowManager.LayoutParams(-1, -1);
        // Without a parent the overlay is built but never shown.
        if (rootView != null) {
            rootView.addView(viewHighLight, layout);
            viewHighLight.invalidate();
        }
    }

    private final void removeHighLightView() {
        if (viewHighLight != null) {
            ViewGroup rootView = (ViewGroup) viewHighLight.getParent();
            if (rootView != null) rootView.removeView(viewHighLight);
            mControl.dissmiss(900000003);
        }
        // Cleared even when no overlay was present.
        viewHighLight = null;
    }

    private final void logVisibilityChange(boolean visible) {
        LOG.E("LOG", "setVisibility:" + visible);
    }

    /**
     * The stored count stops at 3. A stored 3 becomes 4 here and is not saved.
     */
    private final void increaseScrollLongCount() {
        int count = SPHelperTemp.getInstance().getInt("SCROLL_LONG", 0);
        count++;
        if (count <= 3) {
            SPHelperTemp.getInstance().setInt("SCROLL_LONG", count);
        }
    }

    private final void refreshInfobarAndFonts() {
        mCore.onRefreshInfobar();
        // Only ZY epub books check for unsupported fonts.
        if (mBook.isZYEpub()) {
            String[] mLostFonts = mCore.getUnSupportFonts();
            TypefaceManager.getInstance().fixZYFontName(mLostFonts);
            if (mLostFonts != null) {
                for (int i = 0; i < mLostFonts.length; i++) {
                    LOG.E("LOG", "unsp font:" + mLostFonts[i]);
                }
            }
            showLostFontsDialog(mLostFonts);
        }
        // Signals that pagination has ended.
        if (dividePageCallback != null) dividePageCallback.onEnd();
    }

    private final void onDividePageStart() {
        if (dividePageCallback != null) dividePageCallback.onStart();
    }

    private final void onDividePageProgress(int progress) {
        if (dividePageCallback != null) dividePageCallback.onChange(progress);
    }

    /**
     * buttonBrightness is reached by reflection, and the Field is cached after the first
     * successful lookup.
     */
    static class ButtonBrightnessHelper {
        private static Field buttonBrightnessField;

        static boolean isButtonBrightnessSupported() {
            boolean supported = true;
            // Returns true without a lookup once the field is cached. A failed lookup is retried
            // on the next call.
            if (buttonBrightnessField == null) {
                try {
                    Class<?> paramsClass = Class.forName("android.view.WindowManager$LayoutParams");
                    buttonBrightnessField = paramsClass.getField("buttonBrightness");
                    supported = true;
                } catch (ClassNotFoundException e) {
                    supported = false;
                    e.printStackTrace();
                } catch (NoSuchFieldException e) {
                    supported = false;
                    e.printStackTrace();
                }
            }

            return supported;
        }

        static void setButtonBrightness(WindowManager.LayoutParams params, float value) {
            // Does nothing until isButtonBrightnessSupported has found the field.
            if (buttonBrightnessField != null) {
                try {
                    buttonBrightnessField.setFloat(params, value);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Cancelling the progress dialog fails with code 2 and closes the activity.
     */
    class CancelExitListener implements APP.ProgressCancelListener {
        @Override
        public void onCancel(Object object) {
            failWithCode(2);
            getActivity().finish();
        }
    }

    private ReadMenu_Bar readMenuBar;
    private boolean bottomAdjustEnabled;

}
