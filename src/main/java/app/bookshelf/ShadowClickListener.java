/*
 * Click callback for a shadow area, given the clicked view.
 */
package app.bookshelf;

import android.view.View;

public interface ShadowClickListener {

    void onClickShadowArea(View v);

}
