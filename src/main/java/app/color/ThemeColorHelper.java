/*
 * Holds the current theme tint (mCurrColor) and background (mCurrBg) in static fields and applies
 * them to views and drawables. A value equal to DEFAULT_COLOR_MARK in either field means no theme,
 * so most setters then do nothing. setCurrentTheme resets both fields to that state. getThemeBg
 * maps theme key names to fixed background colours. The getShapeDrawable helpers build rounded
 * stroked GradientDrawables, optionally wrapped in a selected/normal StateListDrawable.
 */
package app.color;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.APP;

/**
 * description：夜盾护眼模式
 */

public class ThemeColorHelper {

    public static final int THEME_BG1_COLOR = 0xffc9a482;

    public static final int THEME_BG2_COLOR = 0xff8b572a;

    public static final int THEME_BG3_COLOR = 0xff788593;

    public static final int THEME_HUYAN_COLOR = 0xff653c61;

    public static final int THEME_NIGHT_COLOR = 0xffbababd;

    public static final int YANG_COLOR = 0xff8b572a;

    public static final int THEME_BG1_BG = 0xff3a3131;

    public static final int THEME_BG2_BG = 0xfff5f4f0;

    public static final int THEME_BG3_BG = 0xff022535;

    public static final int THEME_HUYAN_BG = 0xffcce8cf;

    public static final int THEME_NIGHT_BG = 0xf5181922;

    public static final int YANG_BG = 0xffefd6c0;

    /**
     * Zero, fully transparent black, is the "no theme" sentinel, so a theme colour of exactly 0
     * cannot be told apart from no theme.
     */
    public static final int DEFAULT_COLOR_MARK = 0x00000000;

    public static int mCurrColor = DEFAULT_COLOR_MARK;

    /**
     * mCurrBg is checked against DEFAULT_COLOR_MARK too, so both fields use 0 as "unset".
     */
    public static int mCurrBg = 0;

    public static void setCurrentTheme() {
        mCurrColor = DEFAULT_COLOR_MARK;
        mCurrBg = 0;
    }

    /**
     * Calling equals on the literal makes a null key safe. Null and any unknown key fall back to
     * the read_menu_bg resource colour.
     */
    public static int getThemeBg(String keyName) {
        if ("theme_pager".equals(keyName)) {
            return YANG_BG;
        } else if ("theme_bg2".equals(keyName)) {
            return THEME_BG2_BG;
        } else if ("theme_bg1".equals(keyName)) {
            return THEME_BG1_BG;
        } else if ("theme_bg_huyan".equals(keyName)) {
            return THEME_HUYAN_BG;
        } else if ("theme_bg_yejian7".equals(keyName)) {
            return THEME_NIGHT_BG;
        } else if ("theme_bg3".equals(keyName)) {
            return THEME_BG3_BG;
        } else {
            return APP.getResources().getColor(R.color.read_menu_bg);
        }
    }

    public static void setImageDrawable(ImageView iv) {
        if (mCurrColor != DEFAULT_COLOR_MARK && iv != null) {
            setColorDrawable(iv.getDrawable());
        }
    }

    /**
     * mutate() gives this drawable its own state, so the filter does not spread to other drawables
     * loaded from the same resource. SRC_IN paints mCurrColor over the drawable's opaque pixels
     * only. The result is returned because mutate may hand back a different object.
     */
    public static Drawable setColorDrawable(Drawable d) {
        if (mCurrColor != DEFAULT_COLOR_MARK && d != null) {
            d = d.mutate();
            d.setColorFilter(mCurrColor, PorterDuff.Mode.SRC_IN);
            return d;
        }
        return d;
    }

    /**
     * Tints with mCurrColor faded by alpha, using SRC_ATOP. It changes the passed drawable in
     * place and returns nothing.
     */
    public static void setColorDrawable(Drawable d, float alpha) {
        if (mCurrColor != DEFAULT_COLOR_MARK && d != null) {
            d.setColorFilter(getAlphaColor(mCurrColor, alpha), PorterDuff.Mode.SRC_ATOP);
        }
    }

