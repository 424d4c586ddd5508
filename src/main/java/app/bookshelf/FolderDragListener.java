/*
 * Reports drags inside a book folder by mode: dragging (1) or drag end (2).
 */
package app.bookshelf;

import android.view.MotionEvent;

public interface FolderDragListener {

    int MODE_DRAGING = 1;

    int MODE_DRAGEND = 2;

    void onDragBookFolder(int mode, MotionEvent event);
}
