// Part of the operator sign-in SDK's stand-in: a saved sign-in (the stand-in never has one).
package cm.pass.sdk.bean;

public interface LoginInfo {
    String getEncryptedToken();

    String getUniqueId();

    String getMobileNumber();

    String getRefreshToken();
}
