// Stand-in for the reader's native layout engine (not rebuilt here): an HTML page handed to the engine.
package com.torbedor.iReader.JNI.ui;

/** A page of HTML: the file it was read from ("" when in memory) and its bytes. */
public class JNIHtmlItem {
    public String htmlPath;
    public byte[] htmlData;
}
