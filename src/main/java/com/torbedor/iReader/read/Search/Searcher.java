package com.torbedor.iReader.read.Search;

import com.torbedor.iReader.JNI.runtime.LayoutCore;

public class Searcher {

    public Searcher(LayoutCore core) {
    }

    public interface OnSearchListener {
        void onSearchStart();

        void onSearchComplete(boolean end, boolean findItem);

        void onSearchChange();
    }
}