    public static void setTextColor(TextView tv) {
        if (mCurrColor != DEFAULT_COLOR_MARK && tv != null) {
            tv.setTextColor(mCurrColor);
        }
    }

    /**
     * tv must not be null. With no theme set, defaultColor is used, and both branches scale the
     * alpha by the same factor.
     */
    public static void setTextColor(TextView tv, int defaultColor, float alpha) {
        if (mCurrColor == DEFAULT_COLOR_MARK) {
            tv.setTextColor(getAlphaColor(defaultColor, alpha));
        } else {
            tv.setTextColor(getAlphaColor(mCurrColor, alpha));
        }
    }

    public static void setBackground(View v) {
        if (mCurrBg != DEFAULT_COLOR_MARK && v != null) {
            v.setBackgroundColor(mCurrBg);
        }
    }

    public static void setBackground(View v, float alpha) {
        if (mCurrBg != DEFAULT_COLOR_MARK && v != null) {
            v.setBackgroundColor(getAlphaColor(mCurrBg, alpha));
        }
    }

    /**
     * The result has a transparent fill and 16dp corners. When selected, it shows an
     * accent-coloured stroke; otherwise it shows a 2px stroke in the theme colour at a quarter of
     * its alpha.
     */
    public static void setShapeBackground(View v) {
        if (mCurrColor != DEFAULT_COLOR_MARK && v != null) {
            v.setBackgroundDrawable(getShapeDrawable(
                    DEFAULT_COLOR_MARK,
                    APP.getResources().getColor(R.color.color_common_text_accent),
                    getAlphaColor(mCurrColor, 0.25f),
                    APP.getResources().getDimensionPixelSize(R.dimen.shape_selected_stroke_width),
                    2, // 2单位px
                    APP.getResources().getDimensionPixelSize(R.dimen.dp_16)));
        }
    }

    /**
     * Only the alpha channel is scaled and the RGB is kept. For example, alpha 255 with ratio 0.25
     * gives 63 (63.75 truncated).
     */
    public static int getAlphaColor(int endColor, float ratio) {
        int alpha = (int) (Color.alpha(endColor) * ratio);

        int red = Color.red(endColor);
        int green = Color.green(endColor);
        int blue = Color.blue(endColor);

        return Color.argb(alpha, red, green, blue);
    }

    /**
     * Draws a plain 2px stroke in the given colour with a transparent fill and 16dp corners,
     * without selected-state handling.
     */
    public static void setShapeAnimateBackground(View v, int color) {
        if (mCurrColor != DEFAULT_COLOR_MARK && v != null) {
            v.setBackgroundDrawable(getShapeDrawable(
                    DEFAULT_COLOR_MARK,
                    color,
                    2, // 2单位px
                    APP.getResources().getDimensionPixelSize(R.dimen.dp_16)));
        }
    }

    //xml shape 类型的背景
    public static Drawable getShapeDrawable(int solidColor, int normalStrokeColor, int strokeWidth, float corners) {
        GradientDrawable normalBg = new GradientDrawable();
        normalBg.setColor(solidColor);
        normalBg.setStroke(strokeWidth, normalStrokeColor);
        normalBg.setCornerRadius(corners);

        return normalBg;
    }

    //xml shape 类型的背景
    public static Drawable getShapeDrawable(int solidColor, int pressedStrokeColor, int normalStrokeColor, int pressedStrokeWidth, int normalStrokeWidth, float corners) {
        GradientDrawable pressedBg = new GradientDrawable();
        pressedBg.setColor(solidColor);
        pressedBg.setStroke(pressedStrokeWidth, pressedStrokeColor);
        pressedBg.setCornerRadius(corners);

        GradientDrawable normalBg = new GradientDrawable();
        normalBg.setColor(solidColor);
        normalBg.setStroke(normalStrokeWidth, normalStrokeColor);
        normalBg.setCornerRadius(corners);

        StateListDrawable bg = new StateListDrawable();
        bg.addState(new int[]{android.R.attr.state_selected}, pressedBg);
        bg.addState(new int[]{}, normalBg);

        return bg;
    }
}
