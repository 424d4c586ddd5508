/*
 * Builds a bottom panel with font size, font choice, language and layout switches, a row of theme
 * buttons and a row of style buttons, then embeds the WindowReadType panel at the end. Size steps
 * and switch taps go to ListenerFont. Theme and style taps go to StyleItemListener and are marked
 * here by matching each button's tag against the summary file. The shown size comes from
 * setListener, and the rows are filled by setSummaryMap. The chosen theme and style files are
 * kept, so a later refill marks them again.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.read.Book.AbstractBook;
import com.torbedor.iReader.read.Config.ThemeSummary;
import com.torbedor.iReader.ui.extension.view.listener.StyleItemListener;
import com.vellelor.xincao.midu.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The font window: font size, font, simplified or traditional characters, horizontal or vertical
 * layout (when the book can be laid out vertically), the themes (type 1) and the styles (type 2),
 * and below them the reading-type part ({@link WindowReadType}). A style has the layout of the
 * same place in the list of layouts.
 */
public class WindowReadFont extends WindowBase {

    private static final int SIZE_MIN = 12;
    private static final int SIZE_MAX = 60;
    private static final int SIZE_STEP = 2;

    /** The item last picked, kept while the reader is open. */
    public static int gLastItemIndex;

    private final LinearLayout mPanel;
    private final WindowReadType mReadType;
    private final TextView mSize;
    private final TextView mLanguage;
    private final TextView mLayout;
    private final LinearLayout mThemeRow;
    private final LinearLayout mStyleRow;
    private ListenerFont mListener;
    private StyleItemListener mStyleListener;
    private int mFontSize;
    private boolean mIsBig;
    private boolean mIsVertical;
    private String mUserTheme;
    private String mUserStyle;
    /**
     * Both lists follow the LinkedHashMap insertion order, so index i of mStyles pairs with index
     * i of mLayouts.
     */
    private final ArrayList<ThemeSummary> mStyles = new ArrayList<ThemeSummary>();
    private final ArrayList<ThemeSummary> mLayouts = new ArrayList<ThemeSummary>();

