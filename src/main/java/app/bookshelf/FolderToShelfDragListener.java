/*
 * Reports a drag from a folder to the shelf with its mode, event, raw X and time.
 */
package app.bookshelf;

import android.view.MotionEvent;

public interface FolderToShelfDragListener {

    int MODE_DRAGING = 1;

    int MODE_DRAGEND = 2;

    void onDragFolderToShelf(int mode, MotionEvent event, float rawX, long time);
}
