/*
 * Builds five stacked TextViews in code and fills them all at once through setText, which joins
 * some of its arguments into combined lines.
 */
package com.torbedor.iReader.online.ui.booklist;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 书单列表一项的文字：书单名；创建者与等级；标签；简介（两行）；书数、收藏数、赞数
 */
public class BookListItemTextView extends LinearLayout {

    private final TextView nameView;
    private final TextView ownerView;
    private final TextView tagsView;
    private final TextView descriptionView;
    private final TextView countView;

    public BookListItemTextView(Context context) {
        this(context, null);
    }

    public BookListItemTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Creation order is display order: name, owner with level, tags, description, counts. Only
        // the description may wrap to two lines, and every line ends in an ellipsis when cut.
        nameView = addLine(context, 16, Color.rgb(34, 34, 34), 1);
        ownerView = addLine(context, 12, Color.rgb(153, 153, 153), 1);
        tagsView = addLine(context, 12, Color.rgb(153, 153, 153), 1);
        descriptionView = addLine(context, 13, Color.rgb(102, 102, 102), 2);
        countView = addLine(context, 12, Color.rgb(153, 153, 153), 1);
    }

    private TextView addLine(Context context, int sizeSp, int color, int maxLines) {
        TextView view = new TextView(context);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        view.setTextColor(color);
        view.setMaxLines(maxLines);
        view.setEllipsize(TextUtils.TruncateAt.END);
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return view;
    }

    /**
     * Values arrive preformatted and only the count line gets labels: count "12", favNum "3" and
     * like "5" show as "12  收藏 3  赞 5". A null in a joined line shows as the text null.
     */
    public void setText(String name, String owner, String tags, String description, String count, String level,
            String favNum, String like) {
        nameView.setText(name);
        ownerView.setText(owner + "  " + level);
        tagsView.setText(tags);
        descriptionView.setText(description);
        countView.setText(count + "  收藏 " + favNum + "  赞 " + like);
    }
}
