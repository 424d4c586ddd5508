package com.torbedor.iReader.read.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchLoadCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Entrance.OnlineUrlLauncher;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.app.ui.SystemBarTintManager;
import com.torbedor.iReader.idea.IdeaDialog;
import com.torbedor.iReader.module.idriver.business.IReadWidget;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.plugin.dync.UrlRouter;
import com.torbedor.iReader.read.Book.AbstractBook;
import com.torbedor.iReader.read.Book.ValviVioBook;
import com.torbedor.iReader.read.HighLine.ViewHighLight;
import com.torbedor.iReader.read.Search.Searcher;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookBrowserPresenter;
import com.torbedor.iReader.ui.view.bookCityWindow.BookCityWindowManager;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.WindowReadQuick;
import app.gift.GiftEventTracker;
import app.reader.list.ChapterListController;
import ad.video.VideoAdManager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class BookBrowserFragment extends BaseFragment<BookBrowserPresenter> implements BookBrowserCallback, JNIChapterPatchLoadCallback, GlobalObserver.EpubFontSwitchObserver, JNIEventCallback, JNITokenLoader {
    private Searcher mSearcher;
    private PageSwitcher mPageSwitcher;
    public LayoutCore mCore;
    private ImagePreviewView mImagePreview;
    private ViewHighLight mHighLight;
    private ChapterListController mChapterListController;
    private IdeaDialog mIdeaDialog;
    private Activity_BookBrowser_TXT mActivityTXT;
    private IReadWidget mCustomView;
    private boolean mPayDialogShowing;
    private boolean mPackOrdering;
    private boolean mRefreshAfterPack;
    private boolean isQuickReadExpanded;
    private boolean isAutoRefreshOpen = true;
    private boolean isDialogShowing;
    private boolean mSaveOnlineNaviUrl;
    public AbstractBook mBook;
    private boolean mStatusBarNeedReDrawWhenResume;
    private SystemBarTintManager mTintManager;
    private AbsWindow mPopWindow;
    private Rect mRect;
    private String mBookId;
    private int mLastIndex = -1;
    private boolean mPendingRefresh = false;
    private ArrayMap<String, String> mParamMap = new ArrayMap<>();
    private boolean mPendingRelayout = false;

    /**
     * Key names shared by bundles passed to and from this fragment.
     */
    class BundleKeys {
        static final String callbackKey = "callback";
        static final String beforeCloseKey = "before_close";
        static final String dataKey = "data";
        static final String locationKey = "location";
    }

    private void showSearchQuickWindow() {
        final WindowReadQuick quickRead = new WindowReadQuick(getActivity().getApplicationContext());
        quickRead.setListenerWindowStatus(new ListenerWindowStatus() {
            @Override
            public void onOpened(int id) {
            }

            @Override
            public void onClosed(int id) {
                // Reacts only to this quick window closing. Other windows closing leave the search
                // highlight in place.
                if (quickRead.getId() == id) {
                    mCore.exitSearchHighlight();
                    scheduleRefresh();
                }
            }
        });
        quickRead.setSearchRectListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null view is treated as a request to close the quick window.
                if (v == null) {
                    quickRead.close();
                    return;
                }
                int id = v.getId();
                if (R.id.search_quick == id) {
                    quickRead.close();
                    showSearchWindow();
                } else if (R.id.search_next == id && mSearcher != null) {
                    mSearcher.gotoNextPage();
                } else if (R.id.search_prev == id && mSearcher != null) {
                    mSearcher.gotoPrevPage();
                }
            }
        });
        mControl.show(900000002, quickRead);
        // Posted so the navigation bar is closed after the quick window has been shown.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                SystemBarUtil.closeNavigationBar(getActivity());
            }
        });
    }

    /**
     * Reaches WindowManager.LayoutParams.buttonBrightness through reflection, so a missing field
     * just means the feature is unsupported.
     */
    static class ButtonBrightnessHelper {

        private static Field buttonBrightnessField;

        static boolean isButtonBrightnessSupported() {
            // The field is looked up once and cached in a static. A failed lookup leaves it null,
            // so the next call tries again.
            if (buttonBrightnessField == null) {
                try {
                    Class<?> lpClass = Class.forName("android.view.WindowManager$LayoutParams");
                    buttonBrightnessField = lpClass.getField("buttonBrightness");
                } catch (final ClassNotFoundException e) {
                    e.printStackTrace();
                    return false;
                } catch (final NoSuchFieldException e) {
                    e.printStackTrace();
                    return false;
                }
            }
            return true;
        }

        static void setButtonBrightness(WindowManager.LayoutParams lp, float b) {
            // Stays null until isButtonBrightnessSupported has succeeded once. Without that call
            // this setter does nothing.
            if (buttonBrightnessField != null) {
                try {
                    buttonBrightnessField.setFloat(lp, b);
                } catch (final IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (final IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }


    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // These branches are exclusive. In multi-window mode the preview is dismissed only when no
        // video is playing.
        if (!mActivityTXT.isInMultiWindow()) {
            resetVideoSize();
        } else if (mPageSwitcher != null && mPageSwitcher.isPlay()) {
            mPageSwitcher.stopVideo();
        } else if (mImagePreview != null && mImagePreview.isShow()) {
            mImagePreview.dismiss();
        }

        initTouchListeners();

        getHandler().sendEmptyMessageDelayed(910038, 100);

        // Touch listeners are set up right away and again 500 ms later.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                initTouchListener();
            }
        }, 500);

        if (mPageSwitcher != null) {
            mPageSwitcher.hideVideoControler(0);
        }

        //横竖屏切换的时候需要清除高亮显示
        if (mHighLight != null) {
            // Cleared only when a highlight view exists.
            clearHighlight();
        }

        if (mCustomView != null) {
            mCustomView.onConfigurationChanged(newConfig);
        }
        closeNavigationBarExt();

        // The chapter list is told about configuration changes only in multi-window mode.
        if(APP.isInMultiWindowMode){
            if (mChapterListController != null){
                mChapterListController.onConfigurationChanged(newConfig);

            }

        }

        // super is called last, after all reader state has been reset.
        super.onConfigurationChanged(newConfig);

    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);

        // Unlike onConfigurationChanged, video and image preview are handled independently here,
        // so both can be closed in the same call.
        if (mPageSwitcher != null && mPageSwitcher.isPlay()) {
            mPageSwitcher.stopVideo();
        }

        if (mImagePreview != null && mImagePreview.isShow()) {
            mImagePreview.dismiss();
        }

        refreshMultiWindowControl();

        if (mCustomView != null) {
            mCustomView.onCustomMultiWindowChanged(isInMultiWindowMode);
        }

        if (mIdeaDialog != null && mIdeaDialog.isShowing()) {
            mIdeaDialog.onMultiWindowModeChanged(isInMultiWindowMode);
        }
        VideoAdManager.onMultiWindowModeChanged(isInMultiWindowMode);
    }

    private void refreshMultiWindowControl() {
        // Does nothing while no window is shown by mControl.
        if(mControl != null && mControl.hasShowWindow()){
            mControl.resetByMultiWindow(isImmersiveMode());
            mControl.onMultiWindowModeChanged(APP.isInMultiWindowMode);
        }
    }

    private void openSendGift() {
        Bundle bundle = new Bundle();
        if (mBook != null && mBook.getBookItem() != null && mBook.getBookItem() != null) {
            bundle.putString("id", String.valueOf(mBook.getBookItem().mBookID));
            bundle.putInt("chapterId", mBook.getCurrChapIndex());
            bundle.putInt("fromType", 2);
            bundle.putString("name", mBook.getBookItem().mName);
            GiftEventTracker.clickGiftMenu(String.valueOf(mBook.getBookItem().mBookID), mBook.getBookItem().mName);
        }
        // When the book or its item is null the bundle stays empty, yet the gift page is still
        // opened as long as an activity is attached.
        if (getActivity() != null) {
            UrlRouter.startActivityOrFragmentForResult(true, getActivity(), UrlRouter.makePluginUrl("pluginwebdiff_freebookstore2") + "/SendGiftFragment", bundle, 8457, true);
        }
    }

    /**
     * 举报
     */
    private void reportBook() {
        String bookName = getBookName();
        String bookChapter = getCurChapterName();
        String bookContent = mCore.getPageContent();

        Map<String, String> params = new HashMap<>();
        params.put("bid", getBookId());		// 书籍id
        params.put("bname", bookName);			// 书籍名称
        params.put("btype", "1");
        // Sent as a sorted parameter string in postData, not as URL query parameters.
        params.put("cid", String.valueOf(getCurChapterItemId()));		// 章节id 注意不是CurChapterIndex
        params.put("cname", bookChapter);		// 章节名
        params.put("content", bookContent);		// 举报的内容

        Bundle bundle = new Bundle();
        bundle.putString("url", URL.appendURLParam(URL.URL_BOOK_REPORT));
        bundle.putString("postData", Util.getSortedParamStr(params));
        bundle.putBoolean("newActivity", true);

        EventMapData mapData = new EventMapData();
        mapData.page_type = "reading";
        mapData.page_name = getBookName();
        mapData.page_key = getBookId();
        mapData.cli_res_type = "report";
        mapData.cli_res_name = "举报";
        mapData.block_id = "window";
        mapData.block_pos = "查看更多弹窗";
        // The click event is logged before the report page opens, so it is recorded even if
        // opening fails.
        Util.clickEvent(mapData);

        UrlRouter.startActivityOrFragmentForResult(true, getActivity(), URL.URL_BOOK_REPORT, bundle, -1, true);
    }

    /**
     * 读完本书
     */
    private void onReadFinished(boolean isFree) {
        // Any failure while logging the finish event is swallowed, so the jump to more books still
        // happens.
        try {
            ArrayMap<String, String> map = new ArrayMap<String, String>();
            map.put("bid", String.valueOf(mBook.getBookItem().mBookID));
            map.put("cid", String.valueOf(core.getPositionChapIndex(mCore.getPosition())));
            BEvent.event("bkov01", map);
        } catch (Exception e) {
        }

        try {
            // 更多书籍URL
            String moreBook = URL.appendURLParam(URL.URL_MORE_BOOK_FREE + mBook.getBookItem().mBookID + "&bn=" + URLEncoder.encode(mBook.getBookItem().mName, "UTF-8"));
            // The navigation URL is cleared on every call and filled only when mSaveOnlineNaviUrl
            // is set. The flag is then reset, so it applies to one finish only.
            URL.URL_NAVI_BOOKBROWSER_2_ONLINE = "";
            if (mSaveOnlineNaviUrl) {
                URL.URL_NAVI_BOOKBROWSER_2_ONLINE = moreBook;
            }
            mSaveOnlineNaviUrl = false;

            OnlineUrlLauncher.startURL(moreBook, "");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public void showVipDialog(final boolean isSuperVip, final int isVipUser, final int isVipBook) {
        // Posted to the UI thread, so this may be called from any thread. It assumes the host
        // activity is an ActivityBase.
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                ActivityBase activity = (ActivityBase) getActivity();
                AlertDialogController dilog = activity.getAlertDialogController();
                ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.alert_vip_buy, null);
                Util.applyAlertDialogCenterMargin(viewGroup);
                TextView messageView = (TextView) viewGroup.findViewById(R.id.alert_vip_buy);

                dilog.setListenerResult(new IDefaultFooterListener() {

                    @Override
                    public void onEvent(int which, Object msg) {
                        switch (which) {
                            case 11: { // 确认按钮
                                // Bitwise AND of the two ints. With 0/1 flags, vBuy is 1 only when
                                // both are 1 (1 & 1 = 1, 1 & 0 = 0).
                                onPackOrder(isVipUser & isVipBook);

                                if (!isSuperVip) { //vip
                                    EventMapData mapData = new EventMapData();
                                    mapData.page_type = "reading";
                                    mapData.page_name = mPresenter.getBookName();
                                    mapData.page_key = mPresenter.getBookId();
                                    mapData.cli_res_type = "buy";
                                    mapData.block_type = "window";
                                    mapData.block_name = "vip购买书籍弹窗";
                                    Util.clickEvent(mapData);
                                } else {//svip
                                    EventMapData mapData = new EventMapData();
                                    mapData.page_type = "reading";
                                    mapData.page_name = mPresenter.getBookName();
                                    mapData.page_key = mPresenter.getBookId();
                                    mapData.cli_res_type = "buy";
                                    mapData.block_type = "window";
                                    mapData.block_name = "svip购买书籍弹窗";
                                    Util.clickEvent(mapData);
                                }
                                break;
                            }

                            case 12:
                                // 取消按钮
                                if (isSuperVip) {
                                    EventMapData mapData = new EventMapData();
                                    mapData.page_type = "reading";
                                    mapData.page_name = mPresenter.getBookName();
                                    mapData.page_key = mPresenter.getBookId();
                                    mapData.cli_res_type = "cancel";
                                    mapData.block_type = "window";
                                    mapData.block_name = "svip购买书籍弹窗";
                                    Util.clickEvent(mapData);
                                }

                                break;
                        }
                    }

                });

                messageView.setText(isSuperVip ? getString(R.string.super_vip_buy_tip) : getString(R.string.vip_buy_tip));
                dilog.showDialog(getActivity(), viewGroup,
                        isSuperVip ? getString(R.string.super_vip_buy_title) : getString(R.string.vip_buy_title),
                        getString(R.string.cancel), getString(R.string.vip_buy_yes), true);

                // The exposure event is logged after showDialog, once per call. Clicks are logged
                // separately in the listener above.
                if (!isSuperVip) {
                    //vip
                    EventMapData eventMapData = new EventMapData();
                    eventMapData.page_type = "reading";
                    eventMapData.page_name = mPresenter.getBookName();
                    eventMapData.page_key = mPresenter.getBookId();
                    eventMapData.cli_res_type = "expose";
                    eventMapData.block_type = "window";
                    eventMapData.block_name = "vip购买书籍弹窗";
                    Util.showEvent(eventMapData);
                } else {
                    //svip
                    EventMapData eventMapData = new EventMapData();
                    eventMapData.page_type = "reading";
                    eventMapData.page_name = mPresenter.getBookName();
                    eventMapData.page_key = mPresenter.getBookId();
                    eventMapData.cli_res_type = "expose";
                    eventMapData.block_type = "window";
                    eventMapData.block_name = "svip购买书籍弹窗";
                    Util.showEvent(eventMapData);
                }
            }

        });
    }

    public void onPackOrder(int vBuy) {
        // Same as a normal book order, using client_bkOrder rather than client_downchapter.
        onPackOrder(vBuy, false);
    }

    /**
     * 打包订购
     */
    public void onPackOrder(int vBuy, boolean isDownLoadChap) {
        // A net type of -1 aborts before any state is changed or an activity is started.
        if (Device.getNetType() == -1) {
            APP.showToast(R.string.tip_net_error);
            return;
        }
        Intent intent = new Intent(getActivity(), ActivityFee.class);
        intent.putExtra("start_from", 1);

        String url = null;
        int currentBookId = mCore.getBookProperty().getBookId();
        if (isOnlineBook()) {
            int p_c_id = mBook.getCurrChapIndex() + 1;
            if (mCore.isHtmlFeePageCur()) {
                p_c_id = mBook.getCurrChapIndex() + 1;
            }
            // Walks forward from the current chapter and stops at the first one that
            // needDownloadChap reports, or at the chapter count. p_c_id is one ahead of the
            // zero-based index it checks. Example: current index 4 gives p_c_id 5, which checks
            // index 4. If indexes 4 and 5 are present and 6 is missing, the loop stops with cid=7.
            for (; mBook.getChapterCount() > p_c_id; p_c_id++) {
                boolean isMissHtml = ((ValviVioBook) mBook).needDownloadChap(p_c_id - 1);
                if (isMissHtml) {
                    break;
                }
            }

            // Set only for online books. The local branch leaves mPackOrdering untouched.
            mPackOrdering = true;
            // isDownLoadChap only changes the pk value in the online URL. Local books always send
            // client_bkOrder.
            String param = isDownLoadChap ? "client_downchapter" : "client_bkOrder";
            url = URL.URL_PACKORDER + "&bid=" + currentBookId + "&cid=" + p_c_id + "&pk=" + param + "&pca=ReadMenu&vBuy=" + vBuy;

        } else {
            int chapId = core.getPositionChapIndex(mCore.getPosition()) + 1;
            String chapDir = PATH.getChapDir();
            File p = new File(chapDir);
            // Local books need the chapter directory to exist. Otherwise a failure toast is shown
            // and nothing is launched.
            if (!p.exists()) {
                APP.showToast(APP.getString(R.string.pack_accept_fail));
                return;
            }
            // Moves past chapters that are not missing, and past missing chapters whose file
            // already exists under the chapter directory. It stops at the first missing chapter
            // with no file, or at the chapter count.
            for (; mBook.getChapterCount() > chapId; ) {
                String bookPath = PATH.getChapPathName(currentBookId, chapId);
                LOG.I("LOG", "bookID:" + currentBookId + " chapID:" + chapId);
                boolean isMissHtml = mCore.isMissingChap(chapId);
                if (isMissHtml) {
                    if (new File(bookPath).exists()) {
                        chapId++;
                    } else {
                        break;
                    }
                } else {
                    chapId++;
                }
            }

            // The server receives chapId + 1, not chapId. Example: position chapter index 2 starts
            // chapId at 3. If chapter 3 is missing and has no file, cid=4 is sent.
            url = URL.URL_PACKORDER + "&bid=" + currentBookId + "&cid=" + (chapId + 1) + "&pk=client_bkOrder&pca=ReadMenu&vBuy=" + vBuy;
        }
        // The reorder callback is registered before the fee activity starts.
        BookCityWindowManager.getInstance().setIJSReOrderCallbk(mReorderJsCb);
        intent.putExtra("feeUrl", url);
        startActivityForResult(intent, 4096);

        // overridePendingTransition takes effect only after the activity has been started, so it
        // must follow startActivityForResult.
        Util.overridePendingTransition(getActivity(), R.anim.slide_in_bottom_500, 0);

        Map<String, String> map = new ArrayMap<>();
        map.put("page_type", "reading");
        map.put("page_key", mBookId);
        map.put("cli_res_type", "buy");
        BEvent.clickEvent(map, true, null);
    }

}
