/*
 * Supplies a root ViewGroup and whether a transparent status bar may be used.
 */
package app.bookshelf;

import android.view.ViewGroup;

public interface RootViewProvider {
    ViewGroup getRootView();

    boolean isTransparentStatusBarAble();
}
