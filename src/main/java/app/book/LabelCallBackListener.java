/*
 * A single callback that hands over every chosen extension in one array.
 */
package app.book;

/** 扫描面板选定了要扫描的扩展名 */
public interface LabelCallBackListener {
	void onScan(String[] extensions);
}
