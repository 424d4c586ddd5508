/*
 * Ways to log in, saved by ordinal; valueOf(int) maps an ordinal back, giving Phone when it is out
 * of range.
 */
package com.torbedor.iReader.account;

/**
 * 登录类型，登录记录中按序号保存
 */
public enum LoginType {
	Phone, TorbedorId, AuthCode, BundPhone, Forget, ChangePwd, NeedBindPhone, NeedVerify;

	public static LoginType valueOf(int type) {
		LoginType[] types = values();
		return type >= 0 && type < types.length ? types[type] : Phone;
	}
}
