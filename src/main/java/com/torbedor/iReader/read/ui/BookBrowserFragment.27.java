package com.torbedor.iReader.read.ui;

import android.graphics.RectF;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.lannoria.ChapterAdvLoader;
import app.reader.list.ChapterListController;
import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.DB.BookSpHelper;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchLoadCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.core.valviVio.ValviVioHelper;
import com.torbedor.iReader.core.valviVio.bean.ChapPackFeeInfo;
import com.torbedor.iReader.idea.IdeaDialog;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.idea.bean.IdeaItem;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.ValviVioBook;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringChecks;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.AnimateCircleImageView;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookBrowserPresenter;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.ReadMenu_Bar;
import com.torbedor.iReader.ui.window.WindowBase;
import com.torbedor.iReader.ui.window.WindowCustomBackgroundTheme;
import com.torbedor.iReader.voice.entity.Relation;

import app.valvivio.task.BaseTask;
import app.valvivio.task.ChapPackDownloadTask;
import app.valvivio.task.DrmTokenTask;
import app.valvivio.task.ReadOrderDispatcher;
import app.valvivio.task.TaskManager;
import task.TaskObserver;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

public class BookBrowserFragment extends BaseFragment<BookBrowserPresenter> implements JNIChapterPatchLoadCallback, JNIEventCallback, JNITokenLoader, GlobalObserver.EpubFontSwitchObserver, BookBrowserCallback {

    public com.torbedor.iReader.read.Book.AbstractBook mBook;
    /**
     * The value is -1 until a chapter id is assigned, so it matches no entry in a loaded review
     * list.
     */
    private int currentChapterId = -1;
    private int       chapterIndex;
    private boolean isPaused;
    private float     brightness;
    private boolean isAutoOrderChecked = false;
    private ChapterListController bookLoader;
    private Relation relation;
    private NumLoadedListener numLoadedListener;
    private String drmErrorTag;
    private boolean isFineBookFlag;
    private boolean flagB;
    private boolean flagC;
    private boolean batchOrderPending;
    private boolean isAdLoaded = false;
    private RectF adImageRect;
    private BookHighLight highLight;
    private long highLightId;
    private int autoScrollState;
    private boolean bottomAdjustEnabled;
    public LayoutCore mCore;
    private WindowBase baseWindow;
    private AbsWindow autoScrollWindow;
    private AbsWindow extraWindowB;
    private WindowCustomBackgroundTheme backgroundThemeWindow;
    private AbsWindow currentWindow;
    private AbsWindow bottomWindow;
    private AbsWindow brightnessWindow;
    private ReadMenu_Bar readMenuBar;
    private FrameLayout adContainer2;
    private PageSwitcher pageSwitcher;
    /**
     * There are four padding values, all 0 until setDiffScreenPaddingArray replaces the array.
     */
    private int[] mPadding = new int[]{0, 0, 0, 0};
    private boolean isChapPageAdvInserted = false;
    boolean flagA = false;
    private boolean isDeleteDialogShowing = false;

    private void addIdeaToBundle(Bundle idearBundle) {
        if (mBook != null && mBook.getBookItem() != null) {
            IdeaDialog.addToBundle(idearBundle, String.valueOf(mBook.getBookItem().mBookID), mBook.getBookItem().mName);
        }
    }

