package com.torbedor.iReader.JNI.ui;

// Stand-in for the reader's native layout engine, which is not rebuilt here.
public class JNIMessageInts {
}
