/*
 * Visibility change callback taking an int, with visible as 1 and invisible as 2.
 */
package app.bookshelf;

public interface StartViewVisibleListener {
    int VISIBLE = 1;
    int INVISIBLE = 2;

    void onStartViewVisibleChange(int pos);
}
