/*
 * A FrameLayout with only a code constructor; its content is added by whoever builds it.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * 书架头：书架列表上方的区域（签到、阅读时长所在的位置），随 ViewShelfHeadParent 下拉展开
 */
public class ViewHeadLayout extends FrameLayout {

    public ViewHeadLayout(Context context) {
        super(context);
    }
}
