/*
 * Shows this week's reading time as a single 14dp line of text, centred vertically, whose colour
 * follows the theme. The constructor applies the current theme colour once, and onThemeChanged
 * applies it again on each change. Callers show either a minute count or the unknown-time message.
 */
package com.torbedor.iReader.sign;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.loader.ThemeManager;

/**
 * 书架工具栏上的本周阅读时长
 */
public class ReadTimeLayout extends LinearLayout implements OnThemeChangedListener {

    private TextView timeText;

    public ReadTimeLayout(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        timeText = new TextView(context);
        timeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        addView(timeText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Colours the text at once, so it does not wait for a first theme change.
        onThemeChanged(false);
    }

    @Override
    public void onThemeChanged(boolean refresh) {
        // The colour is read from ThemeManager on every call, so the refresh flag does not change
        // the result.
        timeText.setTextColor(ThemeManager.getInstance().getColor(R.color.color_common_text_primary));
    }

    /** minutes read this week */
    public void setReadTimeText(long minutes) {
        // The minutes fill the format argument of bookshelf_read_time, so 45 shows that text with
        // 45 in it.
        timeText.setText(getResources().getString(R.string.bookshelf_read_time, minutes));
    }

    /** The week's time can't be told (offline with an outdated cache). */
    public void showError() {
        timeText.setText(R.string.bookshelf_read_time_unknown);
    }
}
