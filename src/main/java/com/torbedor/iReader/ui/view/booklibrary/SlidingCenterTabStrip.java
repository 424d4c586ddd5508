/*
 * Draws a row of page titles as one custom View tied to a ViewPager and keeps a rounded indicator
 * under the current page. setViewPager builds the Tab list from the adapter's titles. The inner
 * PageChangeListener then moves the selection and the indicator as pages scroll, and forwards each
 * event to an optional delegate. Each Tab stores its own left edge and width. With expansion on,
 * layoutTabsEvenly splits the width equally; otherwise tabs are sized by text plus padding and
 * shifted by scrollOffsetX through applyScrollOffset. onDraw paints only the tabs in visibleTabs,
 * while onTouchEvent drags or flings the row (OverScroller plus computeScroll) or reports a tapped
 * tab. The tabs and visibleTabs lists exist only after populateTabs has run with an adapter
 * present.
 */
package com.torbedor.iReader.ui.view.booklibrary;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.OverScroller;

import app.build.AppResources;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.slidingBar.TabIndicationInterpolator;

import java.util.ArrayList;

/**
 * Implements OnThemeChangedListener so theme colors can be reapplied through onThemeChanged.
 */
public class SlidingCenterTabStrip extends View implements OnThemeChangedListener {

    /**
     * Called from onTouchEvent on ACTION_UP with the tapped tab's index, only when no drag
     * happened and the tap hit a tab other than the selected one.
     */
    public interface TabClickListener {
        void onTabClick(int position);
    }

    private static final String TAG = SlidingCenterTabStrip.class.getSimpleName();

    // fields
    protected ArrayList<Tab> tabs;
    /**
     * Subset of tabs whose extent overlaps the view horizontally (right > 0 and left <= measured
     * width); rebuilt by applyScrollOffset and updateSelectionState, and the only list onDraw
     * paints.
     */
    private ArrayList<Tab> visibleTabs;
    /**
     * Set by populateTabs and onPageScrolled; onLayout and computeIndicatorRect read it, so it
     * must be non-null before an indicator can be computed.
     */
    private Tab selectedTab;
    /**
     * Position of ACTION_DOWN; the drag distance against touchSlop is measured from here.
     */
    private Point downPoint = new Point();
    /**
     * Decided once per gesture, on the first move past the slop, while hasDirectionLock is false;
     * ACTION_UP and ACTION_CANCEL reset the lock.
     */
    private boolean isHorizontalDrag;
    private boolean hasDirectionLock;
    private TabClickListener delegateTabClickListener;

    /**
     * Copied from the adapter count in populateTabs; loops use it instead of tabs.size(), so the
     * two must stay equal.
     */
    private int tabCount;
    private int selectedIndex = 0;
    private int tabTextHeight = 0;
    /**
     * Used as a shift, not an absolute position: applyScrollOffset adds it to every tab's left
     * edge, so callers set it just before each updateIndicatorPosition.
     */
    private int scrollOffsetX; // 绘制时的x偏移
    private RectF indicatorRect = new RectF(); // 滑动选择块的indicator
    /**
     * Computed in onLayout from the font metrics so titles sit vertically centred.
     */
    private int textBaseline;
    private boolean isDragging;
    private int touchSlop;
    /**
     * Updated only while dragging, so on ACTION_UP after a tap it still holds the down x used by
     * tabIndexAt.
     */
    private int lastTouchX;
    private int lastTouchY;
    /**
     * Picks the sign computeScroll gives to each per-frame scroller step.
     */
    private boolean isFlingingRight;
    /**
     * Scroller x seen on the previous frame; computeScroll subtracts it to turn the scroller's
     * absolute position into a per-frame delta.
     */
    private int lastScrollerX;

    private ViewPager viewPager;
    /**
     * Receives every pager callback after PageChangeListener has updated the strip.
     */
    public ViewPager.OnPageChangeListener mDelegatePageListener;


    //ui
    private float positionOffset;
    /**
     * Corner radius of the indicator; picked in the constructor by display width.
     */
    private float indicatorRadius;
    /**
     * Maps the page offset fraction to how far the indicator's left and right edges have moved
     * toward the next tab.
     */
    private TabIndicationInterpolator tabIndicationInterpolator;
    /**
     * Defaults to the field's own initial value, 0, when the attribute is absent.
     */
    private int indicationType;
    private int bottomBorderHeight;
    private int bottomBorderColor;
    private int dividerColor;
    private float dividerFactor;
    private int indicatorColor;
    private int indicatorHeight;
    private int scrollOffset;
    private int selectedColor;
    private int tabBackground;
    private int tabPaddingLeftRight;
    private int tabTextSize;
    private int textColor;

    private final Paint bottomBorderPaint;
    private final Paint dividerPaint;
    private final Paint indicatorPaint;
    private final Paint textPaint;
    //刻度尺对象
    private Paint.FontMetricsInt fontMetrics;
    /**
     * Three dp in pixels, evaluated once when the class loads, through the application context.
     */
    private static final int RED_POINT_RADIUS = Util.dipToPixel(APP.getAppContext(), 3);
    private final Paint redPointPaint;

