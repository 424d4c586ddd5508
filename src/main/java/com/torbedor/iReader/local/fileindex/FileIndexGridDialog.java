/*
 * Shows a quick-jump grid in a dialog. The caller supplies a FileIndexBaseAdapter through
 * setGridAdapter and a click listener through the constructor, then onCreate builds the grid and
 * attaches both. The adapter has to be set before the dialog is first created, since onCreate
 * reads it only once. The column count follows the screen orientation.
 */
package com.torbedor.iReader.local.fileindex;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.AdapterView;
import android.widget.GridView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.tools.Util;

public class FileIndexGridDialog extends Dialog {

    /**
     * Starts as 5. The listener constructor converts it from dip to pixels, while the theme
     * constructor leaves 5 to be used directly as pixels.
     */
    public int GRID_VIEW_HORIZONTAL_SPACING = 5;
    private FileIndexBaseAdapter gridAdapter;
    private Context context;
    private android.widget.AdapterView.OnItemClickListener itemClickListener;
    private GridView gridView;

    public FileIndexGridDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
    }

    /**
     * 构造快速定位栏.
     */
    public FileIndexGridDialog(Context context, AdapterView.OnItemClickListener itemClickListener) {
        super(context, R.style.labelDialog);
        this.context = context;
        this.itemClickListener = itemClickListener;
        // 设置间距大小.
        GRID_VIEW_HORIZONTAL_SPACING = Util.dipToPixel(getContext(), GRID_VIEW_HORIZONTAL_SPACING);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_grid_fast);

        gridView = (GridView) findViewById(R.id.gridview_label);
        // 间距
        gridView.setVerticalSpacing(GRID_VIEW_HORIZONTAL_SPACING);
        gridView.setHorizontalSpacing(GRID_VIEW_HORIZONTAL_SPACING);
        // 重力居中
        gridView.setGravity(Gravity.CENTER);
        // 关闭滚动条
        gridView.setVerticalScrollBarEnabled(false);
        // 设置监听器
        gridView.setOnItemClickListener(itemClickListener);
        gridView.setAdapter(gridAdapter);

        // 设置列数
        setColnums();

        this.setCanceledOnTouchOutside(true);
    }

    @Override
    public void show() {
        // Recomputed on every show so that a change of orientation since the last showing is
        // applied.
        setColnums();
        super.show();
    }

    /**
     * Sets seven columns in landscape and four in portrait, and any other orientation keeps the
     * current count. Before onCreate the grid does not exist, so nothing happens.
     */
    public void setColnums() {
        if (gridView != null) {
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                gridView.setNumColumns(7);
            } else if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                gridView.setNumColumns(4);
            }
        }
    }

    public FileIndexBaseAdapter getGridViewAdapter() {
        return gridAdapter;
    }

    public void setGridAdapter(FileIndexBaseAdapter gridAdapter) {
        this.gridAdapter = gridAdapter;
    }
}
