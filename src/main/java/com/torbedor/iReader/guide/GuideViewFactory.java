package com.torbedor.iReader.guide;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

/**
 * Builds the view of a guide from its layout.
 */
public class GuideViewFactory {

    public static View getLayout(Context context, int layoutId) {
        return LayoutInflater.from(context).inflate(layoutId, null);
    }
}
