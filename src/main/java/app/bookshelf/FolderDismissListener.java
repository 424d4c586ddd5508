/*
 * Callback for a folder being dismissed, given a book holder and drag view.
 */
package app.bookshelf;

import com.torbedor.iReader.bookshelf.item.BookHolder;
import com.torbedor.iReader.bookshelf.ui.BookDragView;

public interface FolderDismissListener {
    void onDismissFoler(BookHolder holder, BookDragView dragView);
}