    public WindowReadFont(Context context, AbstractBook book, int languageMode, int layoutType) {
        super(context);
        // Any non-zero languageMode sets mIsBig. Only layoutType 2 starts vertical, and 0 hides
        // the layout switch below.
        mIsBig = languageMode != 0;
        mIsVertical = layoutType == 2;
        mPanel = WindowViews.panel(context);
        LinearLayout sizeRow = WindowViews.row(context, mPanel);
        OnClickListener sizeClick = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is -1 or 1. At 58, an A+ tap gives min(60, 60) = 60, and a second tap
                // stays at 60, so the unchanged check sends nothing.
                int size = Math.max(SIZE_MIN, Math.min(SIZE_MAX, mFontSize + (Integer) v.getTag() * SIZE_STEP));
                if (size != mFontSize) {
                    showSize(size);
                    if (mListener != null) {
                        mListener.onChangeFontSize(size);
                    }
                }
            }
        };
        WindowViews.label(context, WindowViews.str(context, R.string.win_font_size), sizeRow);
        WindowViews.button(context, "A-", -1, sizeClick, sizeRow);
        mSize = WindowViews.label(context, "", sizeRow);
        WindowViews.button(context, "A+", 1, sizeClick, sizeRow);
        LinearLayout fontRow = WindowViews.row(context, mPanel);
        WindowViews.button(context, WindowViews.str(context, R.string.win_font_system), null, new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onChangeFont("");
                }
            }
        }, fontRow);
        WindowViews.button(context, WindowViews.str(context, R.string.win_font_more), null, new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.tryLoadFont();
                }
            }
        }, fontRow);
        mLanguage = WindowViews.button(context, "", null, new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag flips only when the listener accepts the change by returning true, so a
                // refused switch keeps its label; the layout switch below works the same way.
                if (mListener != null && mListener.changeLanguage(!mIsBig)) {
                    mIsBig = !mIsBig;
                    showSwitches();
                }
            }
        }, fontRow);
        mLayout = WindowViews.button(context, "", null, new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null && mListener.changeHVLayout(!mIsVertical)) {
                    mIsVertical = !mIsVertical;
                    showSwitches();
                }
            }
        }, fontRow);
        mLayout.setVisibility(layoutType == 0 ? GONE : VISIBLE);
        mThemeRow = WindowViews.row(context, mPanel);
        mStyleRow = WindowViews.row(context, mPanel);
        mReadType = new WindowReadType(context);
        // Background colour 0 is fully transparent, so the embedded panel shows on this panel's
        // background; it is added last, below the style row.
        mReadType.mPanel.setBackgroundColor(0);
        mPanel.addView(mReadType.mPanel);
        showSwitches();
    }

    @Override
    public void build(int id) {
        super.build(id);
        enableAnimation();
        addButtom(mPanel);
    }

    private void showSwitches() {
        // Each switch is labelled with the state a tap would move to, not the current one.
        mLanguage.setText(mIsBig ? R.string.win_lang_simple : R.string.win_lang_big);
        mLayout.setText(mIsVertical ? R.string.win_layout_h : R.string.win_layout_v);
    }

    private void showSize(int size) {
        mFontSize = size;
        mSize.setText(String.valueOf(size));
    }

    /**
     * The A- and A+ buttons step from mFontSize, which is 0 before this call, so an A+ tap made
     * earlier gives 12.
     */
    public void setListener(int fontSize, ListenerFont listener) {
        showSize(fontSize);
        mListener = listener;
    }

    public void setListenerStyleItem(StyleItemListener listener) {
        mStyleListener = listener;
    }

    public WindowReadType getWindowReadType() {
        return mReadType;
    }

    /** Lists the themes and the styles; the layouts pair with the styles by place. */
    public void setSummaryMap(LinkedHashMap<String, ThemeSummary> themes, LinkedHashMap<String, ThemeSummary> styles,
                              LinkedHashMap<String, ThemeSummary> layouts) {
        mStyles.clear();
        mStyles.addAll(styles.values());
        mLayouts.clear();
        mLayouts.addAll(layouts.values());
        fill(mThemeRow, themes.values(), 1);
        fill(mStyleRow, mStyles, 2);
        // Refilling makes all buttons anew and unmarked, so the theme and style picked earlier are
        // marked again; layout is passed as null because marking doesn't use it.
        if (mUserTheme != null) {
            setUserSet(mUserTheme, null, mUserStyle);
        }
    }

    private void fill(LinearLayout row, Iterable<ThemeSummary> items, final int type) {
        row.removeAllViews();
        for (final ThemeSummary summary : items) {
            WindowViews.button(getContext(), summary.name, summary.file, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mStyleListener != null) {
                        mStyleListener.onItemClick(summary, type);
                    }
                    // A "theme_user" item is handed to the listener but gets no mark here; any
                    // other item is marked in its own row.
                    if (!summary.file.equalsIgnoreCase("theme_user")) {
                        mark(type == 1 ? mThemeRow : mStyleRow, summary.file);
                    }
                }
            }, row);
        }
    }

    /**
     * Each child is cast to TextView and its tag is compared, so a row must hold only buttons made
     * by fill; a file that matches none leaves the row unmarked.
     */
    private static void mark(LinearLayout row, String file) {
        for (int i = 0; i < row.getChildCount(); i++) {
            TextView tv = (TextView) row.getChildAt(i);
            WindowViews.select(tv, tv.getTag().equals(file));
        }
    }

    /** Marks the theme and style in use. */
    public void setUserSet(String theme, String layout, String style) {
        mUserTheme = theme;
        mUserStyle = style;
        mark(mThemeRow, theme);
        mark(mStyleRow, style);
    }

    public void changeThemeSelected(ThemeSummary summary) {
        mUserTheme = summary.file;
        mark(mThemeRow, summary.file);
    }

    public void changeStyleSelected(ThemeSummary summary) {
        mUserStyle = summary.file;
        mark(mStyleRow, summary.file);
    }

    /** The layout that goes with the style: the one at the same place in the list. */
    public ThemeSummary getStyle2Layout(String style) {
        // The loop stops at the shorter list, so a style past the end of mLayouts is never paired.
        for (int i = 0; i < mStyles.size() && i < mLayouts.size(); i++) {
            if (mStyles.get(i).file.equals(style)) {
                return mLayouts.get(i);
            }
        }
        // With no match, the first layout is returned: with styles [a, b] and layouts [x], style b
        // gives x even though it isn't paired. With no layouts at all, a new summary built from
        // the style is returned.
        return mLayouts.isEmpty() ? new ThemeSummary(style, style) : mLayouts.get(0);
    }
}
