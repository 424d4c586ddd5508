// Stand-in for the reader's native layout engine (not rebuilt here): the two strings of an engine message.
package com.torbedor.iReader.JNI.ui;

public class JNIMessageStrs {
    public String str1;
    public String str2;
}
