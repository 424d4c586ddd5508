/*
 * Holds two mutable points and reports the direction and straight-line distance from the first
 * point to the second.
 */
package com.torbedor.iReader.read.Core.Class;

import android.graphics.PointF;

import com.torbedor.iReader.tools.LOG;

public class TwoPointF
{
    public PointF mPoint1 = new PointF();
    public PointF mPoint2 = new PointF();

    public TwoPointF()
    {
    }

    /**
     * True when the second point lies before the first on the chosen axis (x when hor is true,
     * else y); equal coordinates give false.
     */
    public boolean isForward(boolean hor)
    {
        if (hor)
        {
            return mPoint2.x < mPoint1.x ? true : false;
        }
        else
        {
            return mPoint2.y < mPoint1.y ? true : false;
        }
    }

    public float getDistance()
    {
        return (float) Math.hypot((mPoint2.x - mPoint1.x), (mPoint2.y - mPoint1.y));
    }

    /**
     * Gives the same Euclidean distance as getDistance, but from raw coordinates and without an
     * instance.
     */
    public static float getDistanceOf(float mCurX, float mCurY, float mDownX, float mDownY)
    {
        return (float) Math.hypot((mDownX - mCurX), (mDownY - mCurY));
    }

    public void printInfo()
    {
        LOG.E("LOG", "Point1:[" + mPoint1.x + "," + mPoint1.y + "]," + "Point2:[" + mPoint2.x + "," + mPoint2.y + "]");
    }
}
