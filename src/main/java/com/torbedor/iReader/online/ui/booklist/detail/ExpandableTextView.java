/*
 * A TextView whose line limit follows two flags, expanded and fromDetail. Each setter recomputes
 * the limit through applyLines.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 书籍推荐语：书单详情里收起时显示 MIN_LINE_NUM 行，展开时最多 MAX_LINE_NUM 行；
 * 编辑书单时（setFromDeail(false)）全部显示。
 */
public class ExpandableTextView extends TextView {

    public static final int MAX_LINE_NUM = 100;
    public static final int MIN_LINE_NUM = 3;

    private boolean isExpanded;
    /**
     * Defaults to true, so the blurb is collapsed unless it is told otherwise.
     */
    private boolean fromDetail = true;

    /**
     * The constructors do not call applyLines, so the layout's own maxLines applies until a setter
     * runs.
     */
    public ExpandableTextView(Context context) {
        super(context);
    }

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFromDeail(boolean fromDetail) {
        this.fromDetail = fromDetail;
        applyLines();
    }

    public void setIsExpanded(boolean expanded) {
        isExpanded = expanded;
        applyLines();
    }

    public boolean isExpanded() {
        return isExpanded;
    }

    public void changeExpandStatus() {
        setIsExpanded(!isExpanded);
    }

    private void applyLines() {
        // For example, detail mode collapsed gives 3 lines, detail mode expanded gives 100, and
        // fromDetail false gives 100 whatever the expanded flag is.
        setMaxLines(!fromDetail || isExpanded ? MAX_LINE_NUM : MIN_LINE_NUM);
    }
}
