/*
 * Builds a vertical pop-up list of four text items in code, each labelled from ITEM_TEXTS and
 * tagged with the Integer at the same index of ITEM_TAGS. All items share one click listener that
 * hands the clicked view to the MenuClickListener, so the receiver reads the tag to tell the items
 * apart. The caller places the list itself through getRootView().
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.tools.Util;

import app.bookshelf.MenuClickListener;

/**
 * 书架“添加”菜单：书城推荐、我的书籍、本机导入、WLAN传书。
 * Each item carries its action id as an Integer tag (7, 10, 9, 8) for the MenuClickListener.
 */
public class BookShelfMenuHelper {

    /**
     * ITEM_TAGS and ITEM_TEXTS are parallel arrays read at the same index; the loop runs over
     * ITEM_TAGS' length, so both must keep the same length and order.
     */
    private static final int[] ITEM_TAGS = {7, 10, 9, 8};
    private static final int[] ITEM_TEXTS = {R.string.bookshelf_menu_recommend, R.string.bookshelf_menu_cloud,
            R.string.bookshelf_menu_local, R.string.bookshelf_menu_wifi};

    private LinearLayout rootView;
    private MenuClickListener menuClickListener;

    public BookShelfMenuHelper(Context context) {
        rootView = new LinearLayout(context);
        rootView.setOrientation(LinearLayout.VERTICAL);
        rootView.setBackgroundResource(R.drawable.pop_list_shadow);
        int height = Util.dipToPixel2(context, 48);
        int padding = Util.dipToPixel2(context, 20);
        // The listener field is read at click time, so setIBottomClickListener may be called after
        // construction; clicks before that do nothing.
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuClickListener != null) {
                    menuClickListener.onClick(v);
                }
            }
        };
        for (int i = 0; i < ITEM_TAGS.length; i++) {
            TextView item = new TextView(context);
            item.setText(ITEM_TEXTS[i]);
            item.setTag(ITEM_TAGS[i]);
            item.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            item.setTextColor(context.getResources().getColor(R.color.color_common_text_primary));
            item.setGravity(Gravity.CENTER_VERTICAL);
            item.setPadding(padding, 0, padding, 0);
            item.setOnClickListener(click);
            // Each item wraps its text in width and is 48 dp high, converted to pixels above.
            rootView.addView(item, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, height));
        }
    }

    public View getRootView() {
        return rootView;
    }

    /**
     * Replaces any earlier listener; null silences the items.
     */
    public void setIBottomClickListener(MenuClickListener listener) {
        menuClickListener = listener;
    }
}
