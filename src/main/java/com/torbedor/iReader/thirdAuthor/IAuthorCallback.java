package com.torbedor.iReader.thirdAuthor;

/**
 * Told how a third-party authorization ended: status 1 with the token on success, another status
 * and a message otherwise.
 */
public interface IAuthorCallback {

    void onAuthorCallback(String authorType, int status, AuthToken token, String msg);
}
