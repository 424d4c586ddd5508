/*
 * Coordinates danmu loading and display for the pages of a cartoon reader, shown either in a
 * CartoonListView or in a CartoonViewPager. switchAdapterView must be called first: it stores the
 * container, starts a background HandlerThread the first time, and schedules configuration and
 * visibility passes. updateVisibleState decides which child pages have their danmu area on screen
 * and, while the list is idle, queues page positions to the background handler, which fetches that
 * page's danmu info. Scroll, resume and visibility changes are pushed down to each child's
 * ZoomImageView, a one-time long-press guide waits for two condition bits, and the static helpers
 * schedule show and hide messages on the app's current handler. quit releases the pages and stops
 * the thread.
 */
package app.danmu.manager;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cartoon.CartoonPaintHead;
import com.torbedor.iReader.cartoon.ui.CartoonPageAdapter;
import com.torbedor.iReader.cartoon.ui.CartoonPagerAdaper;
import com.torbedor.iReader.cartoon.view.CartoonListView;
import com.torbedor.iReader.cartoon.view.CartoonPageView;
import com.torbedor.iReader.cartoon.view.CartoonViewPager;
import com.torbedor.iReader.cartoon.view.ZoomImageView;
import com.torbedor.iReader.guide.GuidePopupManager;
import com.torbedor.iReader.read.Config.ConfigMgr;

import java.util.List;

/**
 * @description : 漫画弹幕执行控制类逻辑管理  负责弹幕加载和显示
 */
public class CartoonDanmuController {

    /**
     * What-code for background messages whose obj is the adapter position of a page whose danmu
     * should be fetched.
     */
    private static final int        MSG_FETCH_DANMU       = 272;

    /**
     * Bit ORed into guideConditions by showGuideHideDanmu; the guide shows only once both this bit
     * and GUIDE_CONDITION_CARTOON_DATA are set.
     */
    public static final int         GUIDE_CONDITION_DANMU_DATA    = 1;

    public static final int         GUIDE_CONDITION_CARTOON_DATA    = 2;

    /**
     * Guide display time in milliseconds: 5 * 1000 = 5000.
     */
    public static final long         GUIDE_SHOW_TIME    = 5 * 1000;

    /**
     * Scroll state that, like 0, does not count as scrolling when pause flags are pushed to the
     * image views.
     */
    public static final int         SCROLL_STATE_INVALIDATE = -1;

    /**
     * Last scroll state given to updateScrollAnResumeState; only the value 0 lets
     * updateVisibleState queue fetches.
     */
    private  int            scrollState;

    /**
     * Created once, on the first switchAdapterView, on handlerThread's looper; quit sets both to
     * null so a later switch builds new ones.
     */
    private      Handler handler;
    private      HandlerThread  handlerThread;

    /**
     * Current page container, replaced on each switchAdapterView.
     */
    private ViewGroup  adapterView;

    private CartoonPaintHead.CartoonPage currentPage;

    private boolean resumed;

    /**
     * Starts at View.VISIBLE, so an early setVisibility(View.VISIBLE) changes nothing.
     */
    private int visibility = View.VISIBLE;

    /**
     * Bitmask of GUIDE_CONDITION_* flags seen so far; the shown code never clears it.
     */
    private int guideConditions;
    private GuidePopupManager guide;
    /**
     * Wall-clock time the guide was last shown, used to work out the remaining display time for a
     * delayed dismiss.
     */
    private long guideStartTime;

