/*
 * Extends SlidingCenterTabStrip with a red badge per tab, drawn on top of the strip, and adds
 * fixed tab widths and deferred theming. Badge state lives in a SparseArray keyed by tab index and
 * is created lazily by redPoint(), so badge setters can run before or after the tabs exist. onDraw
 * draws the superclass strip first and then each showing badge just right of its tab's centred
 * text. Both fixed widths and themes need the tabs list built by setViewPager, so setViewPager
 * re-applies whichever of them arrived earlier.
 */
package com.torbedor.iReader.ui.view.widget.slidingBar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.LinearLayout;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.booklibrary.SlidingCenterTabStrip;

/**
 * 跟随 ViewPager 的标签条，即 SlidingCenterTabStrip（同一套 SlidingTabStrip 样式属性），
 * 另可在标签文字右上角显示红点或带数字的红点
 */
public class SlidingTabStrip extends SlidingCenterTabStrip {

    /** 点击标签 */
    public interface OnTabClickListener extends TabClickListener {
    }

    /** 一个标签的红点状态 */
    private static class RedPoint {
        /**
         * showing decides whether anything is drawn; justPoint forces a plain dot even when
         * showNum is set.
         */
        boolean showing;
        boolean justPoint;
        int num;
        boolean showNum;
        boolean canJustShowPoint;
        /**
         * Horizontal padding added on each side of the number; numTextSize is in sp.
         */
        int numPadding = Util.dipToPixel2(4);
        int numTextSize = 10;
        /**
         * Shown in place of the number only when num is above 99 and this text is not null.
         */
        String moreNumText;
        /**
         * Badge opacity from 0 to 255, lowered by the fade-out animation.
         */
        int alpha = 255;
    }

    private final SparseArray<RedPoint> redPoints = new SparseArray<RedPoint>();
    private final Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint numPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint measurePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF numRect = new RectF();
    private final int pointRadius = Util.dipToPixel2(3);
    private LinearLayout.LayoutParams defaultTabLayoutParams;
    /**
     * Set when a theme change arrives before setViewPager has built the tabs.
     */
    private boolean themePending;
    private int redPointLeftMargin = Util.dipToPixel2(2);
    /**
     * Offsets of the number badge from the text's right edge and from its top; both start at 0.
     */
    private int redPointNumLeftMargin;
    private int redPointNumTopMargin;

    public SlidingTabStrip(Context context) {
        this(context, null);
    }

    public SlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        pointPaint.setColor(getResources().getColor(R.color.theme_red_font_color));
        numPaint.setColor(Color.WHITE);
        numPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Returns the tab's badge state, creating it on first use, so the setters below never see
     * null.
     */
    private RedPoint redPoint(int tab) {
        RedPoint point = redPoints.get(tab);
        if (point == null) {
            point = new RedPoint();
            redPoints.put(tab, point);
        }
        return point;
    }

    /** 每个标签的宽度（params.width 大于 0 时），在 setViewPager 生成标签后生效 */
    public void setDefaultTabLayoutParams(LinearLayout.LayoutParams params) {
        defaultTabLayoutParams = params;
        // Takes effect at once if the tabs already exist; otherwise setViewPager applies it.
        applyDefaultTabWidth();
    }

    @Override
    public void setViewPager(ViewPager viewPager) {
        super.setViewPager(viewPager);
        applyDefaultTabWidth();
        // Replays a theme change that came before the tabs existed, always in full mode.
        if (themePending && tabs != null) {
            themePending = false;
            super.onThemeChanged(true);
        }
    }

    /** A theme given before the pager's tabs exist is applied once they do. */
    @Override
    public void onThemeChanged(boolean fullMode) {
        // With no tabs only the pending flag is kept; the fullMode value is not stored.
        themePending = tabs == null;
        if (!themePending) {
            super.onThemeChanged(fullMode);
        }
    }

    private void applyDefaultTabWidth() {
        if (defaultTabLayoutParams == null || defaultTabLayoutParams.width <= 0 || tabs == null) {
            return;
        }
        // Tabs are laid end to end from the first tab's current left; a width of 100 and a first
        // left of 20 give lefts of 20, 120 and 220.
        int left = tabs.isEmpty() ? 0 : tabs.get(0).getLeft();
        for (Tab tab : tabs) {
            tab.setWidth(defaultTabLayoutParams.width);
            tab.setLeft(left);
            left += tab.getWidth();
        }
        requestLayout();
        invalidate();
    }

    /** 红点与标签文字右边的距离 */
    public void setRedPointLeftMargin(int margin) {
        redPointLeftMargin = margin;
    }

    /** 数字红点与标签文字右边的距离 */
    public void setRedPointNumLeftMargin(int margin) {
        redPointNumLeftMargin = margin;
    }

    /** 数字红点与标签文字顶部的距离 */
    public void setRedPointNumTopMargin(int margin) {
        redPointNumTopMargin = margin;
    }

