// Stand-in for the reader's native layout engine (not rebuilt here): where it asks for a chapter's DRM token.
package com.torbedor.iReader.JNI.ui;

public interface JNITokenLoader {
    byte[] loadToken(int bookId, int chapterIndex);
}