    /**
     * 页面重绘后重新循环赋值
     */
    public void switchAdapterView(ViewGroup adapterView) {
        this.adapterView = adapterView;
        if (handlerThread == null) {
            handlerThread = new HandlerThread("handler-thread");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper()) {

                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case MSG_FETCH_DANMU:
                            // The field is read when the message is handled, not when it was sent,
                            // so a queued position is looked up in whichever container is current
                            // then.
                            ViewGroup currentView = CartoonDanmuController.this.adapterView;
                            if (currentView instanceof CartoonListView && ((CartoonListView)currentView).getAdapter() != null) {
                                int position = (Integer)msg.obj;
                                CartoonPaintHead.CartoonPage page = (CartoonPaintHead.CartoonPage)((CartoonListView)currentView).getAdapter().getItem(position);
                                if (page != null) {
                                    // The fetch is told whether danmu is switched on in the read
                                    // config.
                                    page.fetchPageDanmuInfo(ConfigMgr.getInstance().getReadConfig().isCartoonDanmuOpened());
                                }
                            }
                            break;
                    }
                    super.handleMessage(msg);
                }
            };
        }
        // Schedules a 300 ms configuration pass; the 700 ms visibility pass below runs after it.
        onConfigurationChanged();
        // Keeps scrollState and forces resumed to true; because updateScrollAnResumeState returns
        // early when nothing changed, children are updated here only if the controller was not
        // resumed.
        updateScrollAnResumeState(scrollState, true);
        if (this.adapterView != null) {
            this.adapterView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The child count is passed as the visible count because updateVisibleState
                    // walks children from index 0.
                    updateVisibleState(CartoonDanmuController.this.adapterView.getChildCount());
                }
            }, 700);
        }
    }

    public void updateCurrentPage(CartoonPaintHead.CartoonPage page) {
        currentPage = page;
    }

    public void updateScrollState(int scrollState) {
        updateScrollAnResumeState(scrollState, resumed);
    }

    public void updateResumeState(boolean resumed) {
        updateScrollAnResumeState(scrollState, resumed);
    }

    /**
     * Each child is cast to CartoonPageView, so the container must hold only such children.
     */
    public void updateVisibleState(int visibleItemCount) {
        if (adapterView != null && visibleItemCount > 0) {
            for (int i = 0; i < visibleItemCount; i++) {
                CartoonPageView view = (CartoonPageView)(adapterView.getChildAt(i));
                if (view != null) {
                    // A page counts as on screen if its danmu bottom lies inside the container,
                    // its top lies inside it, or it spans the container. Example with container
                    // top 0, bottom 1000: a child at top -300 with danmu bottom 500 gives 200,
                    // inside, so visible; a child at top -100 with danmu bottom 2000 fails the
                    // first two tests but spans the container, so visible.
                    if ((view.getTop() + view.getDanmuRectBottom() > adapterView.getTop() && view.getTop() + view.getDanmuRectBottom() <= adapterView.getBottom())
                            || (view.getTop() < adapterView.getBottom() && view.getTop() >= adapterView.getTop())
                            || (view.getTop() <= adapterView.getTop() && view.getTop() + view.getDanmuRectBottom() >= adapterView.getBottom())) {
                        view.updateVisibleOnScreen(true);
                        // Fetches are queued only for a list container with an adapter and only
                        // while scroll state is 0.
                        if (adapterView instanceof CartoonListView && ((CartoonListView)adapterView).getAdapter() != null && scrollState == 0) {
                            int firstVisiblePosition = ((CartoonListView)adapterView).getFirstVisiblePosition();
                            android.os.Message message = android.os.Message.obtain();
                            message.what = MSG_FETCH_DANMU;
                            // Child index plus first visible position gives the adapter position,
                            // e.g. child 2 with first visible 10 queues position 12.
                            message.obj = i + firstVisiblePosition;
                            if (handler != null) {
                                handler.sendMessage(message);
                            }
                        }
                    } else {
                        view.updateVisibleOnScreen(false);
                    }
                }
            }
        }
    }

    /**
     * Only opening does work: a list queues a fetch for each position from the first visible to
     * first visible plus child count minus one, a pager asks its adapter to fetch for currentPage
     * and its current page view.
     */
    public void changeDanmuMode(boolean danmuOpened) {
        if (danmuOpened) {
            if (adapterView instanceof CartoonListView) {
                int firstVisiblePosition = ((CartoonListView)adapterView).getFirstVisiblePosition();
                int visibleItemCount = adapterView.getChildCount();
                for (int i = firstVisiblePosition; i < firstVisiblePosition + visibleItemCount; i++) {
                    android.os.Message message = android.os.Message.obtain();
                    message.what = MSG_FETCH_DANMU;
                    message.obj = i;
                    handler.sendMessage(message);
                }
            } else if (adapterView instanceof CartoonViewPager) {
                CartoonPagerAdaper adaper = (CartoonPagerAdaper)((CartoonViewPager)adapterView).getAdapter();
                if (adaper != null) {
                    adaper.fetchPageDanmuInfo(currentPage, adaper.getCurrentPageView());
                }
            }
        }
    }

    /**
     * Goes through the page set by updateCurrentPage; text is dropped when no page is set.
     */
    public void publishDanmu(String text) {
        if (currentPage != null) {
            currentPage.publishDanmu(text);
        }
    }

    public void cancelNetRequest() {
        APP.cancelProgressDialog();
        if (currentPage != null) {
            currentPage.cancelPublishDanmu();
        }
    }

    public CartoonPaintHead.CartoonPage getCurrentPage() {
        return currentPage;
    }

    /**
     * Returns without work unless scroll state or resume flag changed. Each CartoonPageView
     * child's image view then gets a scrolling flag, true when the state is neither 0 nor
     * SCROLL_STATE_INVALIDATE, and a paused flag, true when not resumed; state 1 while resumed
     * gives (true, false).
     */
    public void updateScrollAnResumeState(int scrollState, boolean onResume) {
        if (this.scrollState != scrollState || this.resumed != onResume) {
            this.scrollState = scrollState;
            this.resumed = onResume;
            if (adapterView != null) {
                // Cancels any hide still scheduled by hideDanmu before the new pause flags are
                // applied.
                removeHideDanmuMessage();
                for (int i = 0; i < adapterView.getChildCount(); i++) {
                    if (adapterView.getChildAt(i) instanceof CartoonPageView) {
                        ZoomImageView zoomImageView =  adapterView.getChildAt(i).findViewById(R.id.cartoon_viewpager_item_iv);
                        if (zoomImageView != null) {
                            zoomImageView.updatePauseState(this.scrollState != 0 && this.scrollState != SCROLL_STATE_INVALIDATE, !this.resumed);
                        }
                    }
                }
            }
        }
    }

    /**
     * After 300 ms each CartoonPageView child runs onConfigChanged, then the on-screen state of
     * all children is recomputed.
     */
    public void onConfigurationChanged() {
        if (adapterView != null) {
            adapterView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < adapterView.getChildCount(); i++) {
                        if (adapterView.getChildAt(i) instanceof CartoonPageView) {
                            ((CartoonPageView) adapterView.getChildAt(i)).onConfigChanged();
                        }
                    }
                    updateVisibleState(adapterView.getChildCount());
                }
            }, 300);
        }
    }

    /**
     * Releases every non-null page of both adapters, treating a null data list as empty, then
     * drops the handler and quits the thread.
     */
    public void quit(CartoonPageAdapter adapter, CartoonPagerAdaper pagerAdaper) {
        if (adapter != null) {
            List<CartoonPaintHead.CartoonPage> pageList = adapter.getData();
            int count = (pageList == null ? 0 : pageList.size());
            for (int i = 0; i < count; i++) {
                CartoonPaintHead.CartoonPage page = pageList.get(i);
                if (page != null) {
                    page.release();
                }
            }
        }
        if (pagerAdaper != null) {
            List<CartoonPaintHead.CartoonPage> pageList = pagerAdaper.getData();
            int count = (pageList == null ? 0 : pageList.size());
            for (int i = 0; i < count; i++) {
                CartoonPaintHead.CartoonPage page = pageList.get(i);
                if (page != null) {
                    page.release();
                }
            }
        }
        if (handler != null) {
            handler.removeCallbacks(null);
            handler = null;
        }
        if (handlerThread != null) {
            handlerThread.quit();
            handlerThread = null;
        }
    }

    public int getScrollState() {
        return scrollState;
    }

    /**
     * Applies only with a container set and a changed value; with no container the value is not
     * stored, so a later identical call still applies.
     */
    public void setVisibility(int visibility) {
        if (adapterView != null) {
            if (this.visibility != visibility) {
                this.visibility = visibility;
                for (int i = 0; i < adapterView.getChildCount(); i++) {
                    if (adapterView.getChildAt(i) instanceof CartoonPageView) {
                        ZoomImageView zoomImageView =  adapterView.getChildAt(i).findViewById(R.id.cartoon_viewpager_item_iv);
                        if (zoomImageView != null) {
                            zoomImageView.setDanmuVisibility(this.visibility);
                        }
                    }
                }
            }
        }
    }

    /**
     * Does nothing once the "guide_long_press_hide_danmu" preference is true. Each call ORs its
     * condition; a call with 1 then one with 2 gives mask 3 and shows the guide. After both bits
     * are set, every further call shows it again and restarts the timer.
     */
    public void showGuideHideDanmu(Activity activity, View anchor, int conditon) {
        boolean isShow = SPHelperTemp.getInstance().getBoolean("guide_long_press_hide_danmu", false);
        if (!isShow) {
            guideConditions |= conditon;
            if ((guideConditions & GUIDE_CONDITION_DANMU_DATA) == GUIDE_CONDITION_DANMU_DATA
            && (guideConditions & GUIDE_CONDITION_CARTOON_DATA) == GUIDE_CONDITION_CARTOON_DATA) {
                if (guide == null) {
                    guide = new GuidePopupManager();
                }
                guide.postShow(activity, anchor, "guide_long_press_hide_danmu");
                guideStartTime = System.currentTimeMillis();
                // Dismiss is scheduled GUIDE_SHOW_TIME later through an app message.
                dismissGuideHideDanmu(GUIDE_SHOW_TIME);
            }
        }
    }

    public void dismissGuideHideDanmu(boolean delay) {
        if (delay) {
            // Remaining time is start plus 5000 minus now: shown 2000 ms ago gives 3000 ms; shown
            // 6000 ms ago gives -1000, clamped to 0 for an immediate dismiss.
            long dismiss = guideStartTime + GUIDE_SHOW_TIME - System.currentTimeMillis();
            if (dismiss < 0) {
                dismiss = 0;
            }
            dismissGuideHideDanmu(dismiss);
        } else {
            dismissGuideHideDanmu(0);
        }
    }

    public void dismissGuideHideDanmu() {
        dismissGuideHideDanmu(0);
    }

    public void dismissGuideHideDanmu(long delayMillis) {
        // A positive delay replaces any pending dismiss message; zero or less removes it and
        // dismisses at once if the guide is showing.
        if (delayMillis > 0) {
            APP.removeMessage(920031);
            APP.sendEmptyMessage(920031, delayMillis);
        } else {
            APP.removeMessage(920031);
            if (guide != null && guide.isShowing()) {
                guide.dismiss();
            }
        }
    }

    /**
     * Earlier show and hide messages are removed first so only this request remains; the hide
     * messages fire after the system long-press timeout, the second 200 ms later.
     */
    public static void hideDanmu() {
        removeShowAndHideMessage();
        APP.getCurrHandler().sendEmptyMessageDelayed(920027, ViewConfiguration.getLongPressTimeout());
        APP.getCurrHandler().sendEmptyMessageDelayed(920029, ViewConfiguration.getLongPressTimeout() + 200);
    }

    /**
     * Show messages go out at once, after pending show and hide messages are removed.
     */
    public static void showDanmu() {
        removeShowAndHideMessage();
        APP.getCurrHandler().sendEmptyMessage(920028);
        APP.getCurrHandler().sendEmptyMessage(920030);
    }

    public static void removeShowAndHideMessage() {
        removeHideDanmuMessage();
        removeShowDanmuMessage();
    }

    public static void removeHideDanmuMessage() {
        APP.getCurrHandler().removeMessages(920027);
        APP.getCurrHandler().removeMessages(920029);
    }

    public static void removeShowDanmuMessage() {
        APP.getCurrHandler().removeMessages(920028);
        APP.getCurrHandler().removeMessages(920030);
    }
}
