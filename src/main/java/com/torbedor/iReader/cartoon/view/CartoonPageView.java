/*
 * Holds one page of the comic pager and switches between four states: loading (spinner and loading
 * layout), error (clickable refresh icon), loaded image, and a paywall shown through
 * CartoonSaleView. The loading flag and loadingEnabled, which arrives through Observer updates,
 * together decide whether the progress bar may appear. On retry the page record is read from the
 * view tag under R.id.tag_key, and the chapter id stored by loadChapter serves chapter-level
 * reloads. Top and bottom padding are painted black behind the children.
 */
package com.torbedor.iReader.cartoon.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.Platform.Collection.behavior.BehaviorLogger;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cartoon.CartoonOrderInfo;
import com.torbedor.iReader.cartoon.CartoonPaintHead;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.MaterialProgressBar;

import java.util.Observable;
import java.util.Observer;

/**
 * 漫画阅读一页viewpager页面
 *
 */
public class CartoonPageView extends RelativeLayout implements Observer {

    private TextView positionText;

    private LinearLayout loadingLayout;
    private ImageView loadingView;
    private ZoomImageView imageView;
    private MaterialProgressBar progressBar;
    private CartoonSaleView saleView;

    private int chapterId;                    // 当前加载的chapterId
    private boolean loading;                // 加载图片中
    private boolean loadingEnabled = true;        // 是否允许显示加载进度条
    private Paint paddingPaint;                // paddingTop 和 paddingBottom的画笔，画成黑色
    private ReloadListener reloadListener;    // 刷新监听器

    public CartoonPageView(Context context) {
        super(context);
        initView(context);
    }

    public CartoonPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        paddingPaint = new Paint();
        paddingPaint.setColor(Color.BLACK);

        inflate(context, R.layout.cartoon_viewpager_item, this);

        loadingLayout = (LinearLayout) findViewById(R.id.cartoon_page_loading_layout);
        positionText = (TextView) findViewById(R.id.cartoon_viewpager_item_position_tv);
        loadingView = (ImageView) findViewById(R.id.cartoon_loading_view);
        imageView = (ZoomImageView) findViewById(R.id.cartoon_viewpager_item_iv);
        progressBar = (MaterialProgressBar) findViewById(R.id.cartoon_progress);
        saleView = (CartoonSaleView) findViewById(R.id.cartoon_sale_view);

        // 点击重看
        loadingView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // 重新加载
                CartoonPageView cartoonPageView = CartoonPageView.this;
                // The page record comes from the view tag rather than a field, so a retry uses
                // whatever page was last tagged onto this view.
                CartoonPaintHead.CartoonPage pageInfo = (CartoonPaintHead.CartoonPage) cartoonPageView.getTag(R.id.tag_key);
                // Without a listener a tap does nothing, not even a switch to the loading state.
                if (reloadListener != null) {
                    showLoading();
                    if (CartoonUtil.isLoadingPage(pageInfo)) {
                        // 当加载的页面为loading页的时候，点击重新加载就是重新加载章节
                        reloadListener.onReloadChapter(chapterId);
                    } else {
                        reloadListener.onReloadPage(pageInfo);
                    }
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
    }

    public View getCartoonImageView() {
        return imageView;
    }

    /**
     * 将上下padding区域画成黑色
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Padding is painted before super.dispatchDraw so the children draw on top; with 8 px top
        // padding the rectangle from y 0 to 8 is filled black.
        int top = getPaddingTop();
        int bottom = getPaddingBottom();
        if (top > 0) {
            canvas.drawRect(0, 0, getWidth(), top, paddingPaint);
        }
        if (bottom > 0) {
            canvas.drawRect(0, getHeight() - bottom, getWidth(), getHeight(), paddingPaint);
        }
        super.dispatchDraw(canvas);
    }

    public int getChapterId() {
        return chapterId;
    }

    public void setReloadListener(ReloadListener reloadListener) {
        this.reloadListener = reloadListener;
    }

    /**
     * 加载章节，显示loading页“加载中”
     *
     * @param chapterId
     */
    public void loadChapter(int chapterId) {
        // Stored for the retry click: a tap on a chapter placeholder reloads this id.
        this.chapterId = chapterId;
        // 章节loading页面没有页数
        positionText.setVisibility(View.INVISIBLE);
        showLoading();
    }

    /**
     * 加载具体的某一页
     *
     * @param pageInfo
     */
    @SuppressLint("SetTextI18n")
    public void loadPage(CartoonPaintHead.CartoonPage pageInfo, boolean needPaddingTop) {
        if (pageInfo == null) {
            return;
        }
        // 给当前view添加page页数
        positionText.setText("" + pageInfo.mIndex);
        positionText.setVisibility(View.VISIBLE);

        // Only the image view gets the 8dp gap; this view's own padding, which dispatchDraw paints
        // black, is untouched.
        if (needPaddingTop) {
            int paddingTop = Util.dipToPixel2(APP.getAppContext(), 8);
            imageView.setPadding(0, paddingTop, 0, 0);
        } else {
            imageView.setPadding(0, 0, 0, 0);
        }
        showLoading();
    }

    /**
     * 显示加载中的进度条，或者是在线章节loading页面“加载中”
     * 默认需要进度条，表示加载中
     */
    private void showLoading() {
        // Set before showProgressIfNeeded, which checks it.
        loading = true;
        showProgressIfNeeded();
        // Clears the previous image so nothing from an earlier page shows while the new one loads.
        imageView.setImageBitmap(null);
        // Taps on the icon are ignored until loadError makes it clickable again.
        loadingView.setClickable(false);
        loadingLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(VISIBLE);
        saleView.setVisibility(View.GONE);
    }

