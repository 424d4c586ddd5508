/*
 * Single no-argument callback for recycling a folder.
 */
package app.bookshelf;

public interface RecycleFolderListener {
    void onRecyleFolder();
}
