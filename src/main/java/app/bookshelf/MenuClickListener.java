/*
 * Menu click callback given the clicked view, with action codes from 1 to 12 defined beside it.
 */
package app.bookshelf;

import android.view.View;

public interface MenuClickListener {
    int DELETE = 1;
    int MOVE = 2;
    int DETAIL = 3;
    int SHARE = 4;
    int MORE = 5;
    int ADD2BOOKLIST = 6;
    int FREE_BOOK = 7;
    int WIFI = 8;
    int LOCAL = 9;
    int CLOUD = 10;
    int ADDWINDOW = 11;
    int SORT = 12;

    void onClick(View view);
}
