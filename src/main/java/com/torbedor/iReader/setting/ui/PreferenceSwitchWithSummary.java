/*
 * The same switch preference row as the plain variant, but with a summary line under the title;
 * title, summary and bottom-line visibility can come from custom XML attributes. Each value is
 * kept in a field and pushed into its view in onBindView, so setters called before binding still
 * show once the row is bound. Toggling goes through callChangeListener: a rejected change flips
 * the switch back, and an accepted one updates the preference state.
 */
package com.torbedor.iReader.setting.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.preference.SwitchPreference;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;

import app.build.AppResources;

public class PreferenceSwitchWithSummary extends SwitchPreference {

    Context context;

    private int stateIndex;

    private View contentView;
    private TextView titleView;
    private TextView summaryView;
    private String title;
    private String summary;

    private View lineView;
    private boolean lineVisible;

    private final CheckedListener checkedListener = new CheckedListener();
    private SwitchCompat switchButton;

    private boolean checkVisible = true;

    public PreferenceSwitchWithSummary(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PreferenceSwitchWithSummary(Context context) {
        this(context, null);
    }

    public PreferenceSwitchWithSummary(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        final TypedArray a = context.obtainStyledAttributes(
                attrs, AppResources.SlidingTabStripStyleable.PreferenceCustom, defStyleAttr, 0);

        // Only attributes set in XML are visited; index 0 gives the title, 1 the summary and 3 the
        // line visibility, and unset ones keep their defaults.
        final int n = a.getIndexCount();
        for (int i = 0; i < n; i++) {
            int attr = a.getIndex(i);
            switch (attr) {
                case 0:
                    title = a.getString(0);
                    break;
                case 1:
                    summary = a.getString(1);
                    break;
                case 3:
                    lineVisible = a.getBoolean(attr, false);
                    break;
            }
        }
        a.recycle();

        initLayout(context);
    }

    private void initLayout(Context context) {
        this.context = context;
        // This layout must hold item_content, item_title, item_summary, switch_button and
        // item_line, all looked up in onBindView.
        setLayoutResource(R.layout.preference_switch_with_summary);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        contentView = view.findViewById(R.id.item_content);

        titleView = (TextView) view.findViewById(R.id.item_title);
        summaryView = (TextView) view.findViewById(R.id.item_summary);
        switchButton = (SwitchCompat) view.findViewById(R.id.switch_button);
        // INVISIBLE keeps the switch's space; checkVisible is read only here, so setCheckVisible
        // acts on the next bind.
        switchButton.setVisibility(checkVisible ? View.VISIBLE : View.INVISIBLE);
        lineView = view.findViewById(R.id.item_line);

        setTitle(title);
        // Detached during syncing so that restoring the stored state does not reach
        // callChangeListener.
        switchButton.setOnCheckedChangeListener(null);
        switchButton.setChecked(isChecked());
        setLineVisibility(lineVisible);
        // Passes the stored summary back through the override, which also hands it to the base
        // class before filling summaryView.
        setSummary(summary);
        switchButton.setOnCheckedChangeListener(checkedListener);

        if (Build.VERSION.SDK_INT >= 27) {
            contentView.setBackgroundResource(R.drawable.drawable_common_theme_background);
            titleView.setTextColor(contentView.getResources().getColor(R.color.color_common_text_primary));
        }
    }

    /**
     * 手动设置标题，当标题改变的时候，需要调用
     *
     * @param title 标题
     */
    public void setTitle(String title) {

        // A null or empty title is ignored and the old one stays, both in the field and on screen.
        if (!TextUtils.isEmpty(title)) {
            this.title = title;
            if (titleView != null) {
                titleView.setText(this.title);
            }
        }
    }

    /**
     * 设置是否显示最底部的线
     *
     * @param visible true表示显示线
     */
    public void setLineVisibility(boolean visible) {

        // Stored so a later bind applies it; GONE also frees the line's space.
        lineVisible = visible;

        if (lineView != null) {
            if (lineVisible) {
                lineView.setVisibility(View.VISIBLE);
            } else {
                lineView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public CharSequence getSummary() {
        // Returns the custom field, so only summaries that passed updateSummary are reported, not
        // whatever the base class holds.
        return summary;
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);

        setTitle(title.toString());
    }

    @Override
    public void setSummary(CharSequence summary) {
        super.setSummary(summary);

        // A null summary becomes a null String, which updateSummary then ignores.
        updateSummary(summary == null ? null : summary.toString());
    }

    private void updateSummary(String summary) {

        // Empty or null input leaves the earlier summary in place; for example, setSummary("")
        // after "On" keeps showing "On".
        if (!TextUtils.isEmpty(summary)) {
            this.summary = summary;
            if (summaryView != null) {
                summaryView.setText(this.summary);
            }
        }
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);

        boolean doSetChecked = isChecked() != checked;
        if (doSetChecked) {
            switchButton.setChecked(checked);
        }
    }

    /**
     * 是否显示勾选框，当不显示勾选框的时候，仍然可以通过设置checked属性控制它的选中状态
     */
    public void setCheckVisible(boolean isShowCheck) {

        this.checkVisible = isShowCheck;
    }

    /**
     * 获取勾选框按钮
     */
    public SwitchCompat getSwitchButton() {
        // Null until the preference has been bound for the first time.
        return switchButton;
    }

    private class CheckedListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            // callChangeListener returns false when an OnPreferenceChangeListener rejects the
            // value; the button is then flipped back, otherwise the preference takes the new
            // state.
            boolean interceptChangePref = !callChangeListener(isChecked);
            if (interceptChangePref) {
                buttonView.setChecked(!isChecked);
            } else {
                setChecked(isChecked);
            }
        }
    }
}
