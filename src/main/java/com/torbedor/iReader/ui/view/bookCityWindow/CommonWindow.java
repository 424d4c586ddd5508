/*
 * Concrete window that inflates a title bar, close icon, title text and a WindowWebView. It slides
 * up from the bottom of its parent on show and back down on dismiss. dispatchTouchEvent checks
 * each touch against maskArea, the rectangle covering the window body, and treats anything outside
 * it as the mask. Depending on dismissByTouchMask and penetrateMask, a mask touch is swallowed or
 * turned into a dismiss request through dismissListener. setSize drives both the animation length
 * and the web view height. Without setSize, size stays 0 and the animation gets 300 ms.
 */
package com.torbedor.iReader.ui.view.bookCityWindow;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;

public class CommonWindow extends AbsCommonWindow {

    /**
     * 是否需要显示遮罩层
     */
    protected boolean showMask = true;

    /**
     * 遮罩层是否穿透
     */
    protected boolean penetrateMask;

    /**
     * 遮罩层是否能够点击与关闭窗口
     */
    protected boolean dismissByTouchMask;

    /**
     * 遮罩层区域
     */
    protected Rect maskArea;

    /**
     * 是否显示标题条
     */
    protected boolean showTitleBar = true;

    /**
     * 是否显示关闭按钮
     */
    protected boolean showCloseBtn = true;

    /**
     * 窗口显示的高度
     */
    protected int size;

    /**
     * 窗口内容区域view
     */
    protected RelativeLayout contentLayout;

    /**
     * 窗口标题条
     */
    protected RelativeLayout titleLayout;

    /**
     * 窗口右上角关闭按钮
     */
    protected ImageView closeIcon;

    /**
     * 窗口标题
     */
    protected TextView titleView;

    /**
     * 窗口是webview载体
     */
    protected WindowWebView webView;

    /**
     * 布局加载器
     */
    protected LayoutInflater inflater;

    public CommonWindow(Context context) {
        super(context);
    }

