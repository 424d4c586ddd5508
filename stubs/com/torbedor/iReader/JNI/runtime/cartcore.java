// Stand-in for the native comic page decoder (not rebuilt here): it has no DRM keys, so every decode fails.
package com.torbedor.iReader.JNI.runtime;

/** One comic chapter file; DRM-protected pages can't be decoded by the stand-in. */
public class cartcore {

    /** What openBook and decodeOnlinePage answer: no page could be decoded. */
    public static final int DECODE_FAILED = -1;

    private boolean mTokenStatus;

    public cartcore(String path) {
    }

    public static String getEpubHeader(String epubPath) {
        return null;
    }

    public static String decodeHeader(String headPath) {
        return null;
    }

    public void setToken(String tokenPath) {
    }

    public boolean isTokenStatus() {
        return mTokenStatus;
    }

    public void setTokenStatus(boolean accepted) {
        mTokenStatus = accepted;
    }

    public int openBook() {
        return DECODE_FAILED;
    }

    /** Copies the page's image into buf and answers its size; 0 as nothing was decoded. */
    public int getImageData(int pageIndex, int size, byte[] buf) {
        return 0;
    }

    public int decodeOnlinePage(int cartoonId, int paintId, byte[] data) {
        return DECODE_FAILED;
    }

    public void closeCart() {
        mTokenStatus = false;
    }
}
