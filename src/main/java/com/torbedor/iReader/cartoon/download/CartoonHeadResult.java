/*
 * Serializable bundle pairing a fee type with the HeadTask that asked for a chapter head and the
 * CartoonPaintHead it produced.
 */
package com.torbedor.iReader.cartoon.download;

import com.torbedor.iReader.cartoon.CartoonPaintHead;
import com.torbedor.iReader.cartoon.CartoonHeadWorker.HeadTask;

import java.io.Serializable;

public class CartoonHeadResult implements Serializable {

    public int mFeeType;
    public CartoonPaintHead mHead;
    public HeadTask mHeader;

    public CartoonHeadResult(int feetype, HeadTask header, CartoonPaintHead head)
    {
        mFeeType = feetype;
        mHead = head;
        mHeader = header;
    }

}