    public CommonWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CommonWindow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init(Context context) {
        // Being clickable makes the window consume taps on its own area instead of letting them
        // pass to views beneath.
        setClickable(true);
        // With attachToRoot true, inflate returns this window itself, so contentLayout is this
        // view and the lookups below search the newly inflated children.
        contentLayout = (RelativeLayout) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.common_window, this, true);
        titleLayout = (RelativeLayout) contentLayout.findViewById(R.id.rl_window_title);
        closeIcon = (ImageView) contentLayout.findViewById(R.id.iv_window_close);
        titleView = (TextView) contentLayout.findViewById(R.id.tv_title);
        webView = (WindowWebView) contentLayout.findViewById(R.id.window_webview);
        initListeners();
    }

    private void initListeners() {
        // The close icon never calls dismiss directly. It only asks dismissListener, which stays
        // null until setIClickCloseIconListener is called.
        closeIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dismissListener != null) {
                    dismissListener.doDimiss();
                }
            }
        });
        titleView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    /**
     * Wraps the caller's listener. If dismissByTouchMask is on and the mask is not penetrating, a
     * click asks for dismissal instead of reaching l. If it is on and the mask is penetrating, l
     * gets the click. If dismissByTouchMask is off, clicks are dropped.
     */
    @Override
    public void setOnClickListener(final OnClickListener l) {
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dismissByTouchMask && !penetrateMask) {
                    // 遮罩层不能点击，但是点击关闭。
                    if (dismissListener != null) {
                        dismissListener.doDimiss();
                    }
                } else if (dismissByTouchMask && l != null) {
                    // 遮罩层穿透时，点击事件交给注册的监听处理
                    l.onClick(v);
                }
            }
        });
    }

    /**
     * A touch outside maskArea is consumed and goes nowhere while dismissByTouchMask is off.
     * Touches inside maskArea pass through normal dispatch, as do all touches while maskArea is
     * null.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean rst = true;

        if (maskArea != null && (!maskArea.contains((int) ev.getX(), (int) ev.getY()))) {
            // 判断是否是遮罩层区域的点击事件
            if (!dismissByTouchMask) {
                // 遮罩层不能响应点击事件
                return rst;
            }

            // 遮罩层穿透
            if (penetrateMask) {
                // 遮罩层透明的，点击关闭时不需要动画
                showAnimation = false;
                // The dismiss is requested, but the event still falls through to
                // super.dispatchTouchEvent below. The non-penetrating branch instead returns and
                // consumes it.
                if (dismissListener != null) {
                    dismissListener.doDimiss();
                }
            } else if (!penetrateMask) {// 遮罩层不穿透
                if (dismissByTouchMask) {
                    // Turning animation off first makes a following dismiss call report onDismiss
                    // at once. The flag stays off for later show calls too.
                    showAnimation = false;
                    // 遮罩层不穿透时，关闭窗口并消费事件
                    if (dismissListener != null) {
                        dismissListener.doDimiss();
                    }
                    return rst;
                }
            }
        }

        rst = super.dispatchTouchEvent(ev);
        return rst;
    }

    @Override
    protected Animation createShowAnimation() {
        // Y runs from 1 to 0 parent heights, so the window starts one full parent height below its
        // place and slides up into it.
        TranslateAnimation shoAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0,
                TranslateAnimation.RELATIVE_TO_PARENT, 0, TranslateAnimation.RELATIVE_TO_PARENT, 1,
                TranslateAnimation.RELATIVE_TO_PARENT, 0);
        // Size 1 gives 500 ms, size 2 gives 400 ms, and 3, 0 or any other value gives 300 ms.
        shoAnimation.setDuration(size == 1 ? 500 : (size == 2 ? 400 : 300));
        return shoAnimation;
    }

    @Override
    protected Animation createDismissAnimation() {
        // Y runs from 0 to 1 parent height, the reverse of the show slide, with the same
        // size-based duration.
        TranslateAnimation hideAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0,
                TranslateAnimation.RELATIVE_TO_PARENT, 0, TranslateAnimation.RELATIVE_TO_PARENT, 0,
                TranslateAnimation.RELATIVE_TO_PARENT, 1);
        hideAnimation.setDuration(size == 1 ? 500 : (size == 2 ? 400 : 300));
        return hideAnimation;
    }

    public void setIClickCloseIconListener(DismissCallback iDoDismissListener) {
        dismissListener = iDoDismissListener;
    }

    public boolean getIsShowMask() {
        return showMask;
    }

    public void setShowMask(boolean isShowMask) {
        showMask = isShowMask;
    }

    public boolean getIsPenetrateMask() {
        return penetrateMask;
    }

    public void setPenetrateMask(boolean isPenetrateMask) {
        penetrateMask = isPenetrateMask;
    }

    public boolean getIsDismissByTouchMask() {
        return dismissByTouchMask;
    }

    public void setDismissByTouchMask(boolean isCloseByTouchMask) {
        dismissByTouchMask = isCloseByTouchMask;
    }

    /**
     * startHeight is the top of the window body. While the title bar is shown, its height from
     * default_public_top_hei is subtracted so the bar counts as window, not mask. For example,
     * startHeight 800 with a 96 px bar gives a rect from y 704 to the display height, across the
     * full display width. showTitleBar is read only here, so set it first.
     */
    public void setMaskArea(int startHeight) {
        maskArea = new Rect();
        int topY = startHeight;
        if (showTitleBar) {
            topY -= (int) APP.getResources().getDimension(R.dimen.default_public_top_hei);
        }
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_BOTTOM, RelativeLayout.TRUE);

        maskArea.set(0, topY, DeviceInfor.DisplayWidth(), DeviceInfor.DisplayHeight());
    }

    /**
     * INVISIBLE rather than GONE keeps the bar's space reserved in the layout.
     */
    public void setShowTitleBar(boolean isShowTitleBar) {
        showTitleBar = isShowTitleBar;
        if (showTitleBar) {
            titleLayout.setVisibility(View.VISIBLE);
        } else {
            titleLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * When isShowTitle is false, the current title text is left as it is, not cleared.
     */
    public void setShowTitle(boolean isShowTitle, String strTitle) {
        if (isShowTitle == true) {
            titleView.setText(strTitle);
        }
    }

    public void setShowCloseBtn(boolean isShowCloseBtn) {
        showCloseBtn = isShowCloseBtn;
        if (!showCloseBtn) {
            closeIcon.setVisibility(View.INVISIBLE);
        } else {
            closeIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The stored size feeds the animation durations, and the web view derives its own height from
     * the same code.
     */
    public void setSize(int s) {
        size = s;
        webView.setSize(size);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean rst = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                rst = true;
                break;

            default:
                rst = super.onKeyDown(keyCode, event);
                break;
        }

        return rst;
    }

    public WindowWebView getWebView() {
        return webView;
    }

    /**
     * An integer the caller may attach and read back. This class never interprets it.
     */
    private int tagId;

    public void setTagId(int id) {
        tagId = id;
    }

    public int getTagId() {
        return tagId;
    }

    /**
     * Passes the night flag on to the base layout's setSwitch.
     */
    public void setNightSwith(boolean isNight) {
        setSwitch(isNight);
    }
}
