/*
 * A horizontal LinearLayout that wraps an inflated AppCompatCheckBox and a disabled icon and
 * tracks three states in one int. The inner checkbox takes no clicks or focus, so taps land on the
 * layout, whose onClick toggles through toggleCheck and passes the new value to an
 * ActionClickedListener. setCheckStatus decides which child is visible, while toggleCheck and
 * setChecked only change the checked value.
 */
package com.torbedor.iReader.batch.ui.view;

import android.content.Context;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

public class ThreeStateCheckBox extends LinearLayout implements View.OnClickListener {

    public static final int TYPE_UNCHECKED = 0;
    public static final int TYPE_CHECKED = 1;
    public static final int TYPE_DISABLED = 2;

    /**
     * Computed once when the class loads, from the application context, so APP must already have
     * its context before this class is first used.
     */
    public static final int VALUE_3_DP = Util.dipToPixel(APP.getAppContext(), 3);
    public static final int VALUE_20_DP = Util.dipToPixel(APP.getAppContext(), 20);

    /**
     * Starts at 0, which is TYPE_UNCHECKED; isChecked and isDisabled read this field, not the
     * inner checkbox.
     */
    private int state;

    private ImageView disabledIcon;
    private AppCompatCheckBox checkBox;

    private ActionClickedListener listener;

    public ThreeStateCheckBox(Context context) {
        this(context, null);
    }

    public ThreeStateCheckBox(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ThreeStateCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    private void initViews(Context context) {
        setOrientation(HORIZONTAL);
        setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        setPadding(VALUE_3_DP, VALUE_3_DP, VALUE_3_DP, VALUE_3_DP);

        disabledIcon = new ImageView(context);
        disabledIcon.setImageResource(R.drawable.icon_disabled);
        LinearLayout.LayoutParams disabledIconLayoutParam = new LinearLayout.LayoutParams(VALUE_20_DP, VALUE_20_DP);
        disabledIconLayoutParam.gravity = Gravity.CENTER;
        disabledIconLayoutParam.leftMargin = getResources().getDimensionPixelSize(R.dimen.menu_setting_item_summary_margin_top);
        disabledIcon.setLayoutParams(disabledIconLayoutParam);
        disabledIcon.setClickable(false);
        disabledIcon.setFocusable(false);
        disabledIcon.setFocusableInTouchMode(false);
        disabledIcon.setVisibility(GONE);

        // Inflated with no parent, so the layout params from the XML root are dropped and set
        // again below; the layout's root must be an AppCompatCheckBox or the cast throws.
        checkBox = (AppCompatCheckBox) LayoutInflater.from(context).inflate(R.layout.item_checkbox, null);
        checkBox.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Made non-clickable and non-focusable so touches reach this layout's onClick instead of
        // toggling the box directly.
        checkBox.setClickable(false);
        checkBox.setFocusable(false);
        checkBox.setFocusableInTouchMode(false);

        setOnClickListener(this);

        addView(checkBox);
        addView(disabledIcon);
    }

    public void setOnActionClickedListener(ActionClickedListener listener) {
        this.listener = listener;
    }

    /**
     * Returns false and changes nothing when disabled, so onClick then skips the listener;
     * otherwise it flips the box and derives state from the new value.
     */
    public boolean toggleCheck() {
        boolean performed = false;
        if (state != TYPE_DISABLED) {
            checkBox.toggle();
            state = checkBox.isChecked() ? TYPE_CHECKED : TYPE_UNCHECKED;
            performed = true;
        }
        return performed;
    }

    /**
     * Changes the inner box and, unless disabled, syncs state.
     */
    public void setChecked(boolean isChecked) {
        checkBox.setChecked(isChecked);
        if (state != TYPE_DISABLED) {
            state = isChecked ? TYPE_CHECKED : TYPE_UNCHECKED;
        }
    }

    @Override
    public void onClick(View v) {
        if (toggleCheck()) {
            if (listener != null) {
                listener.onActionClicked(checkBox.isChecked());
            }
        }
    }

    public boolean isDisabled() {
        return state == TYPE_DISABLED;
    }

    public boolean isChecked() {
        return state == TYPE_CHECKED;
    }

    /**
     * Any other value is still stored in state without changing the views. Moving to TYPE_DISABLED
     * keeps the inner checkbox's checked value, hidden underneath the icon.
     */
    public void setCheckStatus(int status) {
        switch (status) {
            case TYPE_UNCHECKED:
            case TYPE_CHECKED:
                disabledIcon.setVisibility(GONE);
                checkBox.setVisibility(VISIBLE);
                checkBox.setChecked(status == TYPE_CHECKED);
                break;
            case TYPE_DISABLED:
                checkBox.setVisibility(GONE);
                disabledIcon.setVisibility(VISIBLE);
                break;
            default:
                break;
        }
        state = status;
    }

    public int getCheckedStatus() {
        return state;
    }

    public CheckBox getInnerCheckedBox() {
        return checkBox;
    }

    public interface ActionClickedListener {
        void onActionClicked(boolean isChecked);
    }
}
