// Stand-in for the reader's native layout engine (not rebuilt here): progress of dividing a book into pages.
package com.torbedor.iReader.JNI.engine;

public interface JNIDividePageCallback {
    void onStart();

    void onChange(int progress);

    void onEnd();
}
