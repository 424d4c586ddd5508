package com.torbedor.iReader.read.ui;

import android.content.Context;
import android.widget.LinearLayout;

public class ReadTypeDialogView extends LinearLayout {

    public ReadTypeDialogView(Context context, ReadTypeListener listener) {
        super(context);
    }

    public interface ReadTypeListener {
        void onSelected(int type);
    }
}
