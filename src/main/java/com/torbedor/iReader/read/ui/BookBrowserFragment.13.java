package com.torbedor.iReader.read.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.support.v4.util.ArrayMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.JNI.engine.JNIDividePageCallback;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.parser.EBK3ChapterItem;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchLoadCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNINavigationCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.View.box.listener.ListenerSeekBtnClick;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.core.ebk3.Ebk3DownloadManager;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;
import com.torbedor.iReader.read.Book.AbstractBook;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Search.Searcher;
import com.torbedor.iReader.setting.ui.ActivityReaderSetting;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.extension.view.listener.SeekChangeListener;
import com.torbedor.iReader.ui.presenter.BookBrowserPresenter;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.ListenerBright;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.WindowReadBrightNew;
import com.torbedor.iReader.ui.window.WindowReadProgress;
import app.reader.list.BookMarkAdapter;
import app.reader.list.ChapterListAdapter;
import app.reader.list.ChapterListController;
import app.reader.list.ItemEventListener;
import app.reader.list.NoteListAdapter;
import app.valvivio.task.ReadOrderDispatcher;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

public class BookBrowserFragment extends BaseFragment<BookBrowserPresenter> implements JNIChapterPatchLoadCallback,
        JNIEventCallback, JNITokenLoader, GlobalObserver.EpubFontSwitchObserver, BookBrowserCallback {

    private Activity_BookBrowser_TXT activity;
    private View mContentView;
    private AbsWindow currentWindow;
    private boolean brightnessChanged = false;
    private boolean isVisible;
    private AbsWindow brightnessWindow;

    private IdeaManager ideaManager;

    private MotionEvent mDownEvent = null;
    public String mBookTypeString = "";
    private HighLighter highLighter;

    private BookHighLight highLight;

    private ChapterListController bookLoader;

    private boolean bottomAdjustEnabled;
    private boolean readerFlag;
    private Searcher searcher;
    private JNIDividePageCallback dividePageCallback;
    private JNINavigationCallback navigationCallback;

    public LayoutCore mCore;
    public AbstractBook mBook;
    public BookView mBookView;
    public ConfigChanger mConfigChanger;

    private PageSwitcher pageSwitcher;
    boolean pendingFlag = false;

    private void showProgressWindow() {
        final boolean showPositionByPage = ConfigMgr.getInstance().getReadConfig().mEnableShowPositionByPage;
        final WindowReadProgress win = new WindowReadProgress(getActivity().getApplicationContext());
        win.init(mCore, showPositionByPage, 0, mCore.isTwoPage() ? 2 : 1);

        // The position is captured when the window opens, so every seek, step or chapter jump
        // records it as the last goto position and "Reset" returns there.
        final String showTimePosition = mCore.getPosition();

        win.setListenerChangeSeek(new SeekChangeListener() {
            @Override
            public void onChangeSeek(View view, float curr) {
                mBook.setLastGotoPosition(showTimePosition);
                if (showPositionByPage) {
                    mBook.onGotoPage((int) curr);
                } else {
                    // The seek value is a percent scaled by 10000, so a seek of 2500 jumps to 0.25
                    // of the book.
                    mBook.onGotoPercent(curr / 10000.0f);
                }

                BEvent.event("bkmu1002", (int) curr);
            }
        });

        win.setListenerSeekBtnClick(new ListenerSeekBtnClick() {
            @Override
            public void onClick(int cur, int increase, boolean reachMax, boolean reachMin) {
                mBook.setLastGotoPosition(showTimePosition);
                // Type 10 books differ only at the upper end: reaching the max moves to the next
                // chapter instead of the next page.
                if (mBook.getBookItem().mType != 10) {
                    if (reachMin) {
                        mBook.onPrevPage(0, 0);
                    } else if (reachMax) {
                        mBook.onNextPage(0, 0);
                    } else {
                        if (showPositionByPage) {
                            mBook.onGotoPage(cur + increase);
                        } else {
                            if (increase > 0) {
                                mBook.onNextPage(0, 0);
                            } else if (increase < 0) {
                                mBook.onPrevPage(0, 0);
                            }
                        }
                    }
                } else {
                    if (reachMax) {
                        mBook.onNextChap();
                    } else if (reachMin) {
                        mBook.onPrevPage(0, 0);
                    } else {
                        if (showPositionByPage) {
                            mBook.onGotoPage(cur + increase);
                        } else {
                            if (increase > 0) {
                                mBook.onNextPage(0, 0);
                            } else if (increase < 0) {
                                mBook.onPrevPage(0, 0);
                            }
                        }
                    }
                }
            }
        });

        win.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every clickable view in this window must carry a String tag. A null tag would
                // throw here, and an unknown tag does nothing.
                String tagCommond = (String) v.getTag();
                if (tagCommond.equalsIgnoreCase("Reset")) {
                    String lastPosition = mBook.getLastGotoPosition();
                    if (lastPosition != null) {
                        mBook.onGotoPosition(lastPosition);
                    }
                } else if (tagCommond.equalsIgnoreCase("Pre")) {
                    BEvent.event("bkmu1001", String.valueOf(0));
                    mBook.setLastGotoPosition(showTimePosition);
                    if (!mBook.hasPrevChap()) {
                        APP.showToast(R.string.read_pre_Chap_frist);
                    } else {
                        mBook.onPrevChap();
                    }

                } else if (tagCommond.equalsIgnoreCase("Next")) {
                    mBook.setLastGotoPosition(showTimePosition);
                    BEvent.event("bkmu1001", String.valueOf(1));
                    if (!mBook.hasNextChap()) {
                        APP.showToast(R.string.read_next_Chap_last);
                    } else {
                        mBook.onNextChap();
                    }
                }
            }
        });

        if (showPositionByPage) {
            // The page-divide progress callback is only needed when the position is shown by page.
            // In percent mode it is cleared so the window gets no divide updates.
            dividePageCallback = new JNIDividePageCallback() {

                @Override
                public void onStart() {

                }

                @Override
                public void onEnd() {
                    // Both the end of page division and a successful navigation report 99 to the
                    // window.
                    win.onChangeDivideStatus(99);
                }

                @Override
                public void onChange(int percent) {
                    win.onChangeDivideStatus(percent);
                }
            };
        } else {
            dividePageCallback = null;
        }

        navigationCallback = new JNINavigationCallback() {
            @Override
            public void onNavigationSuccess() {
                win.onChangeDivideStatus(99);
            }
        };
        // The progress, brightness and contents windows are all shown under this id, and a
        // contents item click dismisses by it.
        mControl.show(900000001, win);
    }

    private void showBrightnessWindow() {

        WindowReadBrightNew win = new WindowReadBrightNew(getActivity());
        brightnessWindow = win;

        win.isImmersive = isImmersiveMode();

        win.setListenerWindowStatus(new ListenerWindowStatus() {

            @Override
            public void onOpened(int id) {
            }

            @Override
            public void onClosed(int id) {
                SystemBarUtil.closeNavigationBar(BookBrowserFragment.this.getActivity());
                if (brightnessChanged) {
                    brightnessChanged = false;
                    Map<String, String> eventMap = new ArrayMap<>();
                    eventMap.put("bar", "mutil");
                    eventMap.put("page_type", "reading");
                    eventMap.put("cli_res_type", "change_brightness");
                    eventMap.put("mode", ConfigMgr.getInstance().getReadConfig().isNightMode()?"night_mode":"day_mode");
                    eventMap.put("book_type", mBookTypeString);
                    BEvent.clickEvent(eventMap, true, null);
                }
                brightnessWindow = null;
            }
        });
        boolean enableAutoBrightness;
        int currBright;
        if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
            enableAutoBrightness = ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightnessForNight;
            // Brightness is stored as 0..1 and the window works in whole percent, so a stored 0.45
            // opens at 45. The cast truncates, so 0.457 shows as 45.
            currBright = (int) (ConfigMgr.getInstance().getReadConfig().mBrightnessForNight * 100);
        } else {
            enableAutoBrightness = ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness;
            currBright = (int) (ConfigMgr.getInstance().getReadConfig().mBrightness * 100);
        }
        win.init(100, 10, currBright, 1, enableAutoBrightness, true);

        // Night state in the general config follows the theme name prefix. The read style is
        // recorded only when not in night mode.
        boolean flag = ConfigMgr.getInstance().getReadConfig().mUseTheme.startsWith("theme_bg_yejian");
        ConfigMgr.getInstance().getGeneralConfig().changeNight(flag);
        if (!ConfigMgr.getInstance().getReadConfig().isNightMode()) {
            ConfigMgr.getInstance().getGeneralConfig().changeReadStyleRec(ConfigMgr.getInstance().getReadConfig().mUseTheme);
        }

        win.setListenerBright(new ListenerBright() {

            @Override
            public void onSwitchSys(boolean isSys) {

                if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
                    mConfigChanger.enableNeightAutoBrightness(isSys);
                } else {
                    mConfigChanger.enableAutoBrightness(isSys);
                }

                if (isSys) {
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
            public void onSwitchNight(boolean isNight) {
                mConfigChanger.enableNightMode(isNight, mBook.isFineBook());
                ArrayMap<String, String> map = new ArrayMap<>();
                map.put("tg", isNight ? "1" : "0");
                BEvent.event("bkmu0701", map);

            }

            @Override
            public void onChangeBright(float bright) {
                if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
                    // The bar reports percent, so 45 is stored as 0.45. Moving the bar by hand
                    // also turns auto brightness off for the current day or night mode.
                    mConfigChanger.neightBrightnessTo(bright / 100);
                    mConfigChanger.enableNeightAutoBrightness(false);
                } else {
                    mConfigChanger.brightnessTo(bright / 100);
                    mConfigChanger.enableAutoBrightness(false);
                }

                // Only a manual bar change sets this flag. onClosed reports the change once and
                // clears the flag, so reopening the window without moving the bar reports nothing.
                brightnessChanged = true;
                ArrayMap<String, String> map = new ArrayMap<>();
                map.put("val", String.valueOf(bright));
                BEvent.event("bkmu0702", map);
                activity.setBrightnessToConfig();

            }
        });
        mControl.show(900000001, win);
    }

    private void toggleScreenDirection() {
        if (APP.isInMultiWindowMode) {
            APP.showToast(R.string.tip_read_screendir_limit_m);
        } else if (!mBook.isFineBook()) {
            // The current orientation is saved to config before landscape is forced. The toggle is
            // refused in multi-window mode and for fine books.
            mConfigChanger.screenDirectionTo(activity.getRequestedOrientation());
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("tg", String.valueOf(ConfigMgr.getInstance().getReadConfig().mScreenDirection));
            BEvent.event("bkmu_Screen_Rotation", map);
        } else {
            APP.showToast(R.string.tip_read_screendir_limit);
        }
    }

    private void openReaderSetting() {
        BEvent.event("bkmu12");
        mBookView.requestRender();
        // The view is asked to render first, and the settings screen starts 300 ms later. Results
        // come back with request code 17.
        getHandler().postDelayed(new Runnable() {

            @Override
            public void run() {
                resetSystemBar();
                Intent intent = new Intent(getActivity(), ActivityReaderSetting.class);
                intent.putExtra("setting_type", "default");
                startActivityForResult(intent, 17);
                Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.push_left_out);
            }
        }, 300);
    }

    class BridgeKey {
        static final String CALLBACK = "callback";
        static final String DATA = "data";
        static final String BEFORE_CLOSE = "before_close";
        static final String LOCATION = "location";
    }

    // Reflective access to WindowManager.LayoutParams.buttonBrightness, which is not public API.
    static class ButtonBrightnessHelper {
        private static Field buttonBrightnessField;

        /**
         * The lookup is cached in a static field. A failed lookup leaves it null and is tried
         * again on the next call. Once found, this returns true without any reflection.
         */
        static boolean isButtonBrightnessSupported() {
            boolean supported = true;
            if (buttonBrightnessField == null) {
                try {
                    buttonBrightnessField = Class.forName("android.view.WindowManager$LayoutParams").getField("buttonBrightness");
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

        static void setButtonBrightness(WindowManager.LayoutParams lp, float brightness) {
            // This is a no-op unless isButtonBrightnessSupported has already found the field.
            if (buttonBrightnessField != null) {
                try {
                    buttonBrightnessField.setFloat(lp, brightness);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    class KeyEventListener implements View.OnKeyListener {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {

            // While any window is shown, volume keys are left unconsumed so they are not turned
            // into page turns by the core.
            if (mControl.hasShowWindow()) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_VOLUME_UP:
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                        return false;
                }
            }

            int jniKeyEvent = Util.getJNIKeyEventCode(event);
            int action = Util.getJNIKeyEventAction(event);
            return mCore.onKey(jniKeyEvent, action);
        }

    }

    class CancelExitListener implements APP.ProgressCancelListener {

        @Override
        public void onCancel(Object param) {
            // Cancelling the progress dialog is treated as a failure with code 2 and closes the
            // whole activity.
            failWithCode(2);
            getActivity().finish();
        }
    }

    private void showContentsWindow(boolean isReload) {
        if (bookLoader == null) {
            bookLoader = new ChapterListController(getActivity());
            bookLoader.setIdeaManager(ideaManager);
        }
        bookLoader.setListenerWindowStatus(new ListenerWindowStatus() {
            @Override
            public void onOpened(int id) {
            }

            @Override
            public void onClosed(int id) {
                bookLoader.closeWindow();
                // The controller is dropped on close, so the next call builds a fresh one. The
                // listeners below are set again on every call.
                bookLoader = null;
                if (isOnlineBook()) {
                    // "0" is used when the book or its item is missing, so the detach call always
                    // gets a non-null id.
                    String bookId = "0";
                    if (mBook != null && mBook.getBookItem() != null) {
                        bookId = "" + mBook.getBookItem().mBookID;
                    }
                    ReadOrderDispatcher.getInstance().attachDownloadPurchasedChapTask(bookId, null);
                } else {
                    Ebk3DownloadManager.getInstance().setEBK3DownloadProgressListener(null);
                }
            }
        });
        bookLoader.setListenerItemClick(new ItemEventListener() {

            @Override
            public void onItemClick(Object object, Object adapter, int pos) {

                // The window is dismissed before jumping, so the move happens with no window on
                // top.
                mControl.dissmiss(900000001);

                if (adapter instanceof ChapterListAdapter) {
                    ChapterItem absChapter = (ChapterItem) object;
                    mCore.onGotoChap(absChapter.getId());

                    FeeManager.getInstance().setPk("CLI_bkmu0901", "chapList");
                    ArrayMap<String, String> map = new ArrayMap<>();
                    // Chapter ids are zero-based and the event reports them one-based, so chapter
                    // id 0 is sent as cid "1".
                    map.put("cid", String.valueOf(absChapter.getId() + 1));
                    BEvent.event("bkmu0901", map);
                } else if (adapter instanceof BookMarkAdapter) {
                    BookMark bookMark = (BookMark) object;
                    mCore.onGotoPosition(bookMark.mPositon);
                    BEvent.event("bkmarkList");
                } else if (adapter instanceof NoteListAdapter) {
                    if (object instanceof BookHighLight) {
                        // A highlight jumps to its start position. Any other note-list item is
                        // cast to PercentIdeaBean and jumps to its end position, so another type
                        // would throw ClassCastException.
                        mCore.onGotoPosition(((BookHighLight) object).positionS);
                    } else {
                        mCore.onGotoPosition(((PercentIdeaBean) object).positionE);
                    }
                    BEvent.event("notesList");
                }

            }

            @Override
            public void onItemLongClick(Object object, Object adapter, int pos) {
                // A long click on a chapter does nothing. Only bookmarks and notes open a context
                // menu.
                if (adapter instanceof ChapterListAdapter) {
                } else if (adapter instanceof BookMarkAdapter) {
                    bookLoader.openListMarkContextMenu(getActivity(), object);
                } else if (adapter instanceof NoteListAdapter) {
                    bookLoader.openListNoteContextMenu(getActivity(), object, pos);
                }
            }
        });
        // Width and height fall back to 0 when the content view is not created yet.
        bookLoader.tryLoad(mControl, mBook, mCore, mConfigChanger.getRenderConfig(),
                mContentView != null ? mContentView.getWidth() : 0, mContentView != null ? mContentView.getHeight() : 0);
    }

    private boolean fillCatalog() {
        if (mCore == null) {
            return false;
        }

        // All early returns come before clearCatalogList. So when no core is present or the
        // chapter list is null or empty, the core keeps its previous catalog and false is
        // returned.
        List<ChapterItem> list = mBook.getChapterList(false);
        if (list == null) {
            return false;
        }

        int count = list.size();
        if (count <= 0) {
            return false;
        }

        // Between addCatalogStart and addCatalogOver, the catalog is rebuilt from scratch. Always
        // pair these calls.
        mCore.clearCatalogList();

        // add catalog begin
        mCore.addCatalogStart(mBook.getChapterVs(), mBook.getChapterPvs());

        for (int i = 0; i < count; i++) {
            ChapterItem item = list.get(i);
            // Null entries are skipped. Only EBK3 chapters are added, so a list without them still
            // returns true with an empty catalog.
            if (item == null) {
                continue;
            }

            if (item instanceof EBK3ChapterItem) {
                EBK3ChapterItem chap = (EBK3ChapterItem) item;
                mCore.addCatalogItem(chap.mName, chap.mWordCount, chap.getChapIndex(), chap.getEditVersion(),
                        chap.isDeleted());
            }

        }

        // add catalog end
        mCore.addCatalogOver();
        return true;
    }

}
