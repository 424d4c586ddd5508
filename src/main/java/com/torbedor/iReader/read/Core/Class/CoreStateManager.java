package com.torbedor.iReader.read.Core.Class;

/**
 * State of the reading engine shared across the app: the name of the book it has open.
 */
public class CoreStateManager {

    private static final CoreStateManager INSTANCE = new CoreStateManager();

    private String mBookName = "";

    public static CoreStateManager getInstance() {
        return INSTANCE;
    }

    public void setBookNameStr(String name) {
        mBookName = name == null ? "" : name;
    }
}
