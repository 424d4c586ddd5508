// Stand-in for the reader's native layout engine (not rebuilt here): the view it draws on and marks areas of.
package com.torbedor.iReader.JNI.ui;

import android.graphics.RectF;

public interface JNIGLRender {
    void addRectF(RectF rect);

    void delRectF(RectF rect);

    void clrShap();
}
