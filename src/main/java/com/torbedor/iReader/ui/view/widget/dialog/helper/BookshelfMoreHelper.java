/*
 * Shows two tappable text rows in a dialog, each tagged with its edit action id. A tap closes the
 * dialog and then hands the tapped view to the shelf's edit listener, which reads the id from the
 * view's tag.
 */
package com.torbedor.iReader.ui.view.widget.dialog.helper;

import android.app.Activity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.bookshelf.ui.ShelfCallback;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;

/**
 * 书架编辑栏的“更多”：书籍详情、添加到桌面。
 * Each choice carries its edit action id as an Integer tag (3, 11) and goes to the shelf's
 * ShelfCallback.OnEditClickListener after the dialog closes.
 */
public class BookshelfMoreHelper {

    /**
     * Parallel to ITEM_TEXTS: row i shows ITEM_TEXTS[i] and carries ITEM_TAGS[i]. The loop runs
     * over ITEM_TAGS, so ITEM_TEXTS needs at least as many entries.
     */
    private static final int[] ITEM_TAGS = {3, 11};
    private static final int[] ITEM_TEXTS = {R.string.bookshelf_more_detail, R.string.bookshelf_more_shortcut};

    private Activity activity;
    private ShelfCallback.OnEditClickListener listener;
    /**
     * One controller per helper. The click listener dismisses through it, so it must be the same
     * controller that showed the dialog.
     */
    private AlertDialogController controller = new AlertDialogController();

    public BookshelfMoreHelper(Activity activity, ShelfCallback.OnEditClickListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void show() {
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        // 24dp of padding at each side of a row; each row fills the width and is 52dp tall.
        int padding = Util.dipToPixel2(activity, 24);
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed before the listener runs, so anything the listener opens appears with
                // this dialog already gone.
                controller.dismiss();
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        };
        for (int i = 0; i < ITEM_TAGS.length; i++) {
            TextView item = new TextView(activity);
            item.setText(ITEM_TEXTS[i]);
            item.setTag(ITEM_TAGS[i]);
            item.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            item.setTextColor(activity.getResources().getColor(R.color.color_common_text_primary));
            item.setGravity(Gravity.CENTER_VERTICAL);
            item.setPadding(padding, 0, padding, 0);
            item.setOnClickListener(click);
            content.addView(item, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    Util.dipToPixel2(activity, 52)));
        }
        controller.showDialog(activity, content, null, true, false);
    }
}
