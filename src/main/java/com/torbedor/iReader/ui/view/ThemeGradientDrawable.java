/*
 * Builds a GradientDrawable that blends three given colours vertically: start at the top, centre
 * in the middle and end at the bottom.
 */
package com.torbedor.iReader.ui.view;

import android.graphics.drawable.GradientDrawable;

/**
 * 主题窗口背景：从上到下的三色渐变
 */
public class ThemeGradientDrawable extends GradientDrawable {

    public ThemeGradientDrawable(int startColor, int centerColor, int endColor) {
        super(Orientation.TOP_BOTTOM, new int[]{startColor, centerColor, endColor});
    }
}
