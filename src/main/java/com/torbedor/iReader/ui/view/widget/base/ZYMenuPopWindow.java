/*
 * Shows a focusable popup holding a list of menu items, each a text row with an optional left
 * icon. setData replaces the items and show places the popup at a point in the anchor's window. A
 * row click closes the popup, then passes the row to the listener with the item's menu id as its
 * id; an outside touch also closes it.
 */
package com.torbedor.iReader.ui.view.widget.base;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A small menu that pops up where the user long-pressed. A click on an item reports the item's
 * menu id as the row id, then closes the menu.
 */
public class ZYMenuPopWindow extends BasePopupWindow {

    private ListView listView;
    private final List<MenuItem> items = new ArrayList<MenuItem>();
    private AdapterView.OnItemClickListener itemClickListener;

    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // This id is what the click listener receives as its id argument.
            return items.get(position).mId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Every row is a TextView built below, so a recycled view can be cast directly.
            TextView tv = (TextView) convertView;
            if (tv == null) {
                Context context = parent.getContext();
                tv = new TextView(context);
                int padding = Util.dipToPixel(context, 12);
                tv.setPadding(padding, padding, padding, padding);
                tv.setTextColor(Color.BLACK);
            }
            MenuItem item = items.get(position);
            tv.setText(item.mName);
            // An image id of 0 leaves the row without an icon.
            tv.setCompoundDrawablesWithIntrinsicBounds(item.mImageId, 0, 0, 0);
            return tv;
        }
    };

    /** A menu of its own list when contentView is null. */
    public ZYMenuPopWindow(View contentView, int width, int height) {
        // The popup is always focusable; without a content view it holds a new ListView built on
        // the app context.
        super(contentView == null ? new ListView(APP.getAppContext()) : contentView, width, height, true);
        // Called here rather than from the base constructor, because the adapter and item list are
        // field initializers that are set only after super returns.
        onCreate(getContentView());
    }

    @Override
    public void onCreate(View contentView) {
        listView = contentView instanceof ListView ? (ListView) contentView : new ListView(contentView.getContext());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The menu is already closed when the listener runs.
                dismiss();
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(parent, view, position, id);
                }
            }
        });
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        setTheme();
    }

    public void setData(List<MenuItem> data) {
        // The items are copied into this menu's own list; null just empties the menu.
        items.clear();
        if (data != null) {
            items.addAll(data);
        }
        adapter.notifyDataSetChanged();
    }

    public void setOnItemClick(AdapterView.OnItemClickListener listener) {
        itemClickListener = listener;
    }

    /** Shows the menu at x, y of the anchor's window. */
    public void show(View anchor, int gravity, int x, int y) {
        // A gravity of 0 means top-left, so x and y count from the window's top-left corner.
        showAtLocation(anchor, gravity == 0 ? Gravity.TOP | Gravity.LEFT : gravity, x, y);
    }

    @Override
    public void setTheme() {
        if (listView != null) {
            listView.setBackgroundColor(Color.WHITE);
        }
    }

    @Override
    public void dismissWindow(View view, MotionEvent event) {
        // The base interceptor returns false, so every touch still goes on to the popup after this
        // check.
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            dismiss();
        }
    }
}
