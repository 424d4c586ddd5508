package com.torbedor.iReader.read.HighLine;

import android.content.Context;
import android.view.View;

public class TaggingView extends View {

    public TaggingView(Context context, String text, int maxWidth) {
        super(context);
    }
}
