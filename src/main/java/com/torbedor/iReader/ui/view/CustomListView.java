/*
 * Turns the scroll position into a progress from 0 to 1. onScroll measures how far the head view
 * has scrolled against the room it has before the title bar and status bar cover it. resetTitle
 * clamps that value, fades in the title bar's white background, its black title and the shade view
 * by it, and reports when progress reaches or leaves 1.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.torbedor.iReader.toolbar.ZYToolbar;

/**
 * 顶部带大头图的列表：头图向上滚出时，标题栏的背景由透明渐变为不透明（进度 0 到 1），
 * 头图完全收起与重新露出时通知 HeadOffsetChangedListener。
 */
public class CustomListView extends ListView implements AbsListView.OnScrollListener {

    public interface HeadOffsetChangedListener {
        /** isClosed：头图已完全被标题栏盖住 */
        void onHeadOffsetChanged(boolean isClosed);
    }

    private View headView;
    private ZYToolbar titleBar;
    private View shadeView;
    private boolean supportFontStatusColor;
    private int statusHeight;
    private float progress;
    /**
     * Last closed state seen, so the listener fires only on a change.
     */
    private boolean closed;
    private HeadOffsetChangedListener headOffsetChangedListener;

    public CustomListView(Context context) {
        super(context);
        setOnScrollListener(this);
    }

    public CustomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScrollListener(this);
    }

    public void setTitleView(ZYToolbar titleBar, View shadeView) {
        this.titleBar = titleBar;
        this.shadeView = shadeView;
        // Applies the stored progress to a newly set title bar right away.
        resetTitle(progress);
    }

    public void setHeadView(View headView) {
        this.headView = headView;
    }

    /** 能改状态栏字色时才在头图收起、露出时通知监听 */
    public void setSupportFontStatusColor(boolean support) {
        supportFontStatusColor = support;
    }

    public void setStatusHeight(int statusHeight) {
        this.statusHeight = statusHeight;
    }

    public void setOnHeadOffsetChangedListener(HeadOffsetChangedListener listener) {
        headOffsetChangedListener = listener;
    }

    public float getProgress() {
        return progress;
    }

    /** 按进度画标题栏：背景与阴影的不透明度随进度增加 */
    public void resetTitle(float progress) {
        // Clamped so alpha stays within 0 to 255; for example, 0.5 gives alpha 127.
        this.progress = Math.max(0f, Math.min(1f, progress));
        int alpha = (int) (this.progress * 255);
        if (titleBar != null) {
            titleBar.setBackgroundColor(Color.argb(alpha, 255, 255, 255));
            titleBar.setTitleTextColor(Color.argb(alpha, 0, 0, 0));
        }
        if (shadeView != null) {
            shadeView.setAlpha(this.progress);
        }
        boolean isClosed = this.progress >= 1f;
        // closed is updated even when no listener is told, so turning support on later reports
        // only the next change.
        if (isClosed != closed) {
            closed = isClosed;
            if (supportFontStatusColor && headOffsetChangedListener != null) {
                headOffsetChangedListener.onHeadOffsetChanged(isClosed);
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (headView == null) {
            return;
        }
        // Once the head's row is off screen, the head counts as fully closed.
        float newProgress = 1f;
        if (firstVisibleItem == 0 && getChildCount() > 0) {
            int titleHeight = titleBar == null ? 0 : titleBar.getHeight();
            // For example, a 600 px head with a 120 px title bar and a 60 px status bar leaves a
            // range of 420; a first row top of -210 gives 210 / 420 = 0.5. A range of 0 or less
            // means the head never clears the title bar, so it is treated as closed.
            int range = headView.getHeight() - titleHeight - statusHeight;
            int scrolled = -getChildAt(0).getTop();
            newProgress = range <= 0 ? 1f : (float) scrolled / range;
        }
        resetTitle(newProgress);
    }
}