    // defaults
    private static final int DEFAULT_SCROLL_OFFSET = 24;
    private static final int DEFAULT_TAB_PADDING = 16;
    private static final int DEFAULT_TAB_SPACING = 12;
    /**
     * Alpha passed to withAlpha for the default divider and bottom border colors; 0x26 is 38 and
     * fits a signed byte, so widening to int keeps it positive.
     */
    private static final byte DEFAULT_DIVIDER_ALPHA = 0x26;
    private static final int DEFAULT_BOTTOM_BORDER_HEIGHT = 2;
    private static final int DEFAULT_INDICATOR_HEIGHT = 8;
    private static final int DEFAULT_TAB_TEXT_SIZE = 14;
    private static final int DEFAULT_MIN_VISIBLE_TABS = 1;
    private static final float DEFAULT_DIVIDER_FACTOR = .5f;

    // 滑动
    private VelocityTracker velocityTracker;
    /**
     * Drives flings; computeScroll reads it each frame until computeScrollOffset returns false.
     */
    private OverScroller scroller;
    /**
     * Both limits are in pixels per second, matching computeCurrentVelocity(1000) in onTouchEvent.
     */
    private int maxFlingVelocity;
    private int minFlingVelocity;
    /**
     * When true, tabs get equal widths and clampScrollX always returns 0, so the row never
     * scrolls.
     */
    private boolean isExpandEnabled;

    public SlidingCenterTabStrip(Context context) {
        this(context, null);
    }

