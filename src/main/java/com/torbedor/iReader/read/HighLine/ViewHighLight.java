package com.torbedor.iReader.read.HighLine;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;

public class ViewHighLight extends View {

    public ViewHighLight(Context context, Handler handler, HighLighter highLighter, LayoutCore core, boolean b, int width, int height) {
        super(context);
    }
}
