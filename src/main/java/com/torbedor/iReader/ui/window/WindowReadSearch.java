package com.torbedor.iReader.ui.window;

import android.content.Context;
import com.torbedor.iReader.read.Search.Searcher;

public class WindowReadSearch extends WindowBase {

    public WindowReadSearch(Context context, Searcher searcher) {
        super(context);
    }
}
