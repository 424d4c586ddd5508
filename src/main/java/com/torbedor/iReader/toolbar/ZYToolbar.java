/*
 * Builds a title bar whose title lives in its own single-line text view instead of the toolbar's
 * built-in title, so text, colour and visibility all go through that view. The constructor creates
 * the view, and a title set before it exists is parked and replayed. Custom views go at the end or
 * the centre, and a centred one keeps the title hidden. Immersive mode grows the top padding and
 * any fixed height by the status-bar height, and undoes this when switched off.
 */
package com.torbedor.iReader.toolbar;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.Util;

/**
 * The app's title bar: a support toolbar whose title is a text view of its own (id
 * {@code toolbar_title_id}), with room for custom views, and that can reach under a translucent
 * status bar.
 */
public class ZYToolbar extends Toolbar implements OnThemeChangedListener {

    private TextView mTitleView;
    private boolean mShowTitle = true;
    private boolean mImmersive;
    private int mBasePaddingTop;
    /**
     * Holds a title set while the superclass constructor runs, before mTitleView exists. It must
     * keep no initializer: field initializers run after super() returns and would wipe the parked
     * value.
     */
    private CharSequence mPendingTitle;

    public ZYToolbar(Context context) {
        this(context, null);
    }

    public ZYToolbar(Context context, AttributeSet attrs) {
        this(context, attrs, android.support.v7.appcompat.R.attr.toolbarStyle);
    }

    public ZYToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Read after super() so that the padding from the style and attributes becomes the base
        // that setImmersive adds to and restores.
        mBasePaddingTop = getPaddingTop();
        mTitleView = new TextView(context);
        mTitleView.setId(R.id.toolbar_title_id);
        mTitleView.setSingleLine(true);
        mTitleView.setEllipsize(TextUtils.TruncateAt.END);
        mTitleView.setTextSize(18);
        mTitleView.setVisibility(View.GONE);
        addView(mTitleView, new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT,
                Toolbar.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.START));
        // Replays, through the overridden setTitle, a title that the superclass constructor set
        // from its attributes.
        if (mPendingTitle != null) {
            setTitle(mPendingTitle);
            mPendingTitle = null;
        }
    }

    public TextView getTitleView() {
        return mTitleView;
    }

    @Override
    public void setTitle(CharSequence title) {
        if (mTitleView == null) {
            mPendingTitle = title;
            return;
        }
        mTitleView.setText(title);
        // The view shows only when titles are allowed and the text is non-empty, so a null or
        // empty title hides it instead of leaving a blank gap.
        mTitleView.setVisibility(mShowTitle && !TextUtils.isEmpty(title) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setTitle(int resId) {
        setTitle(getContext().getText(resId));
    }

    @Override
    public CharSequence getTitle() {
        return mTitleView.getText();
    }

    @Override
    public void setTitleTextColor(int color) {
        mTitleView.setTextColor(color);
    }

    public void setShowTitle(boolean show) {
        mShowTitle = show;
        // Re-applies the current text so that the new flag changes the visibility at once.
        setTitle(mTitleView.getText());
    }

    public void addCustomView(View view) {
        addCustomView(view, new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT,
                Toolbar.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.END));
    }

    public void addCustomView(View view, ViewGroup.LayoutParams params) {
        // addView throws when the view already has a parent, so it is detached from any earlier
        // one first.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        addView(view, params);
    }

    /** A view in the middle of the bar, in place of the title. */
    public void addCenteredCustomView(View view) {
        mTitleView.setVisibility(View.GONE);
        // Cleared so that later setTitle calls keep the title hidden behind the centred view.
        mShowTitle = false;
        addCustomView(view, new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT,
                Toolbar.LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    /**
     * With a translucent status bar the bar reaches under it: its content moves down by the
     * status bar's height.
     */
    public void setImmersive(boolean immersive) {
        // Without this return, a repeated call would add the status-bar height twice.
        if (mImmersive == immersive) {
            return;
        }
        mImmersive = immersive;
        int top = immersive ? mBasePaddingTop + Util.getStatusBarHeight() : mBasePaddingTop;
        setPadding(getPaddingLeft(), top, getPaddingRight(), getPaddingBottom());
        ViewGroup.LayoutParams params = getLayoutParams();
        // Only a fixed pixel height grows, since MATCH_PARENT and WRAP_CONTENT are negative. For
        // example, a height of 56 with a 24-pixel status bar becomes 80, and goes back to 56 when
        // switched off.
        if (params != null && params.height > 0) {
            params.height += immersive ? Util.getStatusBarHeight() : -Util.getStatusBarHeight();
            setLayoutParams(params);
        }
    }

    /** Tints the navigation and overflow icons with the colour. */
    public void setColorFilter(int color) {
        if (getNavigationIcon() != null) {
            // mutate keeps the tint off other users of the same drawable state.
            getNavigationIcon().mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        if (getOverflowIcon() != null) {
            getOverflowIcon().mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /** Takes the title bar background of the current theme. */
    @Override
    public void onThemeChanged(boolean refresh) {
        setBackgroundDrawable(ThemeUtil.getTitleBarBackground());
        invalidate();
    }
}
