package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.widget.ListView;

public class IdeaListView extends ListView {

    public IdeaListView(Context context) {
        super(context);
    }
}
