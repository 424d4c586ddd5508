package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torbedor.iReader.View.box.listener.ListenerSeek;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.voice.media.VoicePlayer;
import com.vellelor.xincao.midu.R;

import java.util.ArrayList;

/**
 * The comic reader's menu: the reader's top bar with a download action (34, the number of the
 * comic's unfinished downloads on its point), share and more (36: share, update notice, bookmark,
 * circle, reward), add to the bookshelf (18) and gift (22) when the
 * comic has gifts, an entry to the audio playing now; at the bottom the chapter and page with a
 * page seek bar, previous chapter, undo and next chapter, and the menu items in rows of setCol items (15 danmu and 14 night show
 * whether they are on).
 */
public class WindowCartoonRead extends WindowMenu_Bar {

    private final boolean mGiftSwitchOn;
    private int mCol = 4;
    private int mBasePaddingBottom = -1;
    private boolean mDanmuOn;
    private IWindowMenu mMenuListener;
    private ListenerSeek mListenerSeek;
    private OnClickListener mChapterClickListener;
    private PlayTrendsView.AudioShowClickListener mAudioListener;

    private final LinearLayout mMenuGrid;
    private final ArrayList<TextView> mMenuButtons = new ArrayList<TextView>();
    private final TextView mChapName;
    private final TextView mPagePercent;
    private final LinearLayout mRemind;
    private final SeekBar mSeek;
    private final TextView mReset;
    private final PlayTrendsView mAudioView;

