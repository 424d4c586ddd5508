package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.widget.ListView;

/**
 * The list of ideas in the idea window; the reader sizes it to its ideas (resizeIdeaListView).
 */
public class IdeaListView extends ListView {

    public IdeaListView(Context context) {
        super(context);
    }
}
