package com.torbedor.iReader.cloud3.vo;

import com.android.internal.util.Predicate;

public class IdeaRange {
    public int mType;
    public String mUnique;
    /**
     * Start and end positions are held as strings, not numbers.
     */
    public String mStartPostion;
    public String mEndPostion;

    public IdeaRange() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }
}
