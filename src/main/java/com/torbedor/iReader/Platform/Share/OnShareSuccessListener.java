package com.torbedor.iReader.Platform.Share;

/**
 * Told when a share went out.
 */
public interface OnShareSuccessListener {

    void onShareSuccesss();
}
