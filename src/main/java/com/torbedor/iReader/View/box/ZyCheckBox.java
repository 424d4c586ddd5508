/*
 * Check box that, when Util.isBrandAndLowerAndroid50("sony") is true or the board is "Lenovo
 * A3860", swaps any requested button drawable for a fixed resource.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.tools.Util;

public class ZyCheckBox extends AppCompatCheckBox {
    public ZyCheckBox(Context context) {
        super(context);
    }

    public ZyCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ZyCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setButtonDrawable(@Nullable Drawable d) {
        // The check runs on every call, including calls made during construction, and the board
        // name is compared ignoring case.
        if (Util.isBrandAndLowerAndroid50("sony")||Build.BOARD.equalsIgnoreCase("Lenovo A3860")) {
            d = getResources().getDrawable(R.drawable.button_check_sony);
            // A null argument is also replaced on matching devices, and the replacement is given
            // bounds equal to its minimum width and height.
            d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
        }
        super.setButtonDrawable(d);
    }
}