    public WindowCartoonRead(Context context, String bookId, boolean giftSwitchOn) {
        super(context);
        mGiftSwitchOn = giftSwitchOn;
        findAction(22).setVisibility(giftSwitchOn ? VISIBLE : GONE);
        findAction(2).setVisibility(GONE);
        findAction(9).setVisibility(GONE);
        action(34, R.string.download);
        action(36, R.string.win_hl_share);

        mAudioView = new PlayTrendsView(context);
        int size = Util.dipToPixel2(24);
        mTopBar.addView(mAudioView, 0, new LinearLayout.LayoutParams(size, size));
        mAudioView.setVisibility(GONE);
        mAudioView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAudioListener != null) mAudioListener.onClick();
            }
        });

        mRemind = WindowViews.row(context, mBottom);
        mChapName = WindowViews.label(context, "", mRemind);
        mPagePercent = WindowViews.label(context, "", mRemind);
        mRemind.setVisibility(INVISIBLE);
        LinearLayout seekRow = WindowViews.row(context, mBottom);
        mSeek = WindowViews.seek(context, 100, 0, new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && mListenerSeek != null) mListenerSeek.adjust(seekBar, progress, seekBar.getMax());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mListenerSeek != null) mListenerSeek.onSeek(seekBar, seekBar.getProgress(), seekBar.getMax());
            }
        }, seekRow);
        LinearLayout chapters = WindowViews.row(context, mBottom);
        OnClickListener click = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mChapterClickListener != null) mChapterClickListener.onClick(v);
            }
        };
        WindowViews.button(context, WindowViews.str(context, R.string.win_chap_prev), "Pre", click, chapters);
        mReset = WindowViews.button(context, WindowViews.str(context, R.string.win_reset), "Reset", click, chapters);
        WindowViews.button(context, WindowViews.str(context, R.string.win_chap_next), "Next", click, chapters);
        setResetButtonStatus(false);
        mMenuGrid = new LinearLayout(context);
        mMenuGrid.setOrientation(LinearLayout.VERTICAL);
        mBottom.addView(mMenuGrid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setCol(int col) {
        mCol = Math.max(1, col);
    }

    @Override
    public void setIWindowMenu(IWindowMenu menu) {
        super.setIWindowMenu(menu);
        mMenuListener = menu;
    }

    /** The items in rows of setCol. */
    @Override
    public void setMenus(ArrayList<MenuItem> menus) {
        mMenuGrid.removeAllViews();
        mMenuButtons.clear();
        LinearLayout row = null;
        for (int i = 0; i < menus.size(); i++) {
            if (i % mCol == 0) row = WindowViews.row(getContext(), mMenuGrid);
            final MenuItem item = menus.get(i);
            TextView tv = WindowViews.button(getContext(), item.mName, item, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mMenuListener != null) mMenuListener.onClickItem(item, v);
                }
            }, row);
            mMenuButtons.add(tv);
        }
        for (int i = menus.size() % mCol; row != null && i > 0 && i < mCol; i++) {
            WindowViews.label(getContext(), "", row);
        }
        refreshWhenNightChanged();
        setCartoonDanmuCheck(mDanmuOn);
    }

    private TextView findMenu(int id) {
        for (TextView tv : mMenuButtons) {
            if (((MenuItem) tv.getTag()).mId == id) return tv;
        }
        return null;
    }

    public void setCartoonDanmuCheck(boolean on) {
        mDanmuOn = on;
        TextView danmu = findMenu(15);
        if (danmu != null) WindowViews.select(danmu, on);
    }

    /** The night item follows the night mode setting. */
    public void refreshWhenNightChanged() {
        TextView night = findMenu(14);
        if (night != null) WindowViews.select(night, ConfigMgr.getInstance().getReadConfig().isNightMode());
    }

    /** Leaves room at the bottom for the navigation bar of a landscape screen. */
    public void setNeedAdjustPadding(boolean need) {
        if (mBasePaddingBottom < 0) mBasePaddingBottom = mBottom.getPaddingBottom();
        int extra = need ? Util.dipToPixel2(48) : 0;
        mBottom.setPadding(mBottom.getPaddingLeft(), mBottom.getPaddingTop(), mBottom.getPaddingRight(), mBasePaddingBottom + extra);
    }

    public boolean isGiftShown() {
        return mGiftSwitchOn && findAction(22).getVisibility() == VISIBLE;
    }

    public void setAddBkVisible(boolean visible) {
        findAction(18).setVisibility(visible ? VISIBLE : GONE);
    }

    /** The add-to-shelf action is gone once the comic is on the shelf. */
    public void updateIvAddBookshelf() {
        setAddBkVisible(false);
    }

    /** The number of this comic's unfinished downloads, on the download action's point. */
    public void changeDownloadNum(int num) {
        FrameLayout box = findAction(34);
        TextView label = (TextView) box.getChildAt(0);
        label.setText(WindowViews.str(getContext(), R.string.download) + (num > 0 ? "(" + num + ")" : ""));
        box.getChildAt(1).setVisibility(num > 0 ? VISIBLE : GONE);
    }

    /** Shows the entry of the audio playing now, if any; the listener hears of its first showing. */
    public void setAudioShowClickListener(PlayTrendsView.AudioShowClickListener listener) {
        mAudioListener = listener;
        boolean playing = VoicePlayer.getInstance().getCurPlayTasker() != null;
        mAudioView.setVisibility(playing ? VISIBLE : GONE);
        if (playing) {
            mAudioView.startAnim();
            if (listener != null) listener.onFirstVisible();
        }
    }

    /** The seek bar covers the pages of the chapter (times 100, so that short chapters move smoothly). */
    public void initWindowReadProgress(int pageCount, int min, int current, int step) {
        mSeek.setMax(Math.max(min, pageCount) * 100);
        mSeek.setProgress(current * 100);
    }

    public void setListenerSeek(ListenerSeek listener) {
        mListenerSeek = listener;
    }

    /** Undo (back to where the menu was opened) is offered once the reader moved away. */
    public void setResetButtonStatus(boolean enable) {
        mReset.setEnabled(enable);
        mReset.setAlpha(enable ? 1f : 0.4f);
    }

    /** Told of the chapter buttons, tagged "Pre", "Reset" and "Next". */
    @Override
    public void setOnClickListener(OnClickListener l) {
        mChapterClickListener = l;
    }

    public void setRemindVisible(int visibility) {
        mRemind.setVisibility(visibility);
    }

    public void setProgressParam(int pageCount, int min, int current) {
        initWindowReadProgress(pageCount, min, current, 1);
    }

    public void setChapName(String name) {
        mChapName.setText(name == null ? "" : name);
    }

    public void setPagePercent(int page, int pageCount) {
        mPagePercent.setText(page + "/" + pageCount);
    }
}