    public void alertDeleteBook() {
        // The flag is set before the dialog is shown, so repeated calls while it is up return
        // early.
        if (isDeleteDialogShowing == true) {
            return;
        }
        // The dialog appears only when this per-book preference was set to true. Removing the key
        // makes later calls read false.
        final boolean isCanShow = BookSpHelper.getInstance().getBoolean("chapter_content_delete_dialog" + getBookIdValue(), false);
        // It applies only to serialized EPUB books that are not fine books, and only inside an
        // ActivityBase.
        if (!isCanShow || (getActivity() == null) || !(getActivity() instanceof ActivityBase) || !(mBook instanceof ValviVioBook) || (mBook.isFineBook())) {
            return;
        }
        isDeleteDialogShowing = true;
        ActivityBase activity = (ActivityBase) getActivity();
        AlertDialogController controller = activity.getAlertDialogController();
        final ViewGroup view = (ViewGroup) View.inflate(getActivity(), R.layout.delete_content_check, null);
        Util.applyAlertDialogCenterMargin(view);

        TextView tv = (TextView) view.findViewById(R.id.delete_content_show);
        tv.setText(R.string.read_chap_error_delete_content);
        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.delete_source_checkbox);
        // The click has already toggled the box, so "unshow" is reported when it becomes checked.
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkBox.isChecked()) {
                    reportClickEvent("unshow");
                }
            }
        });
        View checkBoxContainer = view.findViewById(R.id.checkbox_container);
        checkBoxContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The container toggles the box itself, so "unshow" is reported before the toggle,
                // when the box is about to become checked.
                if (!checkBox.isChecked()) {
                    reportClickEvent("unshow");
                }
                checkBox.setChecked(!checkBox.isChecked());
            }
        });
        IDefaultFooterListener listener = new IDefaultFooterListener() {
            @Override
            public void onEvent(int event, Object c) {
                // Event 1 is ignored. Event 11 is the confirm button, and every other event counts
                // as cancel.
                if (event == 1) {
                    return;
                }
                if (event == 11) {
                    // On confirm the reader closes first, then the downloaded ".zycp" chapter
                    // files in the book directory are deleted.
                    finish();
                    final File file = new File(PATH.getValviVioBookDir(getBookIdValue()));
                    if (file.isDirectory()) {
                        File[] listFiles = file.listFiles(new FilenameFilter() {
                            @Override
                            public boolean accept(File dir, String filename) {
                                return !TextUtils.isEmpty(filename) && filename.endsWith(".zycp");
                            }
                        });
                        for (File f : listFiles) {
                            f.delete();
                            if (file.isFile() && file.exists()) {
                                file.delete();
                            }
                        }

                    }
                    BookSpHelper.getInstance().removeKey("chapter_content_delete_dialog" + getBookIdValue());
                    reportClickEvent("confirm");
                } else {
                    boolean isChecked = checkBox.isChecked();
                    // Cancel keeps the content. The prompt is suppressed for this book only when
                    // the box is checked.
                    if (isChecked) {
                        // 选中的话，保持不在弹删除提示
                        BookSpHelper.getInstance().removeKey("chapter_content_delete_dialog" + getBookIdValue());
                    }
                    reportClickEvent("cancel");
                }
            }
        };
        controller.setListenerResult(listener);
        controller.showDialogSingle(getActivity(), view, APP.getString(R.string.ask_tital), APP.getString(R.string.btn_cancel), "", APP.getString(R.string.btn_ok), false, true);
    }

    /**
     * No event is sent when the book or its item is missing.
     */
    private void reportClickEvent(String res_type) {
        if ((mBook == null) || (mBook.getBookItem() == null)) {
            return;
        }
        ArrayMap<String, String> map = new ArrayMap<String, String>();
        map.put("page_type", "reading");
        map.put("page_name", mBook.getBookItem().mName);
        map.put("page_key", String.valueOf(mBook.getBookItem().mBookID));
        map.put("cli_res_type", res_type);
        BEvent.clickEvent(map, true, null);
    }

    /**
     * The caller's array is kept by reference, so later changes to it are seen here.
     */
    public void setDiffScreenPaddingArray(int[] diffPadding) {
        mPadding = diffPadding;
    }

    public void saveBookReadPercent() {
        if (mBook != null) {
            // The book is saved with both arguments at 0.
            mBook.save(0.0F, 0.0F);
        }
    }

    public ArrayList<View> getTopView() {
        ArrayList<View> topView = new ArrayList<>();
        if (readMenuBar != null) {
            View topBarView = readMenuBar.getTopView();
            if (topBarView != null) {
                topView.add(topBarView);
            }
        }
        return topView;
    }

    public ArrayList<View> getBottomViews() {
        ArrayList<View> bottomView = new ArrayList<>();
        if (readMenuBar != null) {
            View bottomBarView = readMenuBar.getBottomView();
            if (bottomBarView != null) {
                bottomView.add(bottomBarView);
            }

        }

        if (baseWindow != null) {
            View windowBarView = baseWindow.getBottomView();
            if (windowBarView != null) {
                bottomView.add(windowBarView);
            }
        }
        if (autoScrollWindow != null) {
            View autoScrollBarView = autoScrollWindow.getBottomView();
            if (autoScrollBarView != null) {
                bottomView.add(autoScrollBarView);
            }
        }

        if (extraWindowB != null) {
            View windowBarView = extraWindowB.getBottomView();
            if (windowBarView != null) {
                bottomView.add(windowBarView);
            }
        }
        if (backgroundThemeWindow != null) {
            View backgroundThemeBarView = backgroundThemeWindow.getBottomView();
            if (backgroundThemeBarView != null) {
                bottomView.add(backgroundThemeBarView);
            }

        }
        if (currentWindow != null) {
            View currentWindowBarView = currentWindow.getBottomView();
            if (currentWindowBarView != null) {
                bottomView.add(currentWindowBarView);
            }
        }
        if (brightnessWindow != null) {
            View brightnessWindowBarView = brightnessWindow.getBottomView();
            if (brightnessWindowBarView != null) {
                bottomView.add(brightnessWindowBarView);
            }
        }
        // Callers get null, not an empty list, when no bar view is present. getTopView, by
        // contrast, returns an empty list.
        if (bottomView.size() <= 0) {
            bottomView = null;
        }

        return bottomView;
    }

    public void onGlobalLayoutChanged(View root) {
        if ((root == null) || (root.findViewById(android.R.id.content) == null)) {
            return;
        }
        if ((bottomWindow == null) || (bottomWindow.getBottomView() == null)) {
            return;
        }
        if (!bottomAdjustEnabled) {
            return;
        }
        // autoScrollState holds the gap between the window bottom and its bottom view, captured on
        // the first layout. A value of 0 means not yet captured, so a real gap of 0 is re-measured
        // each time.
        if (autoScrollState == 0) {
            autoScrollState = bottomWindow.getBottom() - bottomWindow.getBottomView().getBottom();
        }
        int curBottom = bottomWindow.getBottomView().getBottom();
        // The bottom view is moved so the original gap is kept. With a 1920 window bottom and an
        // 1800 view bottom, the gap is 120. If the window bottom later becomes 1800, the target is
        // 1680 and the view is offset by -120.
        int toBottom = bottomWindow.getBottom() - autoScrollState;
        bottomWindow.getBottomView().offsetTopAndBottom(toBottom - curBottom);
    }

    @Override
    public byte[] loadToken(int bookId, int chapterindex) {
        // This may be called from a non-UI thread. The token is returned at once, while
        // drmErrorTag is written later on the UI thread, so it can lag behind the returned token.
        final StringBuilder tempSb = new StringBuilder();
        byte[] ret = DrmTokenTask.getDrmToken(bookId, chapterindex, tempSb);
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                drmErrorTag = tempSb.toString();
            }
        });

        return ret;
    }

    public ChapPackDownloadTask.ProgressListener getChapPackDownloadListener() {
        return bookLoader != null ? bookLoader.getChapPackDownloadListener() : null;
    }

    public TaskObserver getChapPackDownloadObserver() {
        return bookLoader != null ? bookLoader.getChapPackDownloadObserver() : null;
    }

    /**
     * A book counts as unavailable when it or its item is missing, when it is a fine book, when
     * mBookOverStatus is 1, or when its id is 0.
     */
    private boolean isBookUnavailable() {
        return mBook == null || mBook.getBookItem() == null ||
                mBook.isFineBook() || mBook.getBookItem().mBookOverStatus == 1
                || mBook.getBookItem().mBookID == 0;
    }

    // 处理章节包计费信息：已全部下载则直接订购，否则发起章节包下载
    private void handleChapPackFee(Message msg) {
        // The dialog id 900000008 is only dismissed before ordering, so the pack order runs with
        // that dialog closed.
        if (isOnlineBook() == false) {
            return;
        }
        if (msg.obj != null && msg.obj instanceof ChapPackFeeInfo) {

            ChapPackFeeInfo chapPackInfo = (ChapPackFeeInfo) msg.obj;
            // A start index above the end index means the server returned no chapters to sell. The
            // user sees a failure toast, and the order still goes ahead when the start lies within
            // the catalog.
            if (chapPackInfo.startIndex > chapPackInfo.endIndex) {
                APP.showToast(APP.getResources().getString(R.string.chap_download_buy_fail));

                int maxIndex = mCore.getCatalogCount();
                if (maxIndex > 0 && chapPackInfo.startIndex <= maxIndex) {
                    if (mControl != null && mControl.isShowing(900000008)) {
                        mControl.dissmiss(900000008);
                    }
                    onPackOrder(0, true);
                }

            } else {
                boolean isNeedOrder = true;

                //已经下载的不在购买
                if (!StringChecks.isEmptyNull(chapPackInfo.assetInfo)) {
                    try {
                        String[] arrayAsset = chapPackInfo.assetInfo.split(",");
                        boolean isExistAll = true;
                        for (String zipText : arrayAsset) {
                            String[] split = zipText.split("-");
                            // Entries that do not split into exactly two parts are skipped. Ranges
                            // that end before startIndex are also skipped.
                            if (split.length == 2) {
                                int chapterEndIndex = Integer.parseInt(split[1].trim());
                                if (chapterEndIndex >= chapPackInfo.startIndex) {
                                    int chapterStartIndex = Integer.parseInt(split[0].trim());
                                    if (chapterStartIndex <= chapterEndIndex) {
                                        // The check starts at whichever is later, the range start
                                        // or startIndex. For "1-5,6-10" with startIndex 4, the
                                        // first range checks chapters 4 and 5, then 6 to 10 are
                                        // checked.
                                        int index = chapterStartIndex > chapPackInfo.startIndex ? chapterStartIndex :
                                                chapPackInfo.startIndex;
                                        // isExistAll标识index 到 chapterEndIndex中是否有章节不存在
                                        for (int i = index; i <= chapterEndIndex; i++) {
                                            // needDownloadChap takes a 0-based index, so 1-based
                                            // chapter i maps to i - 1.
                                            if (((ValviVioBook) mBook).needDownloadChap(i - 1)) {
                                                isExistAll = false;
                                                break;
                                            }
                                        }
                                    }
                                    if (!isExistAll) {
                                        break;
                                    }
                                }
                            }
                        }
                        // This is only reached when parsing succeeds. A NumberFormatException from
                        // a bad range leaves isNeedOrder true, so a bad assetInfo leads to a
                        // download rather than a direct order.
                        isNeedOrder = !isExistAll;
                    } catch (Exception e) {
                    }
                }
                // Every listed chapter from startIndex on is already on disk, so the pack is
                // ordered without downloading again.
                if (!isNeedOrder) {
                    if (mControl != null && mControl.isShowing(900000008)) {
                        mControl.dissmiss(900000008);
                    }
                    onPackOrder(0, true);
                } else {
                    String strUrl = "";
                    ReadOrderDispatcher.getInstance().dispatchChapPackDownload(1, strUrl, chapPackInfo, getChapPackDownloadObserver(), getChapPackDownloadListener());
                }
            }
        }
    }

    private void requestChapPackDownload() {
        if (!isOnlineBook()) {
            return;
        }
        // This runs only while a batch order is pending for an online book.
        if (!batchOrderPending) {
            return;
        }
        if (mBook == null) {
            return;
        }
        // A pack download already registered for purchased chapters or for the reader blocks a
        // second one, so the same book never has two pack downloads queued.
        String taskKey = ValviVioHelper.getPackDownloadPurchasedTaskKey(getBookId());
        BaseTask purchasedTask = TaskManager.getInstance().getTask(taskKey);
        if (purchasedTask != null) {
            return;
        }

        String key = ValviVioHelper.getPackDownloadReaderTaskKey(getBookId());
        BaseTask readerTask = TaskManager.getInstance().getTask(key);
        if (readerTask != null) {
            return;
        }

        int chapIdx = mBook.getCurrChapIndex();
        // This finds the first chapter from the current one that still needs downloading. If none
        // does, chapIdx ends at getChapterCount().
        for (; chapIdx < mBook.getChapterCount(); chapIdx++) {
            if (((ValviVioBook) mBook).needDownloadChap(chapIdx)) {
                break;
            }
        }

        int bookId = getBookIdValue();
        String bookName = getBookName();
        // Chapter indexes are 0-based here but 1-based in ChapPackFeeInfo. With index 7 missing,
        // the request starts at chapter 8.
        int requestStartChapId = chapIdx + 1;
        ChapPackFeeInfo chapPackInfo = new ChapPackFeeInfo();
        chapPackInfo.bookId = bookId;
        chapPackInfo.bookName = bookName;
        chapPackInfo.startIndex = requestStartChapId;
        String strUrl = URL.URL_EBK3_KEY_DOWNLOAD + getBookId();
        strUrl = URL.appendURLParam(strUrl);
        ReadOrderDispatcher.getInstance().dispatchChapPackDownload(1, strUrl, chapPackInfo, getChapPackDownloadObserver(), getChapPackDownloadListener());
    }

    private void insertChapPageAdv() {
        LOG.D("chapad2", "insertChapPageAdv mIsChapPageAdvInserted: " + isChapPageAdvInserted);
        // The ad loader is created at most once per fragment, because the flag is set before
        // loading and never cleared here.
        if (isChapPageAdvInserted || (mBook == null) || (mBook.getBookItem() == null)) {
            LOG.D("chapad2", "insertChapPageAdv not valid, so return");
            return;
        }
        isChapPageAdvInserted = true;
        ChapterAdvLoader chapPageAdvManger = new ChapterAdvLoader(mCore, mBook.getBookItem().mBookID);
        chapPageAdvManger.loadChapterAdv();
    }

    private void reportChapAdShow(String adId) {
        LOG.D("chapad2", "reportChapAdShowEvent mBook: " + mBook + " adId: " + adId);
        if ((mBook == null) || (mBook.getBookItem() == null)) {
            return;
        }
        String bookId = "" + mBook.getBookItem().mBookID;
        String bookName = mBook.getBookItem().mName;
        Map<String, String> eventMap = new ArrayMap<String, String>();
        eventMap.put("page_type", "reading");
        eventMap.put("page_name", bookName);
        eventMap.put("page_key", bookId);
        eventMap.put("cli_res_type", "show");
        eventMap.put("block_type", "ad");
        eventMap.put("block_id", adId);
        BEvent.showEvent(eventMap, true, null);
        LOG.D("chapad2", "reportChapAdShowEvent done, bookId: " + bookId + " bookName: " + bookName + " adId: " + adId);
    }

    @Override
    public void activeAdImageRect(final RectF rf) {
        // A null rect is ignored. The rect is stored at once, while the container is laid out
        // later on the UI thread, with float edges truncated to int.
        if (rf != null) {
            adImageRect = rf;
            PluginRely.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adContainer2.layout((int) rf.left, (int) rf.top, (int) rf.right, (int) rf.bottom);

                }
            });
        }
    }

    public RectF getAdRF() {
        return adImageRect;
    }

    static class ButtonBrightnessHelper {
        private static Field buttonBrightnessField;

        ButtonBrightnessHelper() {
        }

        /**
         * The reflected field is cached once found, and after that the answer is always true. A
         * failed lookup is not cached, so it is retried on each call.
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
         * This does nothing until isButtonBrightnessSupported has found the field.
         */
        static void setButtonBrightness(WindowManager.LayoutParams lp, float brigntness) {
            if (buttonBrightnessField != null) {
                try {
                    buttonBrightnessField.setFloat(lp, brigntness);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public interface IdeaListCallback {
        void updateListViewUI(final ListView lv, ArrayList<IdeaItem> mItemArray);

        void loadMoreAgain();
    }

    public class IdeaAdapter extends BaseAdapter {
        private ArrayList<IdeaItem> ideaList;
        private boolean isNight;
        private boolean isFromParagraphClick;
        private ItemClickListener clickListener = new ItemClickListener();

        public IdeaAdapter(ArrayList<IdeaItem> list, boolean isNight, boolean isFromParagraphClick) {
            this.ideaList = list;
            this.isNight = isNight;
            this.isFromParagraphClick = isFromParagraphClick;
        }


        public void setIsNight(boolean night) {
            isNight = night;
        }
    }
    private static class FloorViewHolder extends BaseViewHolder {
        public TextView tv_floor;
        private FloorViewHolder() {
        }
    }

    private static class BaseViewHolder {
        public AnimateCircleImageView iv_avatar;
        public TextView tv_user;
        public TextView tv_level;
        public ImageView iv_author;
        public TextView tv_content;
        public ImageView iv_vip;
        public ImageView iv_permission;
        public TextView tv_count_anim;
        public ImageView iv_up;
        public TextView tv_up;

        public View divide_line;
        public ViewGroup vgRoot;
        public String mFilePath;

        private BaseViewHolder() {
        }
    }

    /**
     * A weak reference is used so a pending count load does not keep a closed fragment alive.
     */
    private static class NumLoadedListener implements IdeaManager.OnNumLoadedListener {
        private WeakReference<BookBrowserFragment> fragmentRef;

        public NumLoadedListener(BookBrowserFragment fragment) {
            fragmentRef = new WeakReference<BookBrowserFragment>(fragment);
        }

        @Override
        public void onNumLoaded(boolean isPullReview, ArrayList<Integer> reviewMap) {
            if (fragmentRef == null || fragmentRef.get() == null || fragmentRef.get().mCore == null) {
                return;
            }
            // The layout is reapplied and refreshed only when the loaded list contains the chapter
            // currently shown.
            if (reviewMap.contains(fragmentRef.get().currentChapterId)) {
                fragmentRef.get().mCore.applyConfigChange();
                fragmentRef.get().scheduleRefresh();
                return;
            }
        }
    }

    class BundleKeys {
        static final String dataKey = "data";
        static final String callbackKey = "callback";
        static final String beforeCloseKey = "before_close";
        static final String locationKey = "location";

        BundleKeys() {
        }
    }


}
