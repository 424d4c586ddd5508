/*
 * Field holder filled by UserProfile's JSON constructor; all fields are public and mutable.
 */
package user;

public class UserInfo {
    public String mTitle;
    public String mAvatar;
    public boolean mIsVIP;
    public boolean mIsVerification;
    public String mLv;
    public int mBookCount;
    public int  mTimeTody;
    public int  mTimeTotal;

}
