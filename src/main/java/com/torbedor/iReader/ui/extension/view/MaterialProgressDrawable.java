package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.support.v4.widget.CircularProgressDrawable;

/**
 * The spinning material progress ring, with its size given in one call.
 */
public class MaterialProgressDrawable extends CircularProgressDrawable {

    public MaterialProgressDrawable(Context context) {
        super(context);
    }

    /**
     * Sizes the ring within its width and height (which the bounds set): the ring radius, its
     * stroke width, and the arrow at its end (0 for none).
     */
    public void setSizeParameters(double width, double height, double centerRadius, double strokeWidth,
                                  float arrowWidth, float arrowHeight) {
        setCenterRadius((float) centerRadius);
        setStrokeWidth((float) strokeWidth);
        setArrowDimensions(arrowWidth, arrowHeight);
        setArrowEnabled(arrowWidth > 0 && arrowHeight > 0);
    }
}
