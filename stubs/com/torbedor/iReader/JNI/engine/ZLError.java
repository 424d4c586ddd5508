// Stand-in for the reader's native layout engine (not rebuilt here): an error it reports.
package com.torbedor.iReader.JNI.engine;

/** An engine error: its code, 0 when there is none. */
public class ZLError {

    /** What the stand-in answers for every book or chapter it can't lay out. */
    public static final int NOT_SUPPORTED = 1;
    /** The file is no book of its type, or holds no text. */
    public static final int NO_TEXT = 2;
    /** The chapter is in the book already. */
    public static final int CHAP_EXISTS = 205;

    public int code;

    @Override
    public String toString() {
        return "ZLError code=" + code;
    }
}
