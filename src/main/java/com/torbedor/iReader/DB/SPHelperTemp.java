/*
 * Gives one lazily created instance of a separate preference store, named by
 * SHAREPREFERENCES_NAME, so its keys stay apart from SPHelper's settings.
 */
package com.torbedor.iReader.DB;

import com.torbedor.iReader.app.APP;

/** @Description 运行状态、开关、时间戳等记录的 SharePreference，每次写入立即提交 */
public class SPHelperTemp extends PreferenceStore {

	public static final String SHAREPREFERENCES_NAME = "com.torbedor.iReader.SPHelperTemp";

	private static SPHelperTemp instance;

	private SPHelperTemp() {
		super(APP.getAppContext(), SHAREPREFERENCES_NAME);
	}

	public static SPHelperTemp getInstance() {
		if (instance == null) {
			synchronized (SPHelperTemp.class) {
				if (instance == null) {
					instance = new SPHelperTemp();
				}
			}
		}
		return instance;
	}
}
