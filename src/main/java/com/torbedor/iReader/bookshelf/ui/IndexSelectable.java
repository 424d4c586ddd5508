package com.torbedor.iReader.bookshelf.ui;

/**
 * 可按位置选择的列表
 */
public interface IndexSelectable {
    /**
     ** item长度
     */
    public int getItemCount();
    /**
     ** 某个位置是否可以选中
     */
    public boolean isIndexSelectable(int index);
    /**
     ** 某个位置是否已选中
     */
    public boolean isIndexSelected(int index);
    /**
     ** 设置某个位置的选中状态
     */
    public void setSelected(int index, boolean selected);
}