    /**
     * 正在加载、页面可见且允许时显示进度条
     */
    private void showProgressIfNeeded() {
        // All four must hold: still loading, this view visible, spinner allowed by the observer,
        // and spinner not already shown.
        if (loading && getVisibility() == VISIBLE && loadingEnabled && !progressBar.isShown()) {
            progressBar.setVisibility(VISIBLE);
        }
    }

    /**
     * 加载图片失败，显示失败页面，用户点击可以重新加载
     */
    public void loadError() {
        loading = false;
        // The page background color replaces any old image so the refresh icon sits on a plain
        // page.
        imageView.setImageResource(R.color.cartoon_page_bg);
        loadingView.setClickable(true);
        loadingView.setImageResource(R.drawable.cartoon_refresh_selector);
        loadingView.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        saleView.setVisibility(View.GONE);
    }

    /**
     * 加载图片后，成功显示页面图片
     */
    public void setImageBitmap(Bitmap bmp) {
        loading = false;
        // A null or already recycled bitmap cannot be drawn, so it is treated as a failed load.
        if (bmp == null || bmp.isRecycled()) {
            loadError();
            return;
        }
        loadingView.setImageBitmap(null);
        loadingLayout.setVisibility(View.INVISIBLE);
        imageView.setImageBitmap(bmp);
        progressBar.setVisibility(View.GONE);
        saleView.setVisibility(View.GONE);
    }

    /**
     * 加载章节，如果是付费章节，显示付费页
     *
     * @param fee:章节的付费信息
     * @param listener:点击按钮的时候回调
     */
    public void showSaleView(CartoonOrderInfo fee, CartoonSaleView.SaleListener listener) {
        // Both the fee data and the click callback are required; otherwise the paywall is not
        // shown at all.
        if (fee == null || listener == null) {
            return;
        }
        Bitmap pageBitmap = getPageBitmap();
        // 页面图片已加载时不显示付费页
        if (pageBitmap != null && !pageBitmap.isRecycled()) {
            return;
        }
        loadingView.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        saleView.setVisibility(View.VISIBLE);
        // Fills the sale view's texts and buttons from the fee record and routes its two buttons
        // to the listener.
        saleView.setOnSaleClickListener(listener, fee);

        // Records a paywall show event, with the book and chapter ids converted to strings.
        BehaviorLogger.showCartoonSale("cartoon_pay", "\u6f2b\u753b\u4ed8\u8d39\u9875", fee.mBookId + "", "show", fee.mChapterId + "");
    }

    /**
     * 付费页是否显示
     *
     * @return
     */
    public boolean isSaleViewShow() {
        // False when the sale view was not found in the layout.
        return saleView != null && saleView.getVisibility() == View.VISIBLE;
    }

    /**
     * 获取缓存bitmap
     *
     * @return
     */
    public Bitmap getPageBitmap() {
        return imageView.getBitmap();
    }

    /**
     * 开启/关闭手势监听器
     *
     * @param enable
     */
    public void setGestureEnable(boolean enable) {
        imageView.setGestureEnable(enable);
    }

    @Override
    public void update(Observable observable, Object data) {
        // data为是否允许显示加载进度条
        if (data != null) {
            // data must be a Boolean; the cast unboxes it, and the spinner state is checked again
            // at once so the change takes effect without a new load.
            loadingEnabled = (boolean) data;
            showProgressIfNeeded();
        }
    }

    /**
     * 刷新章节，如果当前view显示的是失败view，performClick
     */
    public void performRefreshClick() {
        // Runs the icon's click listener directly, so the retry path in initView executes as if
        // the user had tapped.
        loadingView.performClick();
    }

    /**
     * 通知图片当前是否在屏幕上可见
     *
     * @param visibleOnScreen
     */
    public void updateVisibleOnScreen(boolean visibleOnScreen) {
        if (imageView != null) {
            imageView.updateVisibleOnScreen(visibleOnScreen);
        }
    }

    /**
     * 屏幕旋转的时候，初始化imageview状态
     */
    public void onConfigChanged() {
        if (imageView != null) {
            imageView.onConfigChanged();
        }
    }

    /**
     * 漫画付费页随屏幕方向调整布局
     *
     * @param portrait 是否竖屏
     */
    public void onSaleConfigChanged(boolean portrait) {
        if (saleView != null && saleView.getVisibility() == VISIBLE) {
            saleView.onConfigurationChanged(portrait);
        }
    }

    /**
     * 对应的Imageview画面的最下面可弹幕区域
     */
    public int getDanmuRectBottom() {
        // Stays 0 when the image view is absent; otherwise it is the image view's own bottom
        // limit.
        int height = 0;
        if (imageView != null) {
            height = imageView.getDanmuRectBottom();
        }
        return height;
    }

    /**
     * 释放弹幕
     */
    public void releaseDanmu() {
        if (imageView != null) {
            // Detaches the image view's danmu layer once this page no longer needs it.
            imageView.detach();
        }
    }

    /**
     * 页面重新加载监听器
     */
    public interface ReloadListener {

        /**
         * Called to reload a single failed page.
         */
        void onReloadPage(CartoonPaintHead.CartoonPage page);

        /**
         * Called when the retried page is the chapter placeholder, with the id passed to
         * loadChapter.
         */
        void onReloadChapter(int chapterId);
    }
}
