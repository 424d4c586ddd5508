/*
 * Root layout of the folder overlay. It holds a shadow-click listener and an edit-state flag that
 * other code sets. Any touch-up that reaches its own onTouchEvent, meaning no child took the
 * touch, is reported as onClickShadowArea.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import app.bookshelf.ShadowClickListener;

/**
 * 文件夹浮层的根布局：点到内容以外的阴影区域时通知 ShadowClickListener；记着文件夹是否处于编辑（改名）状态
 */
public class BookShelfFrameLayout extends FrameLayout {

    private ShadowClickListener shadowClickListener;
    private boolean editState;

    public BookShelfFrameLayout(Context context) {
        super(context);
    }

    public BookShelfFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setmIClickShadowAreaListener(ShadowClickListener listener) {
        shadowClickListener = listener;
    }

    public boolean isEditState() {
        return editState;
    }

    public void setEditState(boolean editState) {
        this.editState = editState;
    }

    /** Reached only by touches that no child took, i.e. on the shadow around the content. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_UP fires the callback, so a tap reports once. Returning true for every
        // event, DOWN included, keeps the gesture routed here so that the UP arrives.
        if (event.getAction() == MotionEvent.ACTION_UP && shadowClickListener != null) {
            shadowClickListener.onClickShadowArea(this);
        }
        return true;
    }
}
