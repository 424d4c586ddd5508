package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.vellelor.xincao.midu.R;

import java.util.ArrayList;

/**
 * The reader's menu: a bar at the top with the reader's actions and the menu items at the bottom.
 * The actions go to the {@link ListenerMenuBar} with their ids: 1 back, 2 search, 3 bookmark,
 * 4 more, 5 eye protection (7 on a long press), 9 read aloud, 10 back issues, 18 add to the
 * bookshelf, 19 night, 22 gift, 38 automatic buying. Touches between the bars go to the page.
 */
public class WindowMenu_Bar extends WindowMenu {

    /** Told when an item with a red point is shown. */
    public interface IRedPointListener {
        void onViewShow(int menuItemId, View redPoint);
    }

    protected final LinearLayout mTopBar;
    private final ArrayList<FrameLayout> mActions = new ArrayList<FrameLayout>();
    private ListenerMenuBar mListenerMenuBar;
    private IRedPointListener mRedPointListener;
    protected ListenerBright mListenerBright;
    protected TextView mNight;
    private boolean mNightOn;

    public WindowMenu_Bar(Context context) {
        super(context);
        mTopBar = WindowViews.row(context, null);
        mTopBar.setBackgroundColor(WindowViews.PANEL_BG);
        mTopBar.setClickable(true);
        action(1, R.string.menu_back);
        action(18, R.string.menu_add_shelf).setVisibility(GONE);
        action(38, R.string.win_auto_buy).setVisibility(GONE);
        action(10, R.string.win_magazine).setVisibility(GONE);
        action(22, R.string.win_gift).setVisibility(GONE);
        action(2, R.string.win_search);
        action(3, R.string.win_mark);
        action(9, R.string.play_tts);
        action(5, R.string.win_eye_protect);
        mNight = (TextView) action(19, R.string.menu_night).getChildAt(0);
        action(4, R.string.menu_read_more);
        refreshEyeProtectImage();
    }

    /** A top-bar action with its id, and a hidden red point over it. */
    protected FrameLayout action(final int id, int nameId) {
        Context context = getContext();
        FrameLayout box = new FrameLayout(context);
        TextView tv = WindowViews.label(context, WindowViews.str(context, nameId), null);
        tv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onAction(id, v);
            }
        });
        if (id == 5) {
            tv.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    onAction(7, v);
                    return true;
                }
            });
        }
        box.addView(tv);
        View dot = new View(context);
        dot.setBackgroundColor(WindowViews.ACCENT);
        int size = Util.dipToPixel2(6);
        box.addView(dot, new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.END));
        dot.setVisibility(GONE);
        box.setTag(id);
        mTopBar.addView(box, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        mActions.add(box);
        return box;
    }

    protected FrameLayout findAction(int id) {
        for (FrameLayout box : mActions) {
            if ((Integer) box.getTag() == id) {
                return box;
            }
        }
        return null;
    }

    protected void onAction(int id, View v) {
        if (id == 19 && mListenerBright != null) {
            setNightCheck(!mNightOn);
            mListenerBright.onSwitchNight(mNightOn);
            return;
        }
        if (mListenerMenuBar != null) {
            int[] loc = new int[2];
            v.getLocationInWindow(loc);
            mListenerMenuBar.onMenuBar(getId(), id, loc[0], loc[1] + v.getHeight());
        }
    }

    @Override
    public void build(int id) {
        super.build(id);
        RelativeLayout.LayoutParams top = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        top.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        addView(mTopBar, top);
        if (mRedPointListener != null) {
            for (FrameLayout box : mActions) {
                mRedPointListener.onViewShow((Integer) box.getTag(), box.getChildAt(1));
            }
        }
    }

    /** Whether the point, in the window's coordinates, is on one of the bars. */
    @Override
    public boolean contains(float x, float y) {
        return hit(mTopBar, x, y) || super.contains(x, y);
    }

    public View getTopView() {
        return mTopBar;
    }

    /** The top bar sits below a status bar of this height. */
    public void setBarPadding(int padding) {
        mTopBar.setPadding(0, padding, 0, 0);
    }

    public void setListenerMenuBar(ListenerMenuBar listener) {
        mListenerMenuBar = listener;
    }

    public void setIRedPointListener(IRedPointListener listener) {
        mRedPointListener = listener;
    }

    public void setNightCheck(boolean night) {
        mNightOn = night;
        WindowViews.select(mNight, night);
    }

    public void refreshWhenNightChanged() {
        setNightCheck(ConfigMgr.getInstance().getReadConfig().isNightMode());
        refreshEyeProtectImage();
    }

    /** The eye-protect action shows whether eye protection is on. */
    public void refreshEyeProtectImage() {
        boolean on = ConfigMgr.getInstance().getReadConfig().mProtectEyes;
        TextView eye = (TextView) findAction(5).getChildAt(0);
        eye.setCompoundDrawablesWithIntrinsicBounds(0, on ? R.drawable.menu_eyes_icon2 : R.drawable.menu_eyes_icon1, 0, 0);
        WindowViews.select(eye, on);
    }

    /** Lays the bars out again, e.g. after the window's size changed. */
    public void fixProtectEyePosition() {
        mTopBar.requestLayout();
    }

    public void goneTTS() {
        findAction(9).setVisibility(GONE);
    }

    public void GonePackOrder() {
        findAction(38).setVisibility(GONE);
    }

    public void VISIBLEPackOrder() {
        findAction(38).setVisibility(VISIBLE);
    }
}
