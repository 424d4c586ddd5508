/*
 * Base RecyclerView holder for note rows: the constructor keeps the context and item view and
 * calls initView, bindHolder records the adapter position, and subclasses report that position to
 * the click listener.
 */
package app.note.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import app.callback.PositionClickListener;

public class BaseNoteHolder<T> extends RecyclerView.ViewHolder {

    protected Context context;
    protected View itemView;
    protected PositionClickListener listener;
    protected int position;

    public BaseNoteHolder(Context context, View view) {
        super(view);
        this.context = context;
        itemView = view;
        // Runs inside the superclass constructor, so subclass field initializers and constructor
        // bodies have not run yet.
        initView(view);
    }

    protected void initView(View view){
    }

    /**
     * 绑定数据并记录位置
     * @param data
     * @param position
     */
    public void bindHolder(T data,int position){
        this.position = position;
    }

    public void unBindHolder() {
    }

    /**
     * 修改颜色
     */
    protected void updateColors(){

    }

    public void setOnItemClickListener(PositionClickListener listener){
        this.listener = listener;
    }
}
