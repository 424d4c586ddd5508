package com.torbedor.iReader.read.ui;

import android.content.BroadcastReceiver;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchLoadCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.Plug.Tts.TTSStatus;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.read.Book.AbstractBook;
import com.torbedor.iReader.read.Book.ValviVioBook;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Core.Class.OpenBookInfo;
import com.torbedor.iReader.read.Search.Searcher;
import com.torbedor.iReader.read.Tts.TTSCallback;
import com.torbedor.iReader.read.Tts.TTSController;
import com.torbedor.iReader.task.ReadDuration;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookBrowserPresenter;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.WindowReadSearch;
import com.torbedor.iReader.ui.window.WindowReadTTS;
import java.lang.reflect.Field;

public class BookBrowserFragment extends BaseFragment<BookBrowserPresenter> implements JNIChapterPatchLoadCallback,
        JNIEventCallback, JNITokenLoader, GlobalObserver.EpubFontSwitchObserver, BookBrowserCallback {

    public BookView mBookView;//绘画
    public AbstractBook mBook;//一本完整的书籍操作对象，完成书籍常用基础操作
    public LayoutCore mCore;
    public ConfigChanger mConfigChanger;
    private Searcher mSearcher;
    private TTSController mTTSController;
    private View.OnKeyListener mOnKeyListener;
    private BroadcastReceiver mReceiver;
    private float mRatio;
    private boolean mStarted;
    private boolean mReady;
    private boolean mMomentPageCurType;
    private ReadDuration mReadDuration;
    private ReadDuration mTTSReadDuration;
    private boolean mShowTTSMenuOnEnter;
    public String mBookTypeString = "";
    private String mTTSBookId;
    private String mSourcePath;
    private String mStateText;
    private OpenBookInfo mOpenBookInfo = new OpenBookInfo();
    private String mSourceName;
    private boolean mOpened;

    boolean mPending = false;

    /**
     * These strings are bundle keys, and a bundle written with one spelling is only read back by
     * the same spelling.
     */
    class BundleKeys {
        static final String callbackKey = "callback";
        static final String dataKey = "data";
        static final String beforeCloseKey = "before_close";
        static final String locationKey = "location";
    }

    static class ButtonBrightnessHelper {
        private static Field buttonBrightnessField;

        static boolean isButtonBrightnessSupported() {
            boolean supported = true;
            // The field is looked up by name through reflection, because buttonBrightness may not
            // exist on every platform build. Once found, it is cached in the static so later calls
            // skip the lookup.
            if (buttonBrightnessField == null) {
                try {
                    Class cl = Class.forName("android.view.WindowManager$LayoutParams");
                    buttonBrightnessField = cl.getField("buttonBrightness");
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    supported = false;
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                    supported = false;
                }
            }
            return supported;
        }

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

    private void unregisterBroadcastReceiver() {
        try {
            getActivity().unregisterReceiver(mReceiver);
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            // The field is cleared even when unregistering throws, so a later call never reuses a
            // receiver that was already passed to unregisterReceiver.
            mReceiver = null;
        }
    }


    private void initTtsListener() {
        mTTSController.setTTSListener(new TTSCallback() {
            @Override
            public void onStateChange(TTSStatus status) {
                switch (status) {
                    case Play: {
                        // When no TTS book id was set (null or empty), the open book's id is used
                        // instead.
                        String bookId = TextUtils.isEmpty(mTTSBookId)
                                ? String.valueOf(mBook.getBookItem().mBookID)
                                : mTTSBookId;
                        String chapterId = String.valueOf(getCurChapterItemId());
                        // A chapter is appended on every Play, so resuming after Pause records the
                        // chapter that is current at that moment.
                        mTTSReadDuration.setBookId(bookId)
                                .appendChapter(chapterId);
                        mTTSReadDuration.start();
                    }
                    break;
                    case Pause:
                    case Stop: {
                        mTTSReadDuration.pause();
                    }
                    break;
                    default:
                        break;
                }
            }

            @Override
            public void onShowTTSMenu() {
                // 900000004: TTS window
                if (!mControl.isShowing(900000004)) {
                    showTTSWindow(1);
                }
            }

            @Override
            public void onHideTTSMenu() {
                if (mControl.isShowing(900000004)) {
                    mControl.dissmiss(900000002);
                }
            }

            @Override
            public void onExitTTS() {
                // The rest reminder is off while TTS plays and is scheduled again only on exit.
                scheduleRestReminder();

                String bookId = String.valueOf(mBook.getBookItem().mBookID);
                String chapterId = String.valueOf(mBook.getCurrChapIndex());
                // TTS time is closed out before normal reading time restarts, which mirrors the
                // switch made in onEnterTTS.
                mTTSReadDuration.event(false);
                mReadDuration.setBookId(bookId)
                        .setBookType(mBookTypeString)
                        .appendChapter(chapterId);
                mReadDuration.start();
            }

            @Override
            public void onEnterTTS() {
                cancelRestReminder();

                if (mShowTTSMenuOnEnter && !mControl.isShowing(900000004)) {
                    showTTSWindow(0);
                }

                String bookId = String.valueOf(mBook.getBookItem().mBookID);
                String chapterId = String.valueOf(mBook.getCurrChapIndex());

                // Reading time is paused before TTS time starts, so the same span is never counted
                // by both timers.
                mReadDuration.pause();
                mTTSReadDuration.setBookId(bookId)
                        .setBookType(mBookTypeString);
                mTTSReadDuration.start();
            }

            @Override
            public void onChangeTTSMode(int mode) {
                // The mode is stored first, so the window text below reflects the new config even
                // if the window is not showing.
                mConfigChanger.ttsModeTo(mode);
                if (mControl.isShowing(900000004)) {
                    AbsWindow window = mControl.getWindow(900000004);
                    // The instanceof check also rules out null; any other window type is left
                    // untouched.
                    if (window != null && window instanceof WindowReadTTS) {
                        ((WindowReadTTS) window).setTTSCheckText(mode, ConfigMgr.getInstance().getReadConfig().mTTSVoiceL,
                                ConfigMgr.getInstance().getReadConfig().mTTSVoiceO);
                    }

                }
            }

            @Override
            public void onTTSTimeRemain(int minute) {
                if (mControl.isShowing(900000004)) {
                    AbsWindow window = mControl.getWindow(900000004);
                    if (window != null && window instanceof WindowReadTTS) {
                        ((WindowReadTTS) window).setTTSTimeout(minute);
                    }
                }
            }
        });
    }

    private void initSearchListener() {
        mSearcher.setListener(new Searcher.OnSearchListener() {

            // 800000000: search window
            private WindowReadSearch getSearchWindow() {
                AbsWindow window = mControl.getWindow(800000000);
                WindowReadSearch searchContent = null;
                // Returns null when the window is absent or of another type, and every caller then
                // skips its update.
                if (window instanceof WindowReadSearch) {
                    searchContent = (WindowReadSearch) window;
                }
                return searchContent;
            }

            @Override
            public void onSearchStart() {
                WindowReadSearch s = getSearchWindow();
                if (s != null) {
                    s.onSearchStart();
                }
            }

            @Override
            public void onSearchComplete(boolean end, boolean findItem) {
                WindowReadSearch s = getSearchWindow();
                if (s != null) {
                    if (end) {
                        s.onSearchEnd(findItem);
                    } else {
                        s.onSearchOK();
                    }
                }
            }

            @Override
            public void onSearchChange() {
                WindowReadSearch s = getSearchWindow();
                if (s != null) {
                    s.onSearchChange();
                }
            }
        });
    }

    private void initTouchListeners() {
        if (mBookView != null) {
            mBookView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning false leaves the touch unconsumed, so the view still gets its own
                    // handling.
                    return false;
                }
            });

            // The key listener is created only when mBookView exists, otherwise it stays null.
            mOnKeyListener = new View.OnKeyListener() {
                @Override
                public boolean onKey(final View v, final int keyCode, KeyEvent event) {
                    return false;
                }
            };
        }
    }

    @Override
    public void onEpubFontSwitchRefresh(boolean isSwitchOn) {
        if (mCore != null) {
            if (mBook instanceof ValviVioBook) {//epub精文
                if (mBook.isFineBook()) {
                    mCore.setIsMainTextUseSystemFont(isSwitchOn);
                } else {//.epub
                    mCore.setIsMainTextUseSystemFont(isSwitchOn);
                }
            } else {
                mCore.setIsMainTextUseSystemFont(isSwitchOn);
            }
        }
        // The click event is reported even when mCore is null and the font setting was not
        // applied.
        EventMapData map = new EventMapData();
        map.page_type = "font";
        map.cli_res_type = "font_change";
        ArrayMap<String, String> extras = new ArrayMap<>();
        extras.put("type", isSwitchOn ? "open" : "close");
        map.ext = extras;
        Util.clickEvent(map);
    }


    /**
     * 获取当前patch的page_curl类型
     */
    public boolean isPatchPageCur() {
        // Without a core there is no patch, so this reports false.
        return mCore != null ? mCore.isPatchPageCur() : false;
    }

    /**
     * 记录当前patch的page_curl类型
     */
    public void setDownMomentPageCurType() {
        // Stores a snapshot, so getMomentPageCurType keeps this value even if the patch type
        // changes later.
        mMomentPageCurType = isPatchPageCur();
    }


    public boolean getMomentPageCurType() {
        return mMomentPageCurType;
    }


}
