/*
 * Callback for a folder change, given a string named bookName.
 */
package app.bookshelf;

public interface FolderChangeListener {

    void onFolderChange(String bookName);

}
