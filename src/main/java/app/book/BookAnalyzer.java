/*
 * Puts one local file on the shelf through DBAdapter. A record already stored under the same path
 * is made visible again. Otherwise a new deletable local BookItem is inserted.
 */
package app.book;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.bookshelf.item.BookFileItem;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.LOG;

import java.io.File;

/**
 * 把本地文件作为书籍放上书架：能打开的文件写进书籍表，已在库里的书重新显示在书架上。
 */
public class BookAnalyzer {

	private static final String TAG = "BookAnalyzer";
	/** BookItem.mBookSrc：本地书籍 */
	private static final int BOOK_SRC_LOCAL = 4;

	/**
	 * @param item        本地文件
	 * @param isOne       只导入这一个文件（打开时的导入），已在书架上的也算成功
	 * @param isImportDir 放进以所在目录命名的书架文件夹
	 * @return 是否放上了书架
	 */
	public boolean tryAnalyBook(BookFileItem item, boolean isOne, boolean isImportDir) {
		// A type of 0 is rejected before the file system is touched.
		if (item == null || item.getBookType() == 0) {
			return false;
		}
		String path = item.getFullPath();
		File file = new File(path);
		if (!file.isFile() || !file.canRead()) {
			return false;
		}
		DBAdapter db = DBAdapter.getInstance();
		try {
			BookItem old = db.queryBook(path);
			if (old != null) {
				if (!old.mShelfHide) {
					// A book that is already visible counts as placed only for a single import. In
					// a batch it returns false.
					return isOne;
				}
				old.mShelfHide = false;
				old.setLastDate();
				// Unhiding succeeds only when the update changed at least one row.
				return db.updateBook(old) > 0;
			}
			BookItem book = new BookItem(path);
			book.mType = item.getBookType();
			book.mBookSrc = BOOK_SRC_LOCAL;
			book.mIsDeleteable = true;
			book.setLastDate();
			File parent = file.getParentFile();
			// A parent with an empty name leaves mClass unset.
			if (isImportDir && parent != null && parent.getName().length() > 0) {
				book.mClass = parent.getName();
			}
			return db.insertBook(book) != -1;
		} catch (Exception e) {
			LOG.E(TAG, "tryAnalyBook", e);
			return false;
		}
	}
}
