package com.torbedor.iReader.JNI.util;

// Stand-in for the reader's native layout engine, which is not rebuilt here.
public class ScanTool {
}
