/*
 * A single callback that pairs each found FileItem with the running count.
 */
package app.book;

import com.torbedor.iReader.bookshelf.item.FileItem;

/** 扫描中每找到一个文件回调一次，searchSize 是到目前为止可导入的数目 */
public interface SearchItemListener {
	void onSearchItem(FileItem item, int searchSize);
}
