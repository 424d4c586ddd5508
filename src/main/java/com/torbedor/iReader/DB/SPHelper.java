/*
 * Keeps the app's persistent settings in the preference store named by SHAREPREFERENCES_NAME,
 * through one lazily created shared instance. Reads and writes go through the getBoolean and
 * setBoolean methods inherited from PreferenceStore.
 */
package com.torbedor.iReader.DB;

import com.torbedor.iReader.app.APP;

/** @Description 应用配置的 SharePreference，每次写入立即提交 */
public class SPHelper extends PreferenceStore {

	public static final String SHAREPREFERENCES_NAME = "com.torbedor.iReader.SPHelper";

	/** 想法（段评）开关 */
	private static final String KEY_IDEA_SWITCH = "idea_switch";

	private static SPHelper instance;

	private SPHelper() {
		super(APP.getAppContext(), SHAREPREFERENCES_NAME);
	}

	/**
	 * The second null check inside the lock stops two threads that both saw null from each
	 * building an instance.
	 */
	public static SPHelper getInstance() {
		if (instance == null) {
			synchronized (SPHelper.class) {
				if (instance == null) {
					instance = new SPHelper();
				}
			}
		}
		return instance;
	}

	/** 想法默认打开 */
	public boolean isIdeaSwitchOn() {
		return getBoolean(KEY_IDEA_SWITCH, true);
	}

	public void setIdeaSwitch(boolean on) {
		setBoolean(KEY_IDEA_SWITCH, on);
	}
}
