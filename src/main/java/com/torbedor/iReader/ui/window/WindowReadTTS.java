/*
 * Builds a read-aloud control panel and passes each user choice to a ListenerReadTTS: speed when
 * the seek bar is released, mode switches, voice picks, the exit timer, the audio book and exit.
 * Voices are held as id and name arrays per mode, index 0 local and 1 online, set by init.
 * setTTSCheckText then records the chosen voice of each mode and draws one mode. showMode rebuilds
 * the voice buttons from those arrays on each mode or voice change, so voices appear only if init
 * ran before. A mode tap changes the screen only when the listener's onChangeMode returns true.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torbedor.iReader.ui.extension.view.listener.ListenerReadTTS;
import com.vellelor.xincao.midu.R;

/**
 * The read-aloud window: speed, local or online voices and the voice, the exit timer, the way to
 * the audio book of the same title, and exit.
 */
public class WindowReadTTS extends WindowBase {

    private final LinearLayout mPanel;
    private final SeekBar mSpeed;
    private final TextView mLocal;
    private final TextView mOnline;
    private final LinearLayout mVoices;
    private final TextView mTimeout;
    private final TextView mTing;
    private ListenerReadTTS mListener;
    /**
     * Index 0 local, 1 online; entries stay null until init, and showMode then draws no voices.
     */
    private String[][] mVoiceIds = new String[2][];
    private String[][] mVoiceNames = new String[2][];
    /**
     * Mode shown, 0 local or 1 online; starts at 0, so tapping local before any mode is set does
     * nothing.
     */
    private int mMode;
    /**
     * Chosen voice id per mode, compared with each id in showMode to mark the button.
     */
    private String[] mChecked = new String[2];

    public WindowReadTTS(Context context) {
        super(context);
        mPanel = WindowViews.panel(context);
        LinearLayout speedRow = WindowViews.row(context, mPanel);
        WindowViews.label(context, WindowViews.str(context, R.string.win_tts_speed), speedRow);
        mSpeed = WindowViews.seek(context, 100, 50, new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Sent once when the drag ends, not on every step; init's setProgress sends
                // nothing, since onProgressChanged is empty.
                if (mListener != null) {
                    mListener.onChangeSpeed(seekBar.getProgress());
                }
            }
        }, speedRow);
        LinearLayout modeRow = WindowViews.row(context, mPanel);
        OnClickListener modeClick = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is the mode the button was made with: 0 local, 1 online.
                int mode = (Integer) v.getTag();
                // Tapping the current mode does nothing, and when the listener returns false the
                // marks stay as they were.
                if (mode != mMode && mListener != null
                        && mListener.onChangeMode(mode, ((TextView) v).getText().toString())) {
                    showMode(mode);
                }
            }
        };
        mLocal = WindowViews.button(context, WindowViews.str(context, R.string.win_tts_local), 0, modeClick, modeRow);
        mOnline = WindowViews.button(context, WindowViews.str(context, R.string.win_tts_online), 1, modeClick, modeRow);
        mVoices = WindowViews.row(context, mPanel);
        LinearLayout buttons = WindowViews.row(context, mPanel);
        mTimeout = WindowViews.button(context, WindowViews.str(context, R.string.win_tts_timeout), null, new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onChangeExitTimeout();
                }
            }
        }, buttons);
        mTing = WindowViews.button(context, WindowViews.str(context, R.string.win_tts_ting), null, new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onEnterTing();
                }
            }
        }, buttons);
        // Hidden until showRelationTing.
        mTing.setVisibility(GONE);
        WindowViews.button(context, WindowViews.str(context, R.string.win_tts_exit), null, new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onExitTTS();
                }
            }
        }, buttons);
    }

    @Override
    public void build(int id) {
        super.build(id);
        enableAnimation();
        addButtom(mPanel);
    }

    public void setListener(ListenerReadTTS listener) {
        mListener = listener;
    }

    /** Offers the audio book of the same title. */
    public void showRelationTing() {
        mTing.setVisibility(VISIBLE);
    }

    /** Speed 0 to 100, minutes left on the exit timer, the voices of both modes; supplier is the engine's. */
    public void init(int speed, int timeout, String[] localIds, String[] localNames, String[] onlineIds,
                     String[] onlineNames, int supplier) {
        mSpeed.setProgress(speed);
        // Replaces both modes' arrays but redraws nothing; the buttons follow on the next
        // showMode.
        mVoiceIds = new String[][]{localIds, onlineIds};
        mVoiceNames = new String[][]{localNames, onlineNames};
        setTTSTimeout(timeout);
    }

    public void setTTSTimeout(int minutes) {
        // Positive minutes show the count; 0 or less shows the plain label.
        mTimeout.setText(minutes > 0 ? getResources().getString(R.string.win_tts_timeout_min, minutes)
                : getResources().getString(R.string.win_tts_timeout));
    }

    /** Marks the mode, 0 local or 1 online, and the voice chosen in each mode. */
    public void setTTSCheckText(int mode, String localVoice, String onlineVoice) {
        // Both choices are stored before showMode so the marks in the drawn list are right.
        mChecked[0] = localVoice;
        mChecked[1] = onlineVoice;
        showMode(mode);
    }

    private void showMode(int mode) {
        mMode = mode;
        WindowViews.select(mLocal, mode == 0);
        WindowViews.select(mOnline, mode == 1);
        // The voice row is rebuilt from scratch on every call.
        mVoices.removeAllViews();
        String[] ids = mVoiceIds[mode];
        String[] names = mVoiceNames[mode];
        // A mode without voices leaves the row empty, though the mode buttons are still marked.
        if (ids == null || names == null) {
            return;
        }
        OnClickListener voiceClick = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is the index into this mode's id and name arrays.
                int i = (Integer) v.getTag();
                // Stores the choice, tells the listener, then redraws so the mark moves; e.g.
                // tapping the second online voice sets mChecked[1] to onlineIds[1].
                mChecked[mMode] = mVoiceIds[mMode][i];
                if (mListener != null) {
                    mListener.onChangeVoice(mMode, mVoiceIds[mMode][i], mVoiceNames[mMode][i]);
                }
                showMode(mMode);
            }
        };
        // Stops at the shorter array: 3 ids and 2 names give two buttons.
        for (int i = 0; i < ids.length && i < names.length; i++) {
            TextView voice = WindowViews.button(getContext(), names[i], i, voiceClick, mVoices);
            // A null id is never marked.
            WindowViews.select(voice, ids[i] != null && ids[i].equals(mChecked[mode]));
        }
    }
}
