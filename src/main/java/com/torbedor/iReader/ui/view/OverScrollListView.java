/*
 * Lets a ListView be dragged past its ends by up to 80 dp, with a mode limiting which ends allow
 * it, and paints a drawable into the uncovered gap. overScrollBy decides the vertical limit on
 * each call, and dispatchDraw fills the area that scrollY uncovers before the rows are drawn.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 可以拉过头的列表。滚动模式：0 不能拉过头，1 只能拉过顶部，2 顶部和底部都能拉过头；
 * 拉开露出的部分画上 setOverScrollBackground 设置的背景。
 */
public class OverScrollListView extends ListView {

	public static final int SCROLL_MODE_NONE = 0;
	public static final int SCROLL_MODE_TOP = 1;
	public static final int SCROLL_MODE_BOTH = 2;

	/**
	 * The limit in dp; init converts it to pixels, e.g. 240 px at density 3.
	 */
	private static final int MAX_OVER_SCROLL_DIP = 80;

	private int scrollMode = SCROLL_MODE_BOTH;
	private int maxOverScroll;
	private Drawable overScrollBackground;

	public OverScrollListView(Context context) {
		super(context);
		init(context);
	}

	public OverScrollListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public OverScrollListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		maxOverScroll = (int) (MAX_OVER_SCROLL_DIP * context.getResources().getDisplayMetrics().density);
		// Applies the default mode so the platform over-scroll setting matches it from
		// construction.
		setScrollMode(scrollMode);
	}

	public void setScrollMode(int mode) {
		scrollMode = mode;
		// Only mode 0 turns platform over-scroll off; modes 1 and 2 both enable it, and the
		// top-only rule is enforced in overScrollBy.
		setOverScrollMode(mode == SCROLL_MODE_NONE ? OVER_SCROLL_NEVER : OVER_SCROLL_ALWAYS);
	}

	public void setOverScrollBackground(Drawable background) {
		overScrollBackground = background;
		invalidate();
	}

	/** 只改上边距，其余边距不变 */
	public void setPaddingTop(int top) {
		setPadding(getPaddingLeft(), top, getPaddingRight(), getPaddingBottom());
	}

	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY,
			int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
		// The vertical limit passed on instead of the caller's maxOverScrollY; 0 keeps the list
		// within its range.
		int max = 0;
		// In top-only mode room is given only when the move would end above the top: scrollY 0
		// with deltaY -30 qualifies, deltaY +30 does not.
		if (scrollMode == SCROLL_MODE_BOTH || (scrollMode == SCROLL_MODE_TOP && scrollY + deltaY < 0)) {
			// Flings, which are not touch events, get no over-scroll; only a finger drag can pull
			// past an end.
			max = isTouchEvent ? maxOverScroll : 0;
		}
		return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, max,
				isTouchEvent);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		int scrollY = getScrollY();
		// scrollY is negative when pulled past the top and positive when pulled past the bottom.
		if (overScrollBackground != null && scrollY != 0) {
			if (scrollY < 0) {
				// Pulled down, the gap lies above the list's top, e.g. y -50 to 0 for scrollY -50.
				overScrollBackground.setBounds(0, scrollY, getWidth(), 0);
			} else {
				// Pulled up, the gap starts at the view's height and extends by scrollY.
				overScrollBackground.setBounds(0, getHeight(), getWidth(), getHeight() + scrollY);
			}
			overScrollBackground.draw(canvas);
		}
		// The rows are drawn afterwards so they cover any overlap with the background.
		super.dispatchDraw(canvas);
	}
}