    /**
     * Reads styled attributes, builds the paints and sets up fling tracking; no tabs exist until
     * setViewPager.
     */
    public SlidingCenterTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);

        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        // dp defaults are multiplied by this, e.g. DEFAULT_TAB_PADDING 16 at density 2 gives 32
        // px.
        final float density = getResources().getDisplayMetrics().density;

        // Numbers passed to the getters below are positions in this styleable array; each getter
        // falls back to its default when that attribute is absent.
        TypedArray a = context.obtainStyledAttributes(attrs, AppResources.SlidingTabStripStyleable.SlidingTabStrip);

        // 滑动
        isExpandEnabled = a.getBoolean(16, true);
        tabBackground = a.getResourceId(15, R.drawable.background_tab);
        scrollOffset = a.getDimensionPixelOffset(14,
                (int) (DEFAULT_SCROLL_OFFSET * density));
        tabPaddingLeftRight = a.getDimensionPixelOffset(9,
                (int) (DEFAULT_TAB_PADDING * density));
        dividerFactor = a.getFloat(8, DEFAULT_DIVIDER_FACTOR);
        bottomBorderHeight = a.getDimensionPixelOffset(7,
                (int) (DEFAULT_BOTTOM_BORDER_HEIGHT * density));
        indicatorHeight = a.getDimensionPixelOffset(6,
                (int) (DEFAULT_INDICATOR_HEIGHT * density));
        // This value is later passed to sp2px, so it is kept in sp: a size given in the layout is
        // read in pixels and turned back into sp.
        tabTextSize = a.hasValue(3) ? Math.round(a.getDimension(3, 0) / getResources().getDisplayMetrics().scaledDensity) :
                DEFAULT_TAB_TEXT_SIZE;

        // The theme's foreground color supplies the RGB of the default divider and border colors;
        // only its alpha is replaced.
        TypedValue colorForeground = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorForeground, colorForeground, true);
        final int defaultBottomBorderColor = withAlpha(colorForeground.data, DEFAULT_DIVIDER_ALPHA);
        dividerColor = a.getColor(5, defaultBottomBorderColor);
        bottomBorderColor = a.getColor(4, defaultBottomBorderColor);
        indicatorColor = a.getColor(0,
                getResources().getColor(R.color.sliding_tab_rip_indicator_color));
        // The selected color falls back to the indicator color read just above, so the order of
        // these reads matters.
        selectedColor = a.getColor(1, indicatorColor);
        textColor = a.getColor(2, getResources().getColor(android.R.color.black));
        indicationType = a.getInt(18, indicationType);

        // Must follow the last read; the TypedArray cannot be used after recycling.
        a.recycle();

        // Chosen once here; setTabIndicationInterpolator can replace it later.
        tabIndicationInterpolator = TabIndicationInterpolator.of(indicationType);
        // Displays wider than 480 px get the larger radius resource.
        indicatorRadius = getResources().getDimension(DeviceInfor.DisplayWidth() > 480 ?
                R.dimen.sliding_tab_strip_rect_radius :
                R.dimen.px_1);
        // Bottom border color
        bottomBorderPaint = new Paint();
        bottomBorderPaint.setColor(bottomBorderColor);

        // Divider color
        dividerPaint = new Paint();
        dividerPaint.setAntiAlias(true);
        dividerPaint.setColor(dividerColor);
        dividerPaint.setStrokeWidth(1 * density);

        // Selection indicator
        indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        indicatorPaint.setColor(indicatorColor);
        indicatorPaint.setTextAlign(Paint.Align.CENTER);

        // Title
        textPaint = new TextPaint();
        // tabTextSize is in sp and converted here; setTabTextSize repeats this conversion and the
        // metrics read below.
        textPaint.setTextSize(Util.sp2px(APP.getAppContext(), tabTextSize));
        textPaint.setColor(textColor);
        textPaint.setAntiAlias(true);
        // Read after the size is set so the baseline in onLayout matches the drawn text.
        fontMetrics = textPaint.getFontMetricsInt();
        textPaint.setTextAlign(Paint.Align.CENTER);

        redPointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        redPointPaint.setColor(getResources().getColor(R.color.theme_red_font_color));

        scroller = new OverScroller(context);

        // Obtained once for the view's lifetime and cleared between gestures rather than recycled.
        velocityTracker = VelocityTracker.obtain();
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        maxFlingVelocity = ViewConfiguration.get(context).getScaledMaximumFlingVelocity();
        minFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
    }

    /**
     * Installs the strip's own page listener on the pager; callers that also need page events must
     * go through setDelegatePageListener.
     */
    public void setViewPager(ViewPager viewPager) {
        if (viewPager == null) {
            return;
        }
        this.viewPager = viewPager;

        this.viewPager.setOnPageChangeListener(new PageChangeListener());
        // Read before populateTabs so that selectedTab points at the pager's current page.
        selectedIndex = this.viewPager.getCurrentItem();
        populateTabs();
        // Marks the selected tab and fills visibleTabs for the first draw.
        updateSelectionState();

        // Triggers onLayout, which recomputes the baseline and the even layout.
        requestLayout();
    }

    /**
     * Baseline is (height - paddingBottom + paddingTop - (fm.bottom + fm.top)) / 2; fm.top is
     * negative, e.g. height 100, top -30, bottom 8 gives (100 + 22) / 2 = 61. Without a selected
     * tab the two padding terms cancel to the same expression.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        textBaseline = selectedTab != null ?
                (getHeight() - selectedTab.paddingBottom + selectedTab.paddingTop - (fontMetrics.bottom + fontMetrics.top))
                        / 2
                : (getHeight() - tabPaddingLeftRight + tabPaddingLeftRight - (fontMetrics.bottom + fontMetrics.top)) / 2;

        // Even layout rewrites every tab's left and width, discarding any earlier shift.
        if (isExpandEnabled) {//扩展计算 左右两边比较拥挤
            layoutTabsEvenly();
            if (selectedTab != null) {
                computeIndicatorRect();
            }
        }
    }

    // Private
    private void populateTabs() {
        // With no adapter the method returns before the lists are created.
        PagerAdapter adapter = viewPager.getAdapter();
        if (adapter == null) {
            return;
        }

        // Fresh lists on every call, so tabs from an earlier adapter are dropped.
        tabCount = adapter.getCount();
        tabs = new ArrayList<Tab>();
        visibleTabs = new ArrayList<Tab>();
        if (tabCount > 0) {
            for (int i = 0; i < tabCount; i++) {
                // The title stays empty unless the adapter returns a non-empty one.
                String title = "";
                if (!TextUtils.isEmpty(adapter.getPageTitle(i).toString())) {
                    title = adapter.getPageTitle(i).toString();
                }
                // Horizontal padding on both sides and none vertically; width stays 0 so getWidth
                // measures the text.
                tabs.add(new Tab(title, tabPaddingLeftRight, 0, tabPaddingLeftRight, 0));
                if (i == 0) {
                    tabs.get(i).setLeft(0);
                } else {
                    // Tabs sit end to end: widths 80, 100 and 90 give lefts 0, 80 and 180.
                    tabs.get(i).setLeft(tabs.get(i - 1).getLeft() + tabs.get(i - 1).getWidth());
                }
            }
            // 设置选中状态
            selectedTab = tabs.get(selectedIndex);
        } else {
            // The lists are already new and empty; invalidate makes onDraw take its tabCount == 0
            // early return.
            tabs.clear();
            visibleTabs.clear();
            invalidate();
        }
    }

    /**
     * Shifts the row so a point between the selected tab's centre and the next tab's centre lands
     * at the screen centre, then refreshes the indicator. Called with positionOffsetPixels =
     * offset * (half widths of both tabs), the shift is screenMid - (selMid + offset * (nextMid -
     * selMid)); e.g. selMid 200, nextMid 300, offset 0.5, display 720 gives 360 - 250 = 110.
     */
    public void scrollToTab(int tabPosition, int positionOffsetPixels) {
        if (tabCount == 0 || tabPosition < 0 || tabPosition >= tabCount || selectedIndex < 0) {
            return;
        }

        // The target centre comes from the device display width, not this view's width.
        int selectedX = DeviceInfor.DisplayWidth() / 2;

        Tab selectedTab = tabs.get(selectedIndex);
        scrollOffsetX = selectedTab.getLeft() + positionOffsetPixels;

        if (selectedTab == null) {
            return;
        }
        int selectedChildLeft = selectedTab.getLeft();
        int selectedChildWidth = selectedTab.getWidth();
        int selectedChildMiddleLeft = selectedChildLeft + selectedChildWidth / 2;

        if (selectedIndex + 1 < tabCount) {
            Tab nextChild = tabs.get(selectedIndex + 1);
            int nextChildLeft = nextChild.getLeft();
            int nextChildWidth = nextChild.getWidth();
            int nextChildMiddleLeft = nextChildLeft + nextChildWidth / 2;
            scrollOffsetX = -(int) (positionOffsetPixels * 1.0f * (nextChildMiddleLeft - selectedChildMiddleLeft)
                    / (selectedChildWidth / 2 + nextChildWidth / 2) + selectedChildMiddleLeft - selectedX);
        } else {
            // A single tab needs no shift.
            if (tabCount == 1) {
                scrollOffsetX = 0;
            } else {
                // For the last of several tabs the shift is minus its right edge; clampScrollX
                // then limits it.
                scrollOffsetX = -selectedTab.getRight();
            }
        }
        // Moves the tabs, recomputes the indicator and redraws, in that order.
        updateIndicatorPosition();
    }

    @Override
    public void onThemeChanged(boolean fullMode) {
        // Selected text and indicator take the same theme color, since onDraw paints the selected
        // title with indicatorColor.
        indicatorColor = selectedColor = ThemeManager.getInstance().getColor(R.color.sliding_tab_rip_indicator_color);

        // Selection indicator
        indicatorPaint.setColor(ThemeManager.getInstance().getColor(R.color.sliding_tab_rip_indicator_color));
        // The bottom border is repainted with the theme's transparent color.
        bottomBorderPaint.setColor(ThemeManager.getInstance().getColor(R.color.transparent));

        textColor = ThemeManager.getInstance().getColor(R.color.sliding_tab_title_text_color);

        updateSelectionState();

        indicatorPaint.setColor(indicatorColor);
        invalidate();
    }

    /**
     * Keeps the RGB channels and replaces the alpha, e.g. 0xFF000000 with 0x26 becomes 0x26000000.
     */
    private static int withAlpha(int color, byte alpha) {
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * When the even width no longer matches the first visible tab (with more than one visible and
     * expansion on), this pass only recomputes the layout and indicator; drawing happens in the
     * else branch.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (tabCount == 0) {
            return;
        }

        final int width = getMeasuredWidth() - this.getPaddingLeft() - this.getPaddingRight();
        // e.g. 720 px of content over 4 tabs gives 180 px each.
        final int evenTabRectWidthByTabsCount = width / tabCount;
        if (visibleTabs != null && visibleTabs.size() > 1 && evenTabRectWidthByTabsCount != visibleTabs.get(0).getWidth() && isExpandEnabled) {
            layoutTabsEvenly();
            computeIndicatorRect();
        } else {
            int itemCount = visibleTabs.size();
            for (int i = 0; i < itemCount; i++) {
                Tab nowTitle = visibleTabs.get(i);
                String title = nowTitle.content;
                // The selected tab's red point is cleared as it is drawn, so a point set on the
                // selected tab is never shown.
                if (nowTitle.isSelected) {
                    textPaint.setColor(indicatorColor);
                    nowTitle.redPoint = false;
                } else {
                    textPaint.setColor(textColor);
                }
                if (nowTitle.redPoint) {
                    // The dot's centre sits just past the end of the text (right edge minus right
                    // padding plus half the radius) and three radii below the tab's top; with a 6
                    // px radius that is right - padding + 3, top + 18.
                    canvas.drawCircle(nowTitle.getRight() - nowTitle.paddingRight + RED_POINT_RADIUS / 2,
                            nowTitle.getTop() + RED_POINT_RADIUS * 3, RED_POINT_RADIUS, redPointPaint);
                }
                // textPaint aligns to centre, so x is the tab's midpoint.
                canvas.drawText(title, nowTitle.getLeft() + nowTitle.getWidth() / 2, textBaseline, textPaint);
            }

            // draw bottom border
            final float borderY = getMeasuredHeight() - bottomBorderHeight;
            // The border spans the full canvas width across the bottom bottomBorderHeight pixels.
            canvas.drawRect(0, borderY, canvas.getWidth(), getMeasuredHeight(), bottomBorderPaint);

            // draw indicator line
            canvas.drawRoundRect(indicatorRect, indicatorRadius, indicatorRadius, indicatorPaint);
        }
    }

    // 更新indicator的位置
    private void updateIndicatorPosition() {
        // The shift must be applied first so computeIndicatorRect reads the moved tab edges.
        applyScrollOffset();
        computeIndicatorRect();
        invalidate();
    }

    // 计算滑块的rect
    private void computeIndicatorRect() {
        // Clamped again because callers may pass an unclamped shift.
        scrollOffsetX = clampScrollX(scrollOffsetX);

        final float indicatorHeight = this.indicatorHeight;
        // The indicator covers the middle third of the tab: left 180, width 180 gives 240 to 300.
        int left = selectedTab.getLeft() + selectedTab.getWidth() / 3;
        int right = selectedTab.getRight() - selectedTab.getWidth() / 3;

        // While paging, each edge moves toward the next tab's middle third by the interpolator's
        // fraction; with both fractions at 0.5 and a next third of 420 to 480, 240..300 becomes
        // 330..390.
        if (positionOffset > 0f && selectedIndex < (tabCount - 1)) {
            Tab nextChild = tabs.get(selectedIndex + 1);
            float offsetLeft = tabIndicationInterpolator.getLeftEdge(positionOffset);
            float offsetRight = tabIndicationInterpolator.getRightEdge(positionOffset);
            left = (int) (offsetLeft * (nextChild.getLeft() + nextChild.getWidth() / 3 - left) + left);
            right = (int) (offsetRight * (nextChild.getRight() - nextChild.getWidth() / 3 - right) + right);
        }
        // The indicator's top lines up with the top of the bottom border.
        final float top = getMeasuredHeight() - bottomBorderHeight;
        final float bottom = top + indicatorHeight;
        indicatorRect.set(left, top, right, bottom);
    }

    /**
     * Clamps, shifts each tab's left by scrollOffsetX, then keeps those still overlapping the
     * view.
     */
    private void applyScrollOffset() {
        scrollOffsetX = clampScrollX(scrollOffsetX);
        visibleTabs.clear();
        final int mSize = tabCount;
        for (int i = 0; i < mSize; i++) {
            Tab nowTab = tabs.get(i);
            nowTab.setLeft(nowTab.getLeft() + scrollOffsetX);
            if (nowTab.getRight() > 0 && nowTab.getLeft() <= getMeasuredWidth()) {
                visibleTabs.add(nowTab);
            }
        }
    }

    /**
     * Same visibility test as applyScrollOffset but without moving tabs; only the isSelected flags
     * change.
     */
    private void updateSelectionState() {
        scrollOffsetX = clampScrollX(scrollOffsetX);
        visibleTabs.clear();
        final int mSize = tabCount;
        for (int i = 0; i < mSize; i++) {
            Tab nowTab = tabs.get(i);
            nowTab.isSelected = (i == selectedIndex);
            if (nowTab.getRight() > 0 && nowTab.getLeft() <= getMeasuredWidth()) {
                visibleTabs.add(nowTab);
            }
        }
    }

    /**
     * Limits a shift so the first tab's left never passes 0 and the last tab's right never ends
     * before the view width.
     */
    private int clampScrollX(int scrollOffset) {
        // e.g. first left -50 and shift +80 gives 30 >= 0, so the shift becomes 50.
        if (scrollOffset > 0 && tabs.get(0).getLeft() + scrollOffset >= 0) {
            scrollOffset = 0 - tabs.get(0).getLeft();
        }
        // e.g. last right 800, width 720, shift -100 gives 700 <= 720; with first left -50 the
        // result is min(-80, 50) = -80.
        if (scrollOffset < 0 && tabs.get(tabCount - 1).getRight() + scrollOffset <= getMeasuredWidth()) {
            scrollOffset = Math.min(getMeasuredWidth() - tabs.get(tabCount - 1).getRight(), 0 - tabs.get(0).getLeft());
        }
        return isExpandEnabled ? 0 : scrollOffset;//如果自定义stretch true 则默认不支持滚动
    }

    /**
     * Gives each tab an equal share of the padded width; the remainder is left at the right edge,
     * e.g. 722 / 4 = 180 with 2 px spare.
     */
    private void layoutTabsEvenly() {
        final int width = getMeasuredWidth() - this.getPaddingLeft() - this.getPaddingRight();
        if (tabs == null || tabCount < 1) {
            return;
        }
        final int evenTabRectWidthByTabsCount = width / tabCount;
        for (int i = 0; i < tabCount; i++) {
            Tab tab = tabs.get(i);
            tab.setLeft(this.getPaddingLeft() + i * evenTabRectWidthByTabsCount);
            // A non-zero width makes getWidth return it instead of measuring the text.
            tab.setWidth(evenTabRectWidthByTabsCount);
        }
    }

    /**
     * True only when the row overflows the view and content is still hidden in the direction of
     * dx: dx > 0 needs the first left below 0, dx < 0 needs the last right past the width.
     */
    private boolean canScroll(float dx) {
        if (tabs == null || tabs.isEmpty()) {
            return false;
        }
        if (tabs.get(0).getLeft() < 0 || tabs.get(tabCount - 1).getRight() > getMeasuredWidth()) {
            if (dx > 0 && tabs.get(0).getLeft() >= 0) {
                return false;
            }
            if (dx < 0 && tabs.get(tabCount - 1).getRight() <= getMeasuredWidth()) {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    public Tab getSelectedTab() {
        return selectedTab;
    }

    //==============================================================================================
    // GETTERS AND SETTERS
    //==============================================================================================

    /**
     * Sets the listener notified when a tab is clicked.
     */
    public void setDelegateTabClickListener(TabClickListener delegateTabClickListener) {
        this.delegateTabClickListener = delegateTabClickListener;
    }

    /**
     * Returns the bottom border height in pixels.
     */
    public int getBottomBorderHeight() {
        return bottomBorderHeight;
    }

    /**
     * Sets the bottom border height in pixels.
     */
    public void setBottomBorderHeight(int bottomBorderHeightPx) {
        this.bottomBorderHeight = bottomBorderHeightPx;
    }

    /**
     * Returns the bottom border color.
     */
    public int getBottomBorderColor() {
        return bottomBorderColor;
    }

    /**
     * Sets the bottom border color.
     */
    public void setBottomBorderColor(int bottomBorderColor) {
        // Only the field changes; bottomBorderPaint keeps the color it was given.
        this.bottomBorderColor = bottomBorderColor;
    }

    /**
     * Returns the divider color.
     */
    public int getDividerColor() {
        return dividerColor;
    }

    /**
     * Sets the divider color.
     */
    public void setDividerColor(int dividerColor) {
        this.dividerColor = dividerColor;
    }

    /**
     * Returns the divider height factor.
     */
    public float getDividerFactor() {
        return dividerFactor;
    }

    /**
     * Sets the divider height factor.
     */
    public void setDividerFactor(float dividerFactor) {
        this.dividerFactor = dividerFactor;
    }


    /**
     * Returns the indicator color.
     */
    public int getIndicatorColor() {
        return indicatorColor;
    }

    /**
     * Sets the indicator color.
     */
    public void setIndicatorColor(int indicatorColor) {
        // Only the field changes; onDraw uses it for the selected title's text, while
        // indicatorPaint keeps its current color.
        this.indicatorColor = indicatorColor;
    }

    /**
     * Returns the indicator height.
     */
    public int getIndicatorHeight() {
        return indicatorHeight;
    }

    /**
     * Sets the indicator height.
     */
    public void setIndicatorHeight(int indicatorLineHeightPx) {
        this.indicatorHeight = indicatorLineHeightPx;
    }

    /**
     * Returns the scroll offset of the tabs.
     */
    public int getScrollOffset() {
        return scrollOffset;
    }

    /**
     * Sets the scroll offset of the tabs.
     */
    public void setScrollOffset(int scrollOffsetPx) {
        this.scrollOffset = scrollOffsetPx;
    }

    /**
     * Returns the color of the selected tab's text.
     */
    public int getSelectedColor() {
        return selectedColor;
    }

    /**
     * Sets the color of the selected tab's text.
     */
    public void setSelectedColor(int selectedColor) {
        this.selectedColor = selectedColor;
    }

    /**
     * Returns the background resource of the tabs.
     */
    public int getTabBackground() {
        return tabBackground;
    }

    /**
     * Sets the background resource of the tabs.
     */
    public void setTabBackground(int tabBackgroundResId) {
        this.tabBackground = tabBackgroundResId;
    }

    /**
     * Returns the horizontal padding added to each tab.
     */
    public int getTabPaddingLeftRight() {
        return tabPaddingLeftRight;
    }

    /**
     * Sets the horizontal padding added to each tab.
     */
    public void setTabPaddingLeftRight(int tabPaddingLeftRightPx) {
        // Read by populateTabs and onLayout, so it takes effect when the tabs are next built.
        this.tabPaddingLeftRight = tabPaddingLeftRightPx;
    }

    /**
     * No layout is requested; the flag is read on the next onLayout, onDraw or clampScrollX.
     */
    public void enableExpand(boolean isenable) {
        isExpandEnabled = isenable;
    }

    public TabIndicationInterpolator getTabIndicationInterpolator() {
        return tabIndicationInterpolator;
    }

    public void setTabIndicationInterpolator(TabIndicationInterpolator tabIndicationInterpolator) {
        this.tabIndicationInterpolator = tabIndicationInterpolator;
    }

    public int getTabTextSize() {
        return tabTextSize;
    }

    /**
     * Size is in sp; refreshing fontMetrics and requesting layout lets onLayout recompute the
     * baseline for the new size.
     */
    public void setTabTextSize(int tabTextSize) {
        this.tabTextSize = tabTextSize;
        textPaint.setTextSize(Util.sp2px(APP.getAppContext(), tabTextSize));
        fontMetrics = textPaint.getFontMetricsInt();
        requestLayout();
    }

    public void setDelegatePageListener(final ViewPager.OnPageChangeListener delegatePageListener) {
        mDelegatePageListener = delegatePageListener;
    }

    /**
     * Always returns true, so this view consumes every gesture it receives.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event goes to the tracker before the switch so the velocity on ACTION_UP includes
        // the last move.
        velocityTracker.addMovement(event);

        int x = (int) event.getX();
        int y = (int) event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Both APP scroll flags are cleared at the start of each gesture.
                APP.setEnableScrollToLeft(false);
                APP.setEnableScrollToRight(false);

                downPoint.set(x, y);
                isDragging = false;
                lastTouchX = x;

                // A touch stops any running fling.
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }
                break;
            case MotionEvent.ACTION_UP:
                // 1000 gives pixels per second, the units of minFlingVelocity and
                // maxFlingVelocity.
                velocityTracker.computeCurrentVelocity(1000);
                int velocityX = (int) velocityTracker.getXVelocity();
                // A fling needs a real drag, a speed above the minimum, and hidden content in the
                // direction of the last move delta.
                if (isDragging && Math.abs(velocityX) > minFlingVelocity && canScroll(scrollOffsetX)) {
                    flingTabs(velocityX);
                } else if (!isDragging && delegateTabClickListener != null && selectedIndex != tabIndexAt(lastTouchX)
                        && tabIndexAt(lastTouchX) != -1) {
                    delegateTabClickListener.onTabClick(tabIndexAt(lastTouchX));
                }
                velocityTracker.clear();
                isDragging = false;
                hasDirectionLock = false;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                velocityTracker.clear();
                isDragging = false;
                hasDirectionLock = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Movement since the last processed move, not since ACTION_DOWN.
                int offsetX = x - lastTouchX;
                // Compared with touchSlop; once reached, isDragging stays true until the gesture
                // ends.
                int dragDistance = Util.calculateA2B(downPoint, new Point(x, y));
                APP.setEnableScrollToLeft(false);
                // The APP scroll-to-right flag is set only when the strip cannot scroll rightward
                // and the finger moves right.
                APP.setEnableScrollToRight(!canScroll(1) && offsetX > 0);

                if (dragDistance >= touchSlop) {
                    isDragging = true;
                }
                if (isDragging) {
                    if (!hasDirectionLock) {
                        isHorizontalDrag = Math.abs(x - lastTouchX) > Math.abs(y - lastTouchY);
                        hasDirectionLock = true;
                    }
                    // 禁止向上级传递touch事件
                    getParent().requestDisallowInterceptTouchEvent(true);
                    // The move delta becomes the shift, and the last positions advance so the next
                    // move counts only new movement.
                    scrollOffsetX = offsetX;
                    lastTouchX = x;
                    lastTouchY = y;
                    // The shift is applied only when content is hidden in that direction.
                    if (canScroll(scrollOffsetX)) {
                        updateIndicatorPosition();
                    }
                }
                break;
            default:
                break;
        }

        return true;
    }

    /**
     * View.draw calls this each frame; updateIndicatorPosition invalidates, which brings another
     * frame until the scroller finishes.
     */
    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            int curX = scroller.getCurrX();
            // The scroller always counts upward from 0, so the sign of the shift comes from the
            // fling direction; e.g. curX 40 then 70 while flinging right gives +30.
            if (isFlingingRight) {
                scrollOffsetX = curX - lastScrollerX;
            } else {
                scrollOffsetX = lastScrollerX - curX;
            }

            lastScrollerX = curX;
            updateIndicatorPosition();
        }
    }

    /**
     * Starts the scroller at 0 with a positive velocity capped at maxFlingVelocity;
     * isFlingingRight records the real direction.
     */
    private void flingTabs(int velocityX) {
        scrollOffsetX = 0;
        lastScrollerX = 0;

        // A leftward fling's negative velocity is turned positive so the scroller still runs from
        // 0 toward maxX.
        if (velocityX < 0) {
            isFlingingRight = false;

            int maxX = tabs.get(tabCount - 1).getRight() - scroller.getCurrX();
            if (velocityX < -maxFlingVelocity) {
                velocityX = maxFlingVelocity;
            } else {
                velocityX = -velocityX;
            }
            scroller.fling(0, 0, velocityX, 0, 0, maxX, 0, 0);
        } else {
            // A rightward fling can travel at most as far as the first tab sits left of 0.
            isFlingingRight = true;
            if (velocityX > maxFlingVelocity) {
                velocityX = maxFlingVelocity;
            }
            int maxX = -tabs.get(0).getLeft();
            scroller.fling(0, 0, velocityX, 0, 0, maxX, 0, 0);
        }

        // Applies the zero shift at once so the indicator and visible list are current before the
        // first frame.
        updateIndicatorPosition();
    }

    /**
     * Returns the first tab whose left..right contains x, so a shared edge goes to the lower
     * index; -1 when none does.
     */
    private int tabIndexAt(float x) {
        for (int i = 0; i < tabCount; i++) {
            if (x >= tabs.get(i).getLeft() && x <= tabs.get(i).getRight()) {
                return i;
            }
        }

        return -1;
    }

    /*
     * 返回指定tab的中心横坐标，并给该tab标记红点
     */
    public int getTabXOffset(String key) {
        // An empty key yields the parent's width minus 9 dp, or this view's width when there is no
        // parent.
        int result = 0;
        if (TextUtils.isEmpty(key)) {
            if (getParent() != null) {
                result = ((View) getParent()).getMeasuredWidth() - Util.dipToPixel2(getContext(), 9);
            } else {
                result = getMeasuredWidth();
            }
        } else {
            // Every tab whose title equals the key gets a red point; the last match sets the
            // result.
            for (int i = 0; i < tabs.size(); i++) {
                Tab tab = tabs.get(i);

                if (key.equals(tab.content)) {
                    // A tab starting within 63 dp of the right edge is first scrolled, so the
                    // result reflects its position after scrollToTab.
                    if (tab.left > getMeasuredWidth() - Util.dipToPixel(getContext(), 63)) {
                        scrollToTab(i, tab.left);
                    }
                    tab.redPoint = true;
                    result = tab.left + tab.getWidth() / 2;
                }
            }
            LOG.I("Guide", " " + "offset" + result);
            invalidate();
        }
        return result;
    }

    /**
     * Updates the strip first, then forwards each callback to mDelegatePageListener when one is
     * set.
     */
    private class PageChangeListener implements ViewPager.OnPageChangeListener {

        private PageChangeListener() {
        }

        @Override
        public void onPageScrollStateChanged(int s) {
            if (mDelegatePageListener != null) {
                mDelegatePageListener.onPageScrollStateChanged(s);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Only the flags and visibility change here; selectedTab is set by onPageScrolled.
            selectedIndex = position;
            updateSelectionState();
            invalidate();
            if (mDelegatePageListener != null) {
                mDelegatePageListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrolled(int position, float offset, int offsetPixels) {
            // Positions outside the tab list are ignored.
            int tabStripChildCount = tabs.size();
            if (tabStripChildCount == 0 || (position < 0) || (position >= tabStripChildCount)) {
                return;
            }

            selectedIndex = position;
            selectedTab = tabs.get(selectedIndex);
            positionOffset = offset;

            Tab selectedView = tabs.get(position);
            Tab nextChild = null;
            if (selectedIndex + 1 < tabCount) {
                nextChild = tabs.get(selectedIndex + 1);
            }


            // Turns the offset fraction into pixels over the half widths of both tabs: widths 120
            // and 80 at offset 0.25 give 0.25 * (60 + 40) = 25.
            int extraOffset = 0;
            if (selectedView != null && nextChild != null) {
                extraOffset = (int) (offset * (selectedView.getWidth() / 2 + nextChild.getWidth() / 2));
            }
            // The last tab has no next one, so extraOffset stays 0 there.
            scrollToTab(position, extraOffset);

            if (mDelegatePageListener != null) {
                mDelegatePageListener.onPageScrolled(position, offset, offsetPixels);
            }
        }
    }

    /**
     * Holds one title's text, padding and geometry; the horizontal extent is left plus getWidth,
     * and getRight derives from both.
     */
    public class Tab {
        public String key;
        public String content;
        public int paddingLeft;
        public int paddingRight;
        public int paddingTop;
        public int paddingBottom;
        public int width;

        /**
         * With width 0 the text is measured on every call with the current textPaint; e.g. 32 px
         * padding on each side and 56 px text gives 120.
         */
        public int getWidth() {
            if (width == 0) {
                //不用StaticLayout 只取单行text
                return paddingLeft + (int) textPaint.measureText(content) + paddingRight;
            }
            return width;
        }

        /**
         * Measures a single sample character once and caches it in the outer tabTextHeight, shared
         * by every tab.
         */
        public int getHeight() {
            if (tabTextHeight == 0) {
                //不用StaticLayout 只取单行text
                tabTextHeight = (int) textPaint.measureText("汉");
            }
            return paddingTop + tabTextHeight + paddingBottom;
        }

        public int left;
        public int right;
        public int top;
        public int bottom;
        public boolean isSelected;
        public boolean redPoint = false;

        /**
         * All four paddings are 0.
         */
        public Tab(String content) {
            this(content, 0);
        }

        public Tab() {
        }

        public Tab(String content, int padding) {
            this(content, padding, padding, padding, padding);
        }

        /**
         * Arguments are paddings, not coordinates; left and top here do not touch the tab's
         * position fields.
         */
        public Tab(String content, int left, int top, int right, int bottom) {
            this.content = content;
            paddingLeft = left;
            paddingRight = right;
            paddingTop = top;
            paddingBottom = bottom;
        }

        public int getLeft() {
            return left;
        }

        /**
         * Derived from left and getWidth, so it follows any setLeft or setWidth.
         */
        public int getRight() {
            return left + getWidth();
        }

        public int getTop() {
            return top;
        }

        public int getBottom() {
            return bottom;
        }

        public void setLeft(int left) {
            this.left = left;
        }

        public void setWidth(int width) {
            this.width = width;
        }
    }
}
