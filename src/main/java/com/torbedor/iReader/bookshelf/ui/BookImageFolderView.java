/*
 * A book cell for folder grids that draws as BookImageView does but takes its top offset from the
 * shared BKFD_PADDING_TOP. After each measure pass with a positive height, it copies its measured
 * height and the inherited padding and centre-image sizes into the static BKFD_* fields, which
 * every folder cell shares.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 文件夹里的书格：与书架的书格画法相同，尺寸记在自己的 BKFD_* 里，供文件夹网格拖动时使用
 */
public class BookImageFolderView extends BookImageView {

    /**
     * These stay -1 until some folder cell has been measured with a positive height.
     */
    public static int BKFD_IMAGE_VIEW_HEIGHT = -1;
    public static int BKFD_PADDING_TOP = -1;
    public static int BKFD_CENTER_IMAGE_VIEW_HEIGHT_TOP = -1;
    public static int BKFD_CENTER_IMAGE_VIEW_HEIGHT_BOTTOM = -1;

    public BookImageFolderView(Context context) {
        super(context);
    }

    public BookImageFolderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BookImageFolderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected float getTopOffset() {
        // Gives -1 until the first folder cell has been measured.
        return BKFD_PADDING_TOP;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Zero-height passes are skipped, so they never replace earlier real measurements with 0.
        if (getMeasuredHeight() > 0) {
            BKFD_PADDING_TOP = mPaddingTop;
            BKFD_IMAGE_VIEW_HEIGHT = getMeasuredHeight();
            BKFD_CENTER_IMAGE_VIEW_HEIGHT_TOP = mCenterImageviewHeightTop;
            BKFD_CENTER_IMAGE_VIEW_HEIGHT_BOTTOM = mCenterImageviewHeightBottom;
        }
    }
}
