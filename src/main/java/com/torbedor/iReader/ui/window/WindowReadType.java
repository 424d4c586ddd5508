/*
 * Builds a panel of page-turn effect buttons and feature buttons. Effect taps go to the listener
 * from setOnReadTypeClickListener; feature taps go to the one passed to setOnClickListener, which
 * is overridden so it no longer sets the window's own click listener. Effect buttons are tagged
 * with their index and features with strings, so listeners tell them apart by getTag. The
 * eye-protect and full-screen icons start from the read config at construction; afterwards the
 * owner updates marks through setPageItemSelector and the setters.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.read.Config.ConfigMgr;
import com.vellelor.xincao.midu.R;

/**
 * The reading-type part of the font window: the page-turn effects, tagged with their effect ids
 * (0 curl, 1 cover, 2 none, 3 scroll), and the reading features, tagged "TTS", "AUTO", "SCREEN",
 * "PROTECT_EYES", "FULL_SCREEN_FLIP" and "SETTING".
 */
public class WindowReadType extends WindowBase {

    /**
     * Array order gives each button its tag: the button at index i is tagged i, the number
     * setPageItemSelector(int) looks up.
     */
    private static final int[] EFFECT_NAMES = {R.string.win_effect_0, R.string.win_effect_1,
            R.string.win_effect_2, R.string.win_effect_3};

    final LinearLayout mPanel;
    private final LinearLayout mEffects;
    private final TextView mScreen;
    private final TextView mEye;
    private final TextView mFullScreen;
    private OnClickListener mReadTypeListener;
    private OnClickListener mFeatureListener;
    /**
     * Set only on the eye-protect button.
     */
    private OnLongClickListener mFeatureLongListener;

    public WindowReadType(Context context) {
        super(context);
        mPanel = WindowViews.panel(context);
        mEffects = WindowViews.row(context, mPanel);
        OnClickListener effectClick = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The wrappers read the fields at tap time, so listeners can be set or replaced
                // after construction.
                if (mReadTypeListener != null) {
                    mReadTypeListener.onClick(v);
                }
            }
        };
        for (int i = 0; i < EFFECT_NAMES.length; i++) {
            WindowViews.button(context, WindowViews.str(context, EFFECT_NAMES[i]), i, effectClick, mEffects);
        }
        LinearLayout features = WindowViews.row(context, mPanel);
        OnClickListener featureClick = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFeatureListener != null) {
                    mFeatureListener.onClick(v);
                }
            }
        };
        OnLongClickListener featureLongClick = new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Without a listener it returns false, so the long press is not consumed.
                return mFeatureLongListener != null && mFeatureLongListener.onLongClick(v);
            }
        };
        WindowViews.button(context, WindowViews.str(context, R.string.play_tts), "TTS", featureClick, features);
        WindowViews.button(context, WindowViews.str(context, R.string.win_auto_scroll), "AUTO", featureClick, features);
        // Its text and icon come later from setAdjustScreenStatus.
        mScreen = WindowViews.button(context, "", "SCREEN", featureClick, features);
        mEye = WindowViews.button(context, WindowViews.str(context, R.string.win_eye_protect), "PROTECT_EYES", featureClick, features);
        mEye.setOnLongClickListener(featureLongClick);
        mFullScreen = WindowViews.button(context, WindowViews.str(context, R.string.win_full_screen_flip), "FULL_SCREEN_FLIP", featureClick, features);
        WindowViews.button(context, WindowViews.str(context, R.string.menu_read_setting), "SETTING", featureClick, features);
        // Read from the config now so the icons match the saved state from the start; the eye
        // setter also marks its button.
        setEyeProctectBg(ConfigMgr.getInstance().getReadConfig().mProtectEyes ? R.drawable.menu_eyes_icon2 : R.drawable.menu_eyes_icon1);
        setFullScreenNextPage(ConfigMgr.getInstance().getReadConfig().mEnableFullScreenNextPage
                ? R.drawable.menu_fullscreen_flip_y : R.drawable.menu_fullscreen_flip);
    }

    @Override
    public void build(int id) {
        super.build(id);
        enableAnimation();
        addButtom(mPanel);
    }

    public void setOnReadTypeClickListener(OnClickListener listener) {
        mReadTypeListener = listener;
    }

    /**
     * Any caller setting the window's click listener receives feature clicks instead; the window
     * itself keeps whatever listener it had.
     */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        mFeatureListener = listener;
    }

    public void setOnViewLongClickListener(OnLongClickListener listener) {
        mFeatureLongListener = listener;
    }

    /** Marks the effect button that was picked. */
    public void setPageItemSelector(View selected) {
        // Every child is a TextView button from the constructor; a view not in the row, or null,
        // leaves all of them unmarked.
        for (int i = 0; i < mEffects.getChildCount(); i++) {
            WindowViews.select((TextView) mEffects.getChildAt(i), mEffects.getChildAt(i) == selected);
        }
    }

    /** Marks the button of the effect id. */
    public void setPageItemSelector(int effect) {
        // findViewWithTag compares with equals, so the int boxes to an Integer matching the
        // button's tag; an unknown effect finds null and unmarks all.
        setPageItemSelector(mEffects.findViewWithTag(effect));
    }

    /** The screen-direction button: its icon and the direction it switches to. */
    public void setAdjustScreenStatus(boolean isPortrait, int resId, String text) {
        mScreen.setText(text);
        mScreen.setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0);
    }

    public void setEyeProctectBg(int resId) {
        mEye.setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0);
        // The mark follows the config's protect-eyes value, not resId.
        WindowViews.select(mEye, ConfigMgr.getInstance().getReadConfig().mProtectEyes);
    }

    public void setFullScreenNextPage(int resId) {
        // Only the icon changes; unlike the eye button, no mark is set.
        mFullScreen.setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0);
    }
}
