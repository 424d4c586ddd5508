/*
 * Holds the grid's horizontal and vertical spacings, each converted once from 10 dp to pixels when
 * the class loads.
 */
package com.torbedor.iReader.ui.view.booklibrary;

import com.torbedor.iReader.tools.Util;

/**
 * 书城网格（频道管理）的格子间距，单位像素；网格和计算格子位置的动画用同一组值
 */
public class BookGridConfig {

    public static final int GRID_HORIZONTAL_SPACING = Util.dipToPixel2(10);
    public static final int GRID_VERTICAL_SPACING = Util.dipToPixel2(10);
}
