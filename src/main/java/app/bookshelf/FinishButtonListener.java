/*
 * Click callback for a finish button, given the clicked view.
 */
package app.bookshelf;

import android.view.View;

public interface FinishButtonListener {
    void onClickFinishButton(View v);
}
