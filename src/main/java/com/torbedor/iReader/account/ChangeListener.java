/*
 * Callback that receives a nickname and avatar string when they change.
 */
package com.torbedor.iReader.account;

public interface ChangeListener {
    void onChange(String nickName, String avatar);
}
