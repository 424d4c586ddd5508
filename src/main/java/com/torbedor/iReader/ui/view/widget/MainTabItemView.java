package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.loader.ThemeManager;

/**
 * One item of the main screen's bottom bar: an icon over a label, with a red point for news.
 * Selecting it swaps the icon to its selected form and colours the label.
 */
public class MainTabItemView extends FrameLayout implements OnThemeChangedListener {

    private static final int TEXT_COLOR_NORMAL = 0xFF8A8A8A;
    private static final int TEXT_COLOR_SELECTED = 0xFFE8554D;
    private static final int RED_POINT_COLOR = 0xFFFF3B30;

    /** The tab's type, MainTabConfig.NAVI_* */
    private final int mType;
    private final ImageView mIconView;
    private final TextView mTextView;
    private final View mRedPoint;
    private int mIconNormalResId;
    private int mIconSelectedResId;

    public MainTabItemView(Context context, int type) {
        super(context);
        mType = type;
        float density = getResources().getDisplayMetrics().density;

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        mIconView = new ImageView(context);
        int iconSize = (int) (24 * density);
        content.addView(mIconView, new LinearLayout.LayoutParams(iconSize, iconSize));
        mTextView = new TextView(context);
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        mTextView.setGravity(Gravity.CENTER);
        mTextView.setIncludeFontPadding(false);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        textParams.topMargin = (int) (3 * density);
        content.addView(mTextView, textParams);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mRedPoint = new View(context);
        GradientDrawable point = new GradientDrawable();
        point.setShape(GradientDrawable.OVAL);
        point.setColor(RED_POINT_COLOR);
        mRedPoint.setBackgroundDrawable(point);
        int pointSize = (int) (7 * density);
        LayoutParams pointParams = new LayoutParams(pointSize, pointSize, Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        pointParams.leftMargin = (int) (14 * density);
        pointParams.topMargin = (int) (5 * density);
        mRedPoint.setVisibility(GONE);
        addView(mRedPoint, pointParams);

        refreshState();
    }


    public void setTopIconResId(int normalResId, int selectedResId) {
        mIconNormalResId = normalResId;
        mIconSelectedResId = selectedResId;
        refreshState();
    }

    public void setBottomText(String text) {
        mTextView.setText(text);
    }

    public void setRedPointShow(boolean show) {
        mRedPoint.setVisibility(show ? VISIBLE : GONE);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        refreshState();
    }

    private void refreshState() {
        int resId = isSelected() ? mIconSelectedResId : mIconNormalResId;
        if (resId != 0) {
            Drawable icon = ThemeManager.getInstance().getDrawable(resId);
            mIconView.setImageDrawable(icon);
        }
        mTextView.setTextColor(isSelected() ? TEXT_COLOR_SELECTED : TEXT_COLOR_NORMAL);
    }

    @Override
    public void onThemeChanged(boolean refresh) {
        refreshState();
    }
}
