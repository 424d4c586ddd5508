/*
 * Draws the book-list header by hand. Five slots share one array: indexes 0 to 3 hold covers and
 * index 4 holds the background. The caller fills slots with setDrawable and setDrawableTag, then
 * redraws. onMeasure gives the fixed height plus any offset added through addOffsetY.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * 书单详情的头图：背景（第 4 格，首张封面的模糊图）上并排画最多四张封面（第 0 到 3 格）。
 * 封面不足四张时用 computeExtraLeftOffset 让它们居中。每格记一个标签（封面的缓存键），
 * 异步回来的封面据此判断是否还属于这一格。
 */
public class ViewHeadDetail extends View {

    private static final int COVER_COUNT = 4;
    /**
     * The background uses index 4, one past the last cover slot, which is why the arrays have
     * COVER_COUNT + 1 entries.
     */
    private static final int BACKGROUND = 4;
    private static final float HEIGHT_DIP = 230;
    private static final float COVER_WIDTH_DIP = 60;
    private static final float COVER_HEIGHT_DIP = 80;
    private static final float COVER_GAP_DIP = 10;
    private static final float COVER_TOP_DIP = 70;

    /** 头图总高度（像素），不含 addOffsetY 加的部分 */
    public float mTotalHeight;

    private final Drawable[] drawables = new Drawable[COVER_COUNT + 1];
    private final String[] tags = new String[COVER_COUNT + 1];
    private final float density;
    private int offsetY;
    private float extraLeftOffset;

    public ViewHeadDetail(Context context) {
        this(context, null);
    }

    public ViewHeadDetail(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        // 230dp turned into pixels; for example, density 3 gives 690.
        mTotalHeight = HEIGHT_DIP * density;
    }

    /** 内容整体下移（透明状态栏占去的高度） */
    public void addOffsetY(int offset) {
        // The offset accumulates, so two calls of 24 move the content by 48.
        offsetY += offset;
        requestLayout();
        invalidate();
    }

    /** 只有 count 张封面时向右让出空缺格子的一半，使封面居中 */
    public void computeExtraLeftOffset(int count) {
        int empty = Math.max(0, COVER_COUNT - count);
        // For example, 2 covers leave 2 empty slots, and 2 * (60 + 10) / 2 gives a shift of 70dp.
        // A count above 4 gives 0.
        extraLeftOffset = empty * (COVER_WIDTH_DIP + COVER_GAP_DIP) * density / 2;
        invalidate();
    }

    public void resetDrawable() {
        // Tags are cleared along with the drawables, so a stale tag no longer matches a
        // late-loaded cover.
        for (int i = 0; i < drawables.length; i++) {
            drawables[i] = null;
            tags[i] = null;
        }
        extraLeftOffset = 0;
        invalidate();
    }

    public void setDrawable(int position, Drawable drawable) {
        if (position >= 0 && position < drawables.length) {
            // This does not invalidate; the caller must redraw the view afterwards.
            drawables[position] = drawable;
        }
    }

    public void setDrawableTag(int position, String tag) {
        if (position >= 0 && position < tags.length) {
            tags[position] = tag;
        }
    }

    public String getDrawableTag(int position) {
        return position >= 0 && position < tags.length ? tags[position] : null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The height grows by offsetY, while mTotalHeight stays the same.
        int height = (int) mTotalHeight + offsetY;
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable background = drawables[BACKGROUND];
        if (background != null) {
            // The background is stretched over the whole view, including the offset area.
            background.setBounds(0, 0, getWidth(), getHeight());
            background.draw(canvas);
        } else {
            canvas.drawColor(Color.LTGRAY);
        }
        float coverWidth = COVER_WIDTH_DIP * density;
        float coverHeight = COVER_HEIGHT_DIP * density;
        float gap = COVER_GAP_DIP * density;
        // The row is always sized for four covers: 4 * 60 + 3 * 10 = 270dp.
        float rowWidth = COVER_COUNT * coverWidth + (COVER_COUNT - 1) * gap;
        // For example, a 360dp width gives 45dp. With 2 covers the shift of 70 makes it 115, so
        // the two covers span 115 to 245, centred on 180.
        float left = (getWidth() - rowWidth) / 2 + extraLeftOffset;
        int top = (int) (COVER_TOP_DIP * density) + offsetY;
        for (int i = 0; i < COVER_COUNT; i++) {
            Drawable cover = drawables[i];
            if (cover != null) {
                // Covers keep their slot positions, and a null slot leaves a gap.
                int x = (int) (left + i * (coverWidth + gap));
                cover.setBounds(x, top, (int) (x + coverWidth), (int) (top + coverHeight));
                cover.draw(canvas);
            }
        }
    }
}
