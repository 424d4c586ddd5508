// Stand-in for the native audio-book decoder (not rebuilt here): it has no DRM keys and reads no file's info.
package com.torbedor.iReader.JNI;

public class aac {

    /** The DRM clock is the one the reader's engine keeps. */
    public static int setMemTime(String seconds) {
        return core.setMemTime(seconds);
    }

    public static int setPhoneCurtTime(long seconds) {
        return core.setPhoneCurtTime(seconds);
    }

    /** Writes the file's info as JSON into buf and answers its length; 0 as none can be read. */
    public static int getAacInfo(String path, byte[] buf, int size) {
        return 0;
    }
}
