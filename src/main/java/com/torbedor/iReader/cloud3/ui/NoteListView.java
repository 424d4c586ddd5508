/*
 * Draws a floating date header over the top of a note list whose adapter is a NoteListAdapter.
 * After the normal child drawing, dispatchDraw finds the first visible child tagged as a label
 * row. It uses that row's height as the header height and its top to push the floating header up
 * as the label approaches, and fills the header with the date of the first visible item. The
 * header view is inflated once, never attached, and is measured, laid out and drawn straight onto
 * the list's canvas each frame.
 */
package com.torbedor.iReader.cloud3.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;

/**
 * 笔记ListView列表，顶部绘制悬浮的日期列表头。
 *
 */
public class NoteListView extends ListView {
    private View headerView; //列表头布局
    /**
     * Keeps the last measured label height across frames; it is only updated when a label row is
     * visible.
     */
    private int headerHeight = -1;//列表头显示高度
    /**
     * Vertical shift of the floating header, either zero or negative.
     */
    private int stickyOffset;
    private int stickyTop;
    private TextView dateText; //列表头显示的日期
    private int listLeft;
    private int listTop;
    private int listRight;
    private int listBottom;
    private NoteListAdapter noteAdapter;
    private LocalIdeaBean currentNote;
    private LayoutInflater inflater = null;

    public NoteListView(Context context) {
        super(context);
        initHeader(context);
    }

    public NoteListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHeader(context);
    }

    public NoteListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initHeader(context);
    }

    /**
     * 初始化列表头
     */
    @SuppressLint("InflateParams")
    private void initHeader(Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        headerView = inflater.inflate(R.layout.cloud_note_book_list_item_label, null);
        dateText = (TextView) headerView.findViewById(R.id.cloudnoteDate);
        // The note_tittle drawable is tinted with the theme colour using SRC_ATOP, so its shape
        // and transparency stay and only its colour follows the theme.
        Drawable noteTitleBackground=context.getResources().getDrawable(R.drawable.note_tittle);
        noteTitleBackground.setColorFilter(ThemeManager.getInstance().getColor(R.color.theme_image_color2),PorterDuff.Mode.SRC_ATOP);
        dateText.setBackgroundDrawable(noteTitleBackground);

    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int count = getChildCount();

        // With one child or none there is no floating header to draw.
        if (count <= 1){
            return;
        }


        try {
            //取listview子view中第一个头部分类view
            View mTempView = null;
            // The cast assumes a NoteListAdapter holding LocalIdeaBean items; any other adapter or
            // item type throws ClassCastException, which the catch below handles, so nothing
            // floats.
            noteAdapter = (NoteListAdapter) getAdapter();
            int postion = getFirstVisiblePosition();
            currentNote = (LocalIdeaBean) noteAdapter.getItem(postion);

            // Scans the visible children from the top and stops at the first label row.
            for (int j = 0; j < count; j++) {
                View isHeaderView = this.getChildAt(j);
                //header高度
                if (isHeaderView.getTag() instanceof NoteListAdapter.LabelViewHolder) {
                    mTempView = isHeaderView;
                    headerHeight = isHeaderView.getMeasuredHeight();
                    break;
                }
            }

            listLeft = getLeft() + getLeftPaddingOffset();
            listTop = getTop() + getTopPaddingOffset();
            listRight = getRight() - getRightPaddingOffset();
            //列表顶部+header的高度
            listBottom = listTop + headerHeight;
            stickyOffset = 0;
            stickyTop = 0; //距离顶部高度
            if (mTempView != null) {//找到了头部view
                stickyTop = mTempView.getTop(); //距离顶部高度
            }
            //下一个头部顶到悬浮头时，悬浮头随之上推
            if (stickyTop > 0 && stickyTop < headerHeight) {
                stickyOffset = stickyTop - headerHeight;//负值
            }

            if (currentNote != null) {
                dateText.setText(Util.getyyyy_MM_dd(currentNote.style));
            }

            if (postion == 0 && stickyTop > 0) { //第一项的头部尚未滚出顶部时不绘制悬浮头
                return;
            }else{
            	// Laid out across the list's padded width over the band from listTop to listTop
            	// plus headerHeight, then drawn on a translated canvas; save and restore undo the
            	// translation so later drawing is not shifted.
            	headerView.measure(listRight - listLeft, headerHeight);
                headerView.layout(listLeft, listTop, listRight, listBottom);
                canvas.save();
                canvas.translate(0, stickyOffset);
                headerView.draw(canvas);// 绘制布局
                canvas.restore();
            }

        } catch (Exception e) {
            // Any failure while drawing the header is printed, and the frame keeps only the normal
            // list content.
            e.printStackTrace();
        }


    }


}
