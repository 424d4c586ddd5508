package com.torbedor.iReader.JNI.engine;

// Stand-in for the reader's native layout engine, which is not rebuilt here.
public interface JNIDividePageCallback {
}
