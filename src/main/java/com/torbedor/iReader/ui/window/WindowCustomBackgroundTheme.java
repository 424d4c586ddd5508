/*
 * Builds a bottom panel of the user theme's choices: a row of background swatches, a row of
 * font-colour swatches and two buttons. Each swatch's tag is its colour. Picking a swatch moves
 * the check mark within its row and hands the listener the row's type (2 or 1) with the user
 * ThemeSummary. The buttons pass their tag (3 or 4) to the listener. Tag 4 then re-marks both rows
 * from the saved user theme, which the constructor also does at its end.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.read.Config.BgThemeConfig;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.ThemeSummary;
import com.vellelor.xincao.midu.R;

/**
 * The user's own theme: background colours (type 2, the colour in the swatch's tag), font colours
 * (type 1), a picture as background (tag 3) and the way back to the saved user theme (tag 4).
 */
public class WindowCustomBackgroundTheme extends WindowBase {

    public interface OnViewClickListener {
        void onViewClick(View v, int tag, ThemeSummary summary);

        void onItemClick(View v, int type, ThemeSummary summary);
    }

    private static final int[] BG_COLORS = {0xFFF6F1E7, 0xFFE9DDC2, 0xFFDDE9F4, 0xFFCCE8CF, 0xFFFFFFFF, 0xFF1A1A1A};
    private static final int[] FONT_COLORS = {0xFF333333, 0xFF000000, 0xFF3A2E1E, 0xFF2B3A4A, 0xFF5C5C5C, 0xFFE0E0E0};

    private final LinearLayout mPanel;
    private final LinearLayout mBgRow;
    private final LinearLayout mFontRow;
    private final ThemeSummary mSummary;
    private OnViewClickListener mListener;

    public WindowCustomBackgroundTheme(Context context) {
        super(context);
        // Falls back to a new summary under THEME_USER when ConfigMgr has none, so mSummary is
        // never null in the callbacks.
        ThemeSummary user = ConfigMgr.getInstance().getThemes().get(BgThemeConfig.THEME_USER);
        mSummary = user != null ? user : new ThemeSummary(BgThemeConfig.THEME_USER, BgThemeConfig.THEME_USER);
        mPanel = WindowViews.panel(context);
        mBgRow = swatches(context, R.string.win_bg_color, BG_COLORS, 2);
        mFontRow = swatches(context, R.string.win_font_color, FONT_COLORS, 1);
        LinearLayout buttons = WindowViews.row(context, mPanel);
        OnClickListener click = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onViewClick(v, (Integer) v.getTag(), mSummary);
                }
                // Runs after the listener, so the marks show the saved theme as it stands once the
                // listener has handled tag 4.
                if ((Integer) v.getTag() == 4) {
                    resetCurrentTheme();
                }
            }
        };
        WindowViews.button(context, WindowViews.str(context, R.string.win_bg_image), 3, click, buttons);
        WindowViews.button(context, WindowViews.str(context, R.string.win_restore), 4, click, buttons);
        resetCurrentTheme();
    }

    private LinearLayout swatches(Context context, int nameId, int[] colors, final int type) {
        final LinearLayout row = WindowViews.row(context, mPanel);
        WindowViews.label(context, WindowViews.str(context, nameId), row);
        OnClickListener click = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mark moves before the listener is told, and it moves even when no listener
                // is set.
                mark(row, (Integer) v.getTag());
                if (mListener != null) {
                    mListener.onItemClick(v, type, mSummary);
                }
            }
        };
        for (int color : colors) {
            TextView swatch = WindowViews.button(context, " ", color, click, row);
            swatch.setBackgroundColor(color);
        }
        return row;
    }

    /**
     * Checks only the swatch whose tag equals color and blanks the others. The sum of red, green
     * and blue picks the mark's colour: for example, 100 + 100 + 100 = 300 is below 384, so the
     * mark gets WindowViews.TEXT.
     */
    private static void mark(LinearLayout row, int color) {
        // Starts at 1 to skip the label that swatches puts first in the row.
        for (int i = 1; i < row.getChildCount(); i++) {
            TextView swatch = (TextView) row.getChildAt(i);
            int own = (Integer) swatch.getTag();
            swatch.setText(own == color ? "\u2713" : " ");
            // The mark is light on a dark swatch and dark on a light one.
            swatch.setTextColor((own & 0xFF) + (own >> 8 & 0xFF) + (own >> 16 & 0xFF) < 384 ? WindowViews.TEXT : 0xFF000000);
        }
    }

    @Override
    public void build(int id) {
        super.build(id);
        enableAnimation();
        addButtom(mPanel);
    }

    public void setOnViewClickListener(OnViewClickListener listener) {
        mListener = listener;
    }

    /** Whether the screen is upright and immersive, and the chapters read last and now. */
    public void setWindowInfo(boolean portrait, boolean immersive, int lastChapterId, int curChapterId) {
        isImmersive = immersive;
    }

    public ThemeSummary getCustomSummary() {
        return mSummary;
    }

    /** Marks the colours of the saved user theme, e.g. after a picture was picked. */
    public void resetCurrentTheme() {
        BgThemeConfig config = BgThemeConfig.load(BgThemeConfig.THEME_USER);
        // A picture background passes 0, which no swatch tag equals because every colour in the
        // tables is non-zero, so no background swatch is checked.
        mark(mBgRow, config.useBgImg ? 0 : config.bgColor);
        mark(mFontRow, config.fontColor);
    }
}
