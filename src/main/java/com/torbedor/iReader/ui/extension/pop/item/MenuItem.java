package com.torbedor.iReader.ui.extension.pop.item;

/**
 * One entry of a menu window or popup menu: its text, its icon (0 for none) and the id that the
 * click listeners switch on.
 */
public class MenuItem {

    public String mName;
    public int mImageId;
    public int mId;

    public MenuItem(String name, int imageId, int id) {
        mName = name;
        mImageId = imageId;
        mId = id;
    }
}
