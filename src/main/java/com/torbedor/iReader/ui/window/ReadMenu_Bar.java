package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.View.box.listener.ListenerSeekBtnClick;
import com.torbedor.iReader.ui.extension.view.listener.SeekChangeListener;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.vellelor.xincao.midu.R;

/**
 * The menu of the text reader: the menu bar with the reading progress above the menu items, a
 * button to write an idea on the page, and the gift action when the book takes gifts. The slider's
 * range and position are kept in mMaxValue, mMinValue and mCurProgress, so that the next menu
 * starts where this one ended.
 */
public class ReadMenu_Bar extends WindowMenu_Bar {

    public interface MenuOpenCloseListener {
        void menuOpen(int height);

        void menuClose(int height);
    }

    public int mMaxValue;
    public int mMinValue;
    public int mCurProgress;

    private final WindowReadProgress mProgress;
    private final TextView mIdea;
    private final boolean mGiftOn;
    private MenuOpenCloseListener mMenuOpenCloseListener;
    private PlayTrendsView.AudioShowClickListener mAudioShowClickListener;

    public ReadMenu_Bar(Context context, int bookId, boolean canWriteIdea, boolean giftOn) {
        super(context);
        mGiftOn = giftOn;
        findAction(22).setVisibility(giftOn ? VISIBLE : GONE);
        mProgress = new WindowReadProgress(context);
        mProgress.mPanel.setBackgroundColor(0);
        mBottom.addView(mProgress.mPanel, 0);
        mIdea = WindowViews.label(context, WindowViews.str(context, R.string.win_idea), WindowViews.row(context, mBottom));
        mIdea.setVisibility(canWriteIdea ? VISIBLE : INVISIBLE);
    }

    @Override
    public void onEnterAnimation() {
        super.onEnterAnimation();
        if (mMenuOpenCloseListener != null) {
            mMenuOpenCloseListener.menuOpen(mBottom.getHeight());
        }
    }

    @Override
    void close(boolean animate, Runnable onClosed) {
        if (mMenuOpenCloseListener != null) {
            mMenuOpenCloseListener.menuClose(mBottom.getHeight());
        }
        super.close(animate, onClosed);
    }

    public void setProgress(int max, int min, int progress) {
        mMaxValue = max;
        mMinValue = min;
        mCurProgress = progress;
    }

    public void initWindowReadProgress(LayoutCore core, boolean byPage, int min, int step) {
        mProgress.init(core, byPage, min, step);
        mMinValue = min;
        mMaxValue = WindowReadProgress.PERCENT_MAX;
        refreshChapUI();
    }

    /** Shows the position the book is at now. */
    public void refreshChapUI() {
        mProgress.refresh();
        mCurProgress = mProgress.getValue();
    }

    public void onChangeDivideStatus(int percent) {
        mProgress.onChangeDivideStatus(percent);
    }

    public void setListenerChangeSeek(SeekChangeListener listener) {
        mProgress.setListenerChangeSeek(listener);
    }

    public void setListenerSeekBtnClick(ListenerSeekBtnClick listener) {
        mProgress.setListenerSeekBtnClick(listener);
    }

    /** Clicks on the previous and next chapter and reset buttons, tagged "Pre", "Next" and "Reset". */
    public void setPreNextClickListener(OnClickListener listener) {
        mProgress.setOnClickListener(listener);
    }

    /** Whether there is a jump to go back from. */
    public void setResetButtonStatus(boolean enabled) {
        mProgress.setResetEnabled(enabled);
    }

    public void setIdeaOnClickListener(OnClickListener listener) {
        mIdea.setOnClickListener(listener);
    }

    public void setIdeaEntranceVisibility(int visibility) {
        mIdea.setVisibility(visibility);
    }

    public void setListenerBright(ListenerBright listener) {
        mListenerBright = listener;
    }

    public void setMenuOpenCloseListener(MenuOpenCloseListener listener) {
        mMenuOpenCloseListener = listener;
    }

    /** Told when the entry of a playing audio book shows and is tapped. */
    public void setAudioShowClickListener(PlayTrendsView.AudioShowClickListener listener) {
        mAudioShowClickListener = listener;
    }

    public void setAddBkVisible(boolean visible) {
        findAction(18).setVisibility(visible ? VISIBLE : GONE);
    }

    /** A magazine offers its back issues. */
    public void isMagazine(boolean magazine) {
        findAction(10).setVisibility(magazine ? VISIBLE : GONE);
    }

    public boolean isGiftShown() {
        return mGiftOn && isShown();
    }
}
