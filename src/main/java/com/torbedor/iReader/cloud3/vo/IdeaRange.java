/*
 * Plain holder of an idea's type, unique key and start and end positions.
 */
package com.torbedor.iReader.cloud3.vo;


public class IdeaRange {
    public int mType;
    public String mUnique;
    public String mStartPostion;
    public String mEndPostion;

    public IdeaRange() {
    }
}
