package com.torbedor.iReader.widget;

import android.content.Context;
import android.view.View;

import com.vellelor.xincao.midu.R;

/**
 * The edit bar of the message lists: select all (tag 1), the count, and delete (tag 2), which
 * takes the place of the shelf bar's add button.
 */
public class MessageBottomNavigationLayout extends BottomNavigationLayout {

    public MessageBottomNavigationLayout(Context context) {
        super(context);
        getDelTextView().setVisibility(View.GONE);
        getAddBKTextView().setText(R.string.menu_delete);
    }
}
