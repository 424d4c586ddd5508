/*
 * Reports bookshelf drag events by mode: dragging (1) or drag end (2).
 */
package app.bookshelf;

import android.view.MotionEvent;

public interface BookShelfDragListener {


    int MODE_DRAGING = 1;
    int MODE_DRAGEND = 2;

    void onDragBookShelf(int mode, MotionEvent event);
}
