/*
 * Two long-press hooks, each given the pressed book view and its position.
 */
package app.bookshelf;

import com.torbedor.iReader.bookshelf.ui.BookImageView;

public interface BookLongClickListener {
    void onLongClick(BookImageView item, int position);
    void onLongClickStart(BookImageView item, int position);
}
