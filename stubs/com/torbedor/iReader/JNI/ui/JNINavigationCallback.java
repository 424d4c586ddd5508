// Stand-in for the reader's native layout engine (not rebuilt here): told when a jump in the book has landed.
package com.torbedor.iReader.JNI.ui;

public interface JNINavigationCallback {
    void onNavigationSuccess();
}
