// Stand-in for the reader's native layout engine (not rebuilt here): the numbers of an engine message.
package com.torbedor.iReader.JNI.ui;

public class JNIMessageInts {
    public int x;
    public int y;
}
