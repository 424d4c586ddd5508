package com.torbedor.iReader.idea.bean;

/**
 * 笔记列表里的一项；getUIType 决定列表用哪种条目显示它（与 NoteListAdapter 的类型常量对应）。
 */
public interface IdeaBean {

	int getUIType();
}
