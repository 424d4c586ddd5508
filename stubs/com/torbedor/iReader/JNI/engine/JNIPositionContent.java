// Stand-in for the reader's native layout engine (not rebuilt here): a piece of text between two positions.
package com.torbedor.iReader.JNI.engine;

public class JNIPositionContent {
    public String content;
    public String posStart;
    public String posEnd;
}
