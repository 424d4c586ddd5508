package com.torbedor.iReader.read.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.LinearLayout;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.ui.window.ListenerMenuBar;
import com.torbedor.iReader.ui.window.WindowControl;
import com.vellelor.xincao.midu.R;

/**
 * The comic reader's share list, under the top bar at the right: sharing the page now shown (as a
 * picture, to any app that takes one), update notices (21), the page's bookmark (3 add, 16
 * delete), the book's circle (8, with the count of new posts) and rewarding the author (12). A
 * pick other than sharing goes to the menu bar's listener with the list's window id.
 */
public class ReadShareMenu {

    public static final int WINDOW_ID = 900000007;
    private static final int ITEM_SHARE = -1;

    private final int mBookId;

    public ReadShareMenu(int bookId) {
        mBookId = bookId;
    }

    /** New posts in the book's circle since it was last opened from the reader. */
    public static int getCircleRecentCount(int bookId) {
        return ReadMenuMore.getCircleRecentCount(bookId);
    }

    public void init(final Activity activity, final WindowControl control, final ListenerMenuBar listener, boolean canUpdate,
                     boolean isUpdateNotifyOn, boolean showCircle, boolean showReward, final int top, int width,
                     final Bitmap page, boolean hasBookMark) {
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(0xF0303030);
        if (page != null && !page.isRecycled()) {
            ReadMenuMore.item(activity, list, ITEM_SHARE, activity.getString(R.string.win_hl_share));
        }
        if (canUpdate) {
            ReadMenuMore.item(activity, list, 21, activity.getString(isUpdateNotifyOn ? R.string.win_more_update_on : R.string.win_more_update_off));
        }
        ReadMenuMore.item(activity, list, hasBookMark ? 16 : 3, activity.getString(hasBookMark ? R.string.win_more_mark_delete : R.string.win_more_mark_add));
        if (showCircle && mBookId != 0) {
            int count = getCircleRecentCount(mBookId);
            ReadMenuMore.item(activity, list, 8, count > 0 ? activity.getString(R.string.win_more_circle_count, count)
                    : activity.getString(R.string.win_more_circle));
        }
        if (showReward && mBookId != 0) {
            ReadMenuMore.item(activity, list, 12, activity.getString(R.string.win_more_reward));
        }
        ReadMenuMore.show(activity, control, WINDOW_ID, list, top, width, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                control.dissmiss(WINDOW_ID);
                int id = (Integer) v.getTag();
                if (id == ITEM_SHARE) {
                    share(activity, page);
                } else if (listener != null) {
                    listener.onMenuBar(WINDOW_ID, id, (int) v.getX(), top);
                }
            }
        });
    }

    /** The page goes into the picture store and from there to the app the reader picks. */
    private static void share(Activity activity, Bitmap page) {
        try {
            String uri = MediaStore.Images.Media.insertImage(activity.getContentResolver(), page, "share", null);
            if (uri == null) {
                APP.showToast(R.string.share_fail);
                return;
            }
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("image/*");
            send.putExtra(Intent.EXTRA_STREAM, Uri.parse(uri));
            activity.startActivity(Intent.createChooser(send, activity.getString(R.string.win_hl_share)));
        } catch (Exception e) {
            APP.showToast(R.string.share_fail);
        }
    }
}
