package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Core.Class.TwoPointF;
import com.vellelor.xincao.midu.R;

/**
 * The popup over selected text. Its actions reach the listener by id: 0 underline, 1 to 4 the
 * highlight colours, 5 erase (when the selection is highlighted already), 6 note, 7 copy, 8 report
 * an error, 9 share, 10 dictionary. With a dictionary installed, the selected word shows with
 * look-ups tagged 3 (encyclopedia), 4 (iciba) and 5 (youdao) for the dictionary listener.
 */
public class WindowReadHighlight extends AbsWindow {

    public interface OnHighlightClickListener {
        void onClick(int id);
    }

    /** The highlight colours of actions 1 to 4. */
    private static final int[] COLORS = {-36352, -11093194, -12408335, -6004769};

    /** 1 when no dictionary is installed (the reader offers to install one), 0 when one is. */
    public static int mInstallDictStatus;

    public boolean noPaddingTop;

    private final LinearLayout mBody;
    private final TextView mRubber;
    private final LinearLayout mColors;
    private final LinearLayout mDict;
    private final TextView mDictText;
    private final TextView mDictButton;
    private OnHighlightClickListener mListener;
    private OnClickListener mDictListener;
    private int mLeft;
    private int mTop;
    private int mWidth;

    public WindowReadHighlight(Context context, TwoPointF points, int x, int y, int width, int height, int type) {
        super(context);
        mInstallDictStatus = 1;
        mLeft = x;
        mTop = y;
        mWidth = width;
        mBody = WindowViews.panel(context);
        OnClickListener click = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onClick((Integer) v.getTag());
                }
                close();
            }
        };
        mColors = WindowViews.row(context, mBody);
        for (int i = 0; i < COLORS.length; i++) {
            WindowViews.button(context, " ", i + 1, click, mColors).setBackgroundColor(COLORS[i]);
        }
        mRubber = WindowViews.button(context, WindowViews.str(context, R.string.win_hl_delete), 5, click, mColors);
        mRubber.setVisibility(GONE);
        LinearLayout actions = WindowViews.row(context, mBody);
        WindowViews.button(context, WindowViews.str(context, R.string.win_hl_line), 0, click, actions);
        WindowViews.button(context, WindowViews.str(context, R.string.win_hl_note), 6, click, actions);
        WindowViews.button(context, WindowViews.str(context, R.string.win_hl_copy), 7, click, actions);
        WindowViews.button(context, WindowViews.str(context, R.string.win_hl_share), 9, click, actions);
        WindowViews.button(context, WindowViews.str(context, R.string.win_hl_error), 8, click, actions);
        mDictButton = WindowViews.button(context, WindowViews.str(context, R.string.win_hl_dict), 10, click, actions);
        mDict = WindowViews.row(context, mBody);
        mDictText = WindowViews.label(context, "", mDict);
        OnClickListener lookUp = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDictListener != null) {
                    mDictListener.onClick(v);
                }
                close();
            }
        };
        WindowViews.button(context, WindowViews.str(context, R.string.win_dict_baike), 3, lookUp, mDict);
        WindowViews.button(context, WindowViews.str(context, R.string.win_dict_iciba), 4, lookUp, mDict);
        WindowViews.button(context, WindowViews.str(context, R.string.win_dict_youdao), 5, lookUp, mDict);
        mDict.setVisibility(GONE);
    }

    @Override
    public void build(int id) {
        super.build(id);
        enableAnimation();
        LayoutParams lp = new LayoutParams(mWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = mLeft;
        lp.topMargin = mTop;
        addRoot(mBody);
        mBody.setLayoutParams(lp);
    }

    @Override
    protected boolean contains(float x, float y) {
        Rect rect = new Rect(mBody.getLeft(), mBody.getTop(), mBody.getRight(), mBody.getBottom());
        return rect.contains((int) x, (int) y);
    }

    public void setListener(OnHighlightClickListener listener) {
        mListener = listener;
    }

    public void setDictListener(OnClickListener listener) {
        mDictListener = listener;
    }

    /** Whether the dictionary action was shown to the user before; the action stands out until then. */
    public void setDictGuide(boolean shown) {
        WindowViews.select(mDictButton, !shown);
    }

    /** Offers erasing, for a selection that is highlighted. */
    public void setShowRubber(boolean show) {
        mRubber.setVisibility(show ? VISIBLE : GONE);
    }

    /** Marks the colour in use. */
    public void setPaintColor(int color) {
        for (int i = 0; i < COLORS.length; i++) {
            ((TextView) mColors.getChildAt(i)).setText(COLORS[i] == color ? "\u2713" : " ");
        }
    }

    /** Whether the popup takes the keys, e.g. while a selection is being made. */
    public void enableFocus() {
        setFocusableInTouchMode(true);
        requestFocus();
    }

    public void disableFocus() {
        setFocusable(false);
    }

    /** The selected word, for the installed dictionary. */
    public void setDictText(String text, PluginRely.IDict engine) {
        mInstallDictStatus = 0;
        mDictText.setText(text);
        mDict.setVisibility(text == null || text.length() == 0 ? GONE : VISIBLE);
    }

    /**
     * Places the popup by the selection: above it when there is room under the top padding, else
     * below it, and inside the screen.
     */
    public void setParams(int x, int y, int width, int height, TwoPointF points, int screenWidth, int screenHeight,
                          int type, int deltaY, int padding) {
        mBody.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(screenHeight, MeasureSpec.AT_MOST));
        int bodyHeight = mBody.getMeasuredHeight();
        float upper = Math.min(points.mPoint1.y, points.mPoint2.y);
        float lower = Math.max(points.mPoint1.y, points.mPoint2.y);
        int top = (int) upper - bodyHeight - deltaY;
        if (top < padding) {
            top = Math.min((int) lower + deltaY, screenHeight - bodyHeight);
        }
        LayoutParams lp = (LayoutParams) mBody.getLayoutParams();
        if (lp != null) {
            lp.width = width;
            lp.leftMargin = Math.max(0, Math.min(x, screenWidth - width));
            lp.topMargin = Math.max(0, top);
            mBody.setLayoutParams(lp);
        }
    }
}
