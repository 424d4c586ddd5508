/*
 * Single no-argument callback that signals a change on the bookshelf.
 */
package app.bookshelf;

public interface BookShelfChangeListener {
    void onBookShelfChange();
}
