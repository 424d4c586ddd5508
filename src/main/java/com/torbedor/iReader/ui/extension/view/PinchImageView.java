package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.widget.ImageView;

public class PinchImageView extends ImageView {

    public PinchImageView(Context context) {
        super(context);
    }

    public interface onImageViewStateChangeListener {
        void onImageViewShow();

        void onImageViewDismiss();

        void onShareShow();

        void onShareHide();
    }
}
