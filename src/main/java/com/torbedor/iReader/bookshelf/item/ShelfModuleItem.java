/*
 * Plain holder for a shelf module icon: its id, icon and background resource ids, caption, caption
 * gravity, and two flags that start false.
 */
package com.torbedor.iReader.bookshelf.item;

public class ShelfModuleItem {
    public boolean isEnDisable = false;
    public boolean isChecked = false;
    public int mBackgroundId;               // icon背景
    public int mSrcImageId;                 // icon图标
    public CharSequence mShowContent;       // icon说明文字
    public int mGravity;                    // 说明文字的对齐方式
    public int mModuleId;                   // 该module的id
}
