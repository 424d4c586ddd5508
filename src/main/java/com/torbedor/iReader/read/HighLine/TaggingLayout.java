package com.torbedor.iReader.read.HighLine;

import android.content.Context;
import android.widget.FrameLayout;

public class TaggingLayout extends FrameLayout {

    public TaggingLayout(Context context) {
        super(context);
    }
}
