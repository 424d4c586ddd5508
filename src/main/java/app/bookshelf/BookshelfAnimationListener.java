/*
 * Reports an animation status (start 1 or end 2), a type code and an item position. Type codes are
 * grouped by tens: 1x for drags on the shelf, 2x for drags inside a folder, and 3x for dropping
 * from a folder onto the shelf.
 */
package app.bookshelf;

public interface BookshelfAnimationListener {
    int STATUS_ANIMATION_START = 1;
    int STATUS_ANIMATION_END = 2;

    int TYPE_ON_BKSH_DRAG_START = 10;
    int TYPE_ON_BKSH_STOP_MERGE = 11;
    int TYPE_ON_BKSH_STOP_RETURN = 12;
    int TYPE_ON_BKSH_DRAG_SCALE_BIG = 13;
    int TYPE_ON_BKSH_DRAG_SCALE_REDUCE = 14;
    int TYPE_ON_BKSH_STOP_RETURN_DISMISS = 15;

    int TYPE_ON_FOLDER_DRAG_START = 21;
    int TYPE_ON_FOLDER_STOP_RETURN = 22;
    int TYPE_ON_FOLDER_STOP_RETURN_DISMISS = 23;

    int TYPE_ON_FOLDER_STOP_TO_BKSH_BLANK = 31;
    int TYPE_ON_FOLDER_STOP_TO_BKSH_MERGE = 32;


    void onAnimationStatus(int status, int type, int position);

}
