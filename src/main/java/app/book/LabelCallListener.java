/*
 * A single callback with no arguments; it carries no label data.
 */
package app.book;

/** 点击列表顶部分组标签 */
public interface LabelCallListener {
	void onLabelCallBack();
}
