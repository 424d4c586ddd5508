/*
 * Holds the appearance values used by the user entry. load reads them with defaults; callers set
 * the public fields and call save to commit them all at once. ReadStyle.load and ReadLayout.load
 * copy the spacing and padding when the user style or layout is chosen.
 */
package com.torbedor.iReader.read.Config;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import com.torbedor.iReader.app.APP;

/**
 * 用户自定义的阅读外观（主题、样式、版式中的 "theme_user"），存在 SharedPreferences "theme_user" 里。
 */
public class Config_UserStore {

	/**
	 * The same string as the user entry key in ConfigMgr's maps, so the preference file takes that
	 * name too.
	 */
	public static final String PREFS_NAME = BgThemeConfig.THEME_USER;

	public boolean mUseBgImg;
	public String mBgImagePath;
	public int mBgColor;
	public int mFontColor;
	public float mLineSpace;
	public float mSectSpace;
	public float mPaddingLR;
	public float mPaddingTB;


	static SharedPreferences prefs() {
		return APP.getAppContext().getSharedPreferences(PREFS_NAME, APP.getPreferenceMode());
	}

	public synchronized void load() {
		SharedPreferences p = prefs();
		mUseBgImg = p.getBoolean("UseBgImg", false);
		mBgImagePath = p.getString("BgImagePath", "");
		mBgColor = p.getInt("BgColor", 0xFFF6F1E7);
		mFontColor = p.getInt("FontColor", 0xFF333333);
		// The spacing and padding defaults equal the standard style (0.2, 0.5) and the standard
		// layout (0.2, 0.15), so an untouched user entry looks like them.
		mLineSpace = p.getFloat("LineSpace", 0.2f);
		mSectSpace = p.getFloat("SectSpace", 0.5f);
		mPaddingLR = p.getFloat("PaddingLR", 0.2f);
		mPaddingTB = p.getFloat("PaddingTB", 0.15f);
	}

	/** 保存当前字段 */
	@SuppressLint("ApplySharedPref")
	public synchronized void save() {
		// One commit covers all eight keys. ReadStyle and ReadLayout copy these floats, so a
		// change shows only after they are loaded again.
		prefs().edit()
				.putBoolean("UseBgImg", mUseBgImg)
				.putString("BgImagePath", mBgImagePath)
				.putInt("BgColor", mBgColor)
				.putInt("FontColor", mFontColor)
				.putFloat("LineSpace", mLineSpace)
				.putFloat("SectSpace", mSectSpace)
				.putFloat("PaddingLR", mPaddingLR)
				.putFloat("PaddingTB", mPaddingTB)
				.commit();
	}
}
