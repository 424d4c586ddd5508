/*
 * Describes what a push should start: a type code from the START_ constants, an mAuto flag that
 * starts at 0, and a list of PushBookInfo entries. The class holds data only, with no behaviour of
 * its own.
 */
package com.torbedor.iReader.thirdplatform.push;

import java.io.Serializable;
import java.util.ArrayList;

public class PushStartShelfInfo implements Serializable {
    private static final long serialVersionUID = -8681903838482349235L;

    public static final int START_SHELF = 1;
    public static final int START_SHELF_CHECKSOFTUPDATE = 2;
    public static final int START_SHELF_CHECKBOOKUPDATE = 3;
    public static final int START_SHELF_ADDBOOK = 4;
    public static final int START_PLUGIN = 5;
    public static final int START_YUELI = 6;
    public static final int START_LBS = 7;
    public static final int START_SCAN = 8;
    public static final int START_CLOUD = 9;

    public int mType;

    /**
     * Starts at 0 for each new instance; the other fields start at their Java defaults, with mType
     * 0 and the list null.
     */
    public int mAuto = 0;

    public ArrayList<PushBookInfo> mPushBookInfos;
}
