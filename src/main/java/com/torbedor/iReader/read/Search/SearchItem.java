package com.torbedor.iReader.read.Search;

/**
 * One place the searched words were found: where the text around it starts, and that text.
 */
public class SearchItem {

    public String mSearchPositionS;
    public String mSearchContent;

    public SearchItem(String positionS, String content) {
        mSearchPositionS = positionS;
        mSearchContent = content;
    }

    @Override
    public String toString() {
        return mSearchContent;
    }
}
