package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.loader.ThemeManager;

/**
 * One row of a settings-like list: its title (android:text) on the left, and on the right a
 * note, a red point for news and either an arrow or, for a row declared android:checkable, a
 * switch.
 */
public class ItemLineView extends LinearLayout implements OnThemeChangedListener {

    public interface OnItemListener {
        void onClick(View v);

        void onCheckedChanged(View v, boolean checked);
    }

    private static final int TITLE_COLOR = 0xFF333333;
    private static final int NOTE_COLOR = 0xFF999999;

    private final TextView mTitleView;
    private final TextView mRightTextView;
    private final View mRedPoint;
    private final Switch mSwitch;
    private OnItemListener mListener;

    public ItemLineView(Context context) {
        this(context, null);
    }

    public ItemLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        float density = getResources().getDisplayMetrics().density;
        setMinimumHeight((int) (52 * density));
        setPadding((int) (20 * density), 0, (int) (20 * density), 0);

        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text, android.R.attr.checkable});
        CharSequence title = a.getText(0);
        boolean checkable = a.getBoolean(1, false);
        a.recycle();

        mTitleView = new TextView(context);
        mTitleView.setText(title);
        mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        addView(mTitleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        mRedPoint = new View(context);
        GradientDrawable point = new GradientDrawable();
        point.setShape(GradientDrawable.OVAL);
        point.setColor(0xFFFF3B30);
        mRedPoint.setBackgroundDrawable(point);
        mRedPoint.setVisibility(GONE);
        LayoutParams pointParams = new LayoutParams((int) (7 * density), (int) (7 * density));
        pointParams.rightMargin = (int) (8 * density);
        addView(mRedPoint, pointParams);

        mRightTextView = new TextView(context);
        mRightTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        addView(mRightTextView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        if (checkable) {
            mSwitch = new Switch(context);
            mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (mListener != null && buttonView.isPressed()) {
                        mListener.onCheckedChanged(ItemLineView.this, isChecked);
                    }
                }
            });
            addView(mSwitch, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        } else {
            mSwitch = null;
            TextView arrow = new TextView(context);
            arrow.setText("›");
            arrow.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            arrow.setTextColor(NOTE_COLOR);
            arrow.setPadding((int) (8 * density), 0, 0, 0);
            addView(arrow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        onThemeChanged(false);
    }

    public void setOnItemListener(final OnItemListener listener) {
        mListener = listener;
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(ItemLineView.this);
            }
        });
    }

    public void setRightText(String text) {
        mRightTextView.setText(text);
    }

    public void setRedPoint(boolean show) {
        mRedPoint.setVisibility(show ? VISIBLE : GONE);
    }

    /** The news has been seen: the red point goes. */
    public void hidFocus() {
        setRedPoint(false);
    }

    /**
     * Sets the switch without telling the listener; animate only where the change is visible.
     */
    public void setChecked(boolean checked, boolean animate) {
        if (mSwitch == null) {
            return;
        }
        mSwitch.setChecked(checked);
        if (!animate) {
            mSwitch.jumpDrawablesToCurrentState();
        }
    }

    @Override
    public void onThemeChanged(boolean refresh) {
        boolean dark = ThemeManager.getInstance().isDarkTheme();
        mTitleView.setTextColor(dark ? 0xFFCCCCCC : TITLE_COLOR);
        mRightTextView.setTextColor(NOTE_COLOR);
    }
}
