/*
 * Pairs a user id with a LoginType converted from its integer code.
 */
package com.torbedor.iReader.account;

public class LoginInfo
{
	public String uid;
	public LoginType type;
	
	public LoginInfo(String uid, int type)
	{
		this.uid = uid;
		this.type = LoginType.valueOf(type);
	}
}
