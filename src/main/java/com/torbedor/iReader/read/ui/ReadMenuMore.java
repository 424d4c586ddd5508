package com.torbedor.iReader.read.ui;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.read.Book.AbstractBook;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.window.ListenerMenuBar;
import com.torbedor.iReader.ui.window.WindowControl;
import com.torbedor.iReader.ui.window.WindowSite;
import com.vellelor.xincao.midu.R;

/**
 * The reader menu's "more" list, under the top bar at the right: update notices (21), the
 * bookmark of the page (3 add, 16 delete), ideas on the page (14 hide, 15 show), the book's circle
 * (8, with the count of new posts) and rewarding the author (12). A pick goes to the menu bar's
 * listener with the list's window id.
 */
public class ReadMenuMore {

    public static final int WINDOW_ID = 900000006;

    private final AbstractBook mBook;

    public ReadMenuMore(AbstractBook book) {
        mBook = book;
    }

    /** New posts in the book's circle since it was last opened from the reader. */
    public static int getCircleRecentCount(int bookId) {
        return SPHelper.getInstance().getInt("circle_recent_count" + bookId, 0);
    }

    public void init(Activity activity, final WindowControl control, final ListenerMenuBar listener, boolean canUpdate,
                     boolean isUpdateNotifyOn, boolean showCircle, boolean showReward, final int top, int width,
                     boolean hasBookMark, boolean showIdeaSwitch) {
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(0xF0303030);
        if (canUpdate) {
            item(activity, list, 21, activity.getString(isUpdateNotifyOn ? R.string.win_more_update_on : R.string.win_more_update_off));
        }
        item(activity, list, hasBookMark ? 16 : 3, activity.getString(hasBookMark ? R.string.win_more_mark_delete : R.string.win_more_mark_add));
        if (showIdeaSwitch) {
            boolean ideasOn = SPHelper.getInstance().isIdeaSwitchOn();
            item(activity, list, ideasOn ? 14 : 15, activity.getString(ideasOn ? R.string.win_more_idea_hide : R.string.win_more_idea_show));
        }
        int bookId = mBook == null || mBook.getBookItem() == null ? 0 : mBook.getBookItem().mBookID;
        if (showCircle && bookId != 0) {
            int count = getCircleRecentCount(bookId);
            item(activity, list, 8, count > 0 ? activity.getString(R.string.win_more_circle_count, count)
                    : activity.getString(R.string.win_more_circle));
        }
        if (showReward && bookId != 0) {
            item(activity, list, 12, activity.getString(R.string.win_more_reward));
        }
        show(activity, control, WINDOW_ID, list, top, width, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                control.dissmiss(WINDOW_ID);
                if (listener != null) {
                    listener.onMenuBar(WINDOW_ID, (Integer) v.getTag(), (int) v.getX(), top);
                }
            }
        });
    }

    /** Shows the list under the top bar at the right; a tap on a row goes to onPick. */
    static void show(Activity activity, WindowControl control, int windowId, LinearLayout list, int top, int width,
                     View.OnClickListener onPick) {
        list.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        WindowSite window = new WindowSite(activity, screenWidth - width, top, width, list.getMeasuredHeight());
        window.setBodyView(list);
        window.setWindowPivotY(0f, 1f);
        for (int i = 0; i < list.getChildCount(); i++) {
            list.getChildAt(i).setOnClickListener(onPick);
        }
        control.show(windowId, window);
    }

    static void item(Activity activity, LinearLayout list, int id, String name) {
        TextView tv = new TextView(activity);
        tv.setText(name);
        tv.setTag(id);
        tv.setTextColor(0xFFFFFFFF);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        int pad = Util.dipToPixel2(12);
        tv.setPadding(pad, pad, pad, pad);
        list.addView(tv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
