package com.torbedor.iReader.JNI.parser;

// Stand-in for the reader's native layout engine, which is not rebuilt here.
public class EBK3ChapterItem {
}
