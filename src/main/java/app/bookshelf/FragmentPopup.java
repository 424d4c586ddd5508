/*
 * Contract for a popup backed by a fragment. It can be checked for whether it may show, shown and
 * dismissed either directly or in posted form, and ranked by priority, with levels from 1 (super
 * high) to 6 (super low).
 */
package app.bookshelf;

import com.torbedor.iReader.ui.fragment.base.BaseFragment;

public interface FragmentPopup {

    int PRIORITY_SUPER_HIGH = 1;

    int PRIORITY_HIGH = 2;

    int PRIORITY_COMMON_HIGH = 3;

    int PRIORITY_COMMON_LOW = 4;

    int PRIORITY_LOW = 5;

    int PRIORITY_SUPER_LOW = 6;

    boolean canShow();

    boolean isShowing();

    void show();

    void postShow();

    void dismiss();

    void postDismiss();

    BaseFragment getFragment();

    int getPriority();
}
