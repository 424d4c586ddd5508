/*
 * Listener told before and after the signed-in user changes, with the old and new user names.
 */
package com.torbedor.iReader.account;

/**
 * 账户切换回调，由 AccountChangeNotifier 在主线程分发
 */
public interface IAccountChangeCallback {
	boolean onBeforeAccountChange(String oldUserName, String newUserName);

	boolean onAfterAccountChange(String oldUserName, String newUserName);
}
