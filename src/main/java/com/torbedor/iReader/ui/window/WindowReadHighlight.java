package com.torbedor.iReader.ui.window;

import android.content.Context;
import com.torbedor.iReader.read.Core.Class.TwoPointF;

public class WindowReadHighlight extends AbsWindow {

    public WindowReadHighlight(Context context, TwoPointF points, int x, int y, int width, int height, int type) {
        super(context);
    }

    public interface OnHighlightClickListener {
        void onClick(int id);
    }
}