    /** 该标签的红点里显示数字 */
    public void showNumInRedPoint(int tab) {
        redPoint(tab).showNum = true;
    }

    /** 数字红点左右的内边距 */
    public void setNumPointPadding(int tab, int padding) {
        redPoint(tab).numPadding = padding;
    }

    /** 数字超过 99 时显示的文字 */
    public void setMoreNumShowing(int tab, String text) {
        redPoint(tab).moreNumText = text;
    }

    /** 红点数字的字号（sp） */
    public void setShowNumTextSize(int tab, int textSize) {
        redPoint(tab).numTextSize = textSize;
    }

    /** 没有数字时该标签可以只显示一个红点 */
    public void setCanJustShowPoint(int tab, boolean can) {
        redPoint(tab).canJustShowPoint = can;
    }

    /** 显示或隐藏标签的红点 */
    public void showTabRightDrawable(int tab, boolean show) {
        showTabRightDrawable(tab, 0, show);
    }

    /** 显示带数字的红点；数字为 0 时只显示点 */
    public void showTabRightDrawable(int tab, int num, boolean show) {
        RedPoint point = redPoint(tab);
        point.showing = show;
        point.num = num;
        // A count of 0 or less draws only the dot.
        point.justPoint = num <= 0;
        point.alpha = 255;
        invalidate();
    }

    /** justPoint 为 true 时不显示数字，只显示点（需 setCanJustShowPoint） */
    public void showTabRightDrawable(int tab, boolean show, boolean justPoint) {
        RedPoint point = redPoint(tab);
        point.showing = show;
        point.num = 0;
        // The plain dot is used only if setCanJustShowPoint(tab, true) was called for this tab.
        point.justPoint = justPoint && point.canJustShowPoint;
        point.alpha = 255;
        invalidate();
    }

    /** 红点淡出后隐藏 */
    public void hideTabRightDrawableWithAnim(int tab) {
        // Uses get rather than redPoint, so no state is created for a tab that never had a badge.
        final RedPoint point = redPoints.get(tab);
        if (point == null || !point.showing) {
            return;
        }
        // Fades the opacity from 255 to 0 over 300 ms and redraws on each frame.
        ValueAnimator animator = ValueAnimator.ofInt(255, 0);
        animator.setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                point.alpha = (Integer) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // At the end the badge is hidden and its opacity reset, so the next show starts
                // fully opaque.
                point.showing = false;
                point.alpha = 255;
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (tabs == null) {
            return;
        }
        // Rebuilds the tab text's metrics to find where the text sits, taking the text as centred
        // in the view's height.
        measurePaint.setTextSize(Util.sp2px(getContext(), getTabTextSize()));
        Paint.FontMetrics metrics = measurePaint.getFontMetrics();
        // Top of the text box: a height of 48 and a text height of 20 give 14.
        float textTop = (getHeight() - (metrics.descent - metrics.ascent)) / 2;
        for (int i = 0; i < redPoints.size(); i++) {
            int index = redPoints.keyAt(i);
            RedPoint point = redPoints.valueAt(i);
            // Badges whose index is outside the current tabs are skipped but kept.
            if (!point.showing || index < 0 || index >= tabs.size()) {
                continue;
            }
            Tab tab = tabs.get(index);
            // The text is centred in its tab, so its right edge is left + (tabWidth + textWidth) /
            // 2; a left of 0, a width of 100 and text 40 wide give 70.
            float textRight = tab.getLeft() + (tab.getWidth() + measurePaint.measureText(tab.content)) / 2;
            pointPaint.setAlpha(point.alpha);
            // A plain dot is drawn when numbers are off or justPoint is set; the dot's top lines
            // up with the text's top.
            if (!point.showNum || point.justPoint) {
                canvas.drawCircle(textRight + redPointLeftMargin + pointRadius, textTop + pointRadius, pointRadius, pointPaint);
                continue;
            }
            // A num of 120 with moreNumText "99+" shows "99+"; without moreNumText it shows "120".
            String text = point.num > 99 && point.moreNumText != null ? point.moreNumText : String.valueOf(point.num);
            numPaint.setTextSize(Util.sp2px(getContext(), point.numTextSize));
            numPaint.setAlpha(point.alpha);
            Paint.FontMetrics numMetrics = numPaint.getFontMetrics();
            float height = numMetrics.descent - numMetrics.ascent;
            // The width never falls below the height, so a one-digit badge is a circle and longer
            // numbers make a pill.
            float width = Math.max(height, numPaint.measureText(text) + point.numPadding * 2);
            float left = textRight + redPointNumLeftMargin;
            float top = textTop + redPointNumTopMargin;
            numRect.set(left, top, left + width, top + height);
            // A corner radius of half the height rounds both ends fully.
            canvas.drawRoundRect(numRect, height / 2, height / 2, pointPaint);
            // A baseline of top minus ascent puts the text's ascent line at the badge's top edge.
            canvas.drawText(text, numRect.centerX(), top - numMetrics.ascent, numPaint);
        }
    }
}
