package com.torbedor.iReader.point;

/**
 * What a UIPointFrameLayout marks: mFlag 0 shows a red dot (something new), -1 shows nothing.
 */
public class PointInfo {

    public int mFlag = -1;
}
