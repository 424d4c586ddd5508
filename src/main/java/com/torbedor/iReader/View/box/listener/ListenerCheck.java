package com.torbedor.iReader.View.box.listener;

import android.view.View;

/**
 * A switch was turned on or off.
 */
public interface ListenerCheck {

    void onCheck(View v, boolean isCheck);
}
