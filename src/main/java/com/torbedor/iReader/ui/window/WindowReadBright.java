/*
 * Builds a bottom panel with a brightness slider and a row of system, night and eye-protect
 * buttons, and reports the user's changes to the ListenerBright. The slider counts from 0, so init
 * stores the minimum in mMin and every reported value adds it back. The system and night buttons
 * keep their own on/off state in mSysOn and mNightOn: a tap flips it, marks the button, then tells
 * the listener. The eye button only forwards to the listeners given through the overridden
 * setOnClickListener and setOnLongClickListener.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;

/**
 * The brightness window: a slider from the minimum to the maximum brightness, a switch to follow
 * the system's brightness, a night switch and the eye-protect button. The window's click and long
 * click listeners go to the eye-protect button.
 */
public class WindowReadBright extends WindowBase {

    protected ListenerBright mListenerBright;
    protected int mMin;
    protected SeekBar mSeek;
    protected TextView mSys;
    protected TextView mNight;
    protected TextView mEye;
    protected LinearLayout mPanel;
    private boolean mSysOn;
    private boolean mNightOn;
    private OnClickListener mEyeClick;
    private OnLongClickListener mEyeLongClick;

    public WindowReadBright(Context context) {
        super(context);
        mPanel = WindowViews.panel(context);
        LinearLayout row = WindowViews.row(context, mPanel);
        WindowViews.label(context, WindowViews.str(context, R.string.menu_read_bright), row);
        mSeek = WindowViews.seek(context, 100, 0, new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && mListenerBright != null) {
                    // Only user drags are reported, so setProgress in init doesn't echo back. With
                    // min 20, a progress of 30 reports brightness 50.
                    mListenerBright.onChangeBright(progress + mMin);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        }, row);
        LinearLayout switches = WindowViews.row(context, mPanel);
        mSys = WindowViews.button(context, WindowViews.str(context, R.string.win_bright_system), null, new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state flips before the listener is told, so onSwitchSys gets the new value,
                // as onSwitchNight does below.
                onChangeSysSwitch(!mSysOn);
                if (mListenerBright != null) {
                    mListenerBright.onSwitchSys(mSysOn);
                }
            }
        }, switches);
        mNight = WindowViews.button(context, WindowViews.str(context, R.string.menu_night), null, new OnClickListener() {
            @Override
            public void onClick(View v) {
                mNightOn = !mNightOn;
                WindowViews.select(mNight, mNightOn);
                if (mListenerBright != null) {
                    mListenerBright.onSwitchNight(mNightOn);
                }
            }
        }, switches);
        mEye = WindowViews.button(context, WindowViews.str(context, R.string.win_eye_protect), null, new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mEyeClick != null) {
                    mEyeClick.onClick(v);
                }
            }
        }, switches);
        mEye.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return mEyeLongClick != null && mEyeLongClick.onLongClick(v);
            }
        });
    }

    @Override
    public void build(int id) {
        super.build(id);
        enableAnimation();
        addButtom(mPanel);
    }

    /** Brightness from min to max, now cur; sys tells whether the system's brightness is used. */
    public void init(int max, int min, int cur, int step, boolean sys) {
        mMin = min;
        // The slider holds offsets from min: with max 255, min 5 and cur 105 it gets max 250 and
        // progress 100.
        mSeek.setMax(max - min);
        mSeek.setProgress(cur - min);
        mSeek.setKeyProgressIncrement(step);
        onChangeSysSwitch(sys);
        // The night state is read from the shared read config rather than passed in, so each init
        // picks up a change made elsewhere.
        mNightOn = com.torbedor.iReader.read.Config.ConfigMgr.getInstance().getReadConfig().isNightMode();
        WindowViews.select(mNight, mNightOn);
    }

    public void setListenerBright(ListenerBright listener) {
        mListenerBright = listener;
    }

    /**
     * Sets the state and the mark without calling the listener, so callers can bring the button in
     * line without the change coming back to them; the two methods below do the same.
     */
    public void onChangeSysSwitch(boolean sys) {
        mSysOn = sys;
        WindowViews.select(mSys, sys);
    }

    public void onChangeSysSwitchPDF(boolean sys) {
        onChangeSysSwitch(sys);
    }

    public void setEnableSysBright(boolean sys) {
        onChangeSysSwitch(sys);
    }

    /** The eye-protect button's icon, and its text colour (e.g. "#666666"). */
    public void setEyeProctectBg(int resId, String color) {
        mEye.setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0);
        mEye.setTextColor(Color.parseColor(color));
    }

    public void goneNight() {
        mNight.setVisibility(GONE);
    }

    /** PDF pages follow the system's brightness: the eye-protect button isn't offered there. */
    public void showPDFSystemLight() {
        mSys.setVisibility(VISIBLE);
        mEye.setVisibility(GONE);
    }

    /**
     * Overridden so that listeners set on the window go to the eye button instead of the window
     * view, which gets none through this call.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        mEyeClick = l;
    }

    @Override
    public void setOnLongClickListener(OnLongClickListener l) {
        mEyeLongClick = l;
    }
}
