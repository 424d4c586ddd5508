/*
 * Converts whole hours to milliseconds.
 */
package com.torbedor.iReader.voice.util;

/**
 * 时间换算。
 */
public class TimeUtils {

    public static long hour2Millisecond(int hours) {
        // The long factors keep this from overflowing int; 2 gives 7200000.
        return hours * 60L * 60L * 1000L;
    }
}
