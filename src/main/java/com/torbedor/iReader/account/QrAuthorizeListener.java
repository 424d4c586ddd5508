package com.torbedor.iReader.account;

/**
 * The outcome of authorizing a login by QR code: 1 authorized, 2 network error, 3 refused by the
 * server.
 */
public interface QrAuthorizeListener {

    void onQRAuthorizeResult(int status);
}
