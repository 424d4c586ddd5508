package com.torbedor.iReader.thirdAuthor;

/**
 * The result of a third-party authorization: the user's id on that platform, the access token (or
 * the code to get one) and its lifetime in seconds.
 */
public class AuthToken {

    public String mUid;
    public String mAccessToken;
    public long mExpiresIn;
}
