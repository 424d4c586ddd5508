package com.torbedor.iReader.tools;

import android.util.DisplayMetrics;

import com.torbedor.iReader.app.APP;

/**
 * Paddings for screens with a notch. A screen at least twice as long as it is wide counts as one;
 * its paddings keep content clear of the notch by the status bar's height.
 */
public class ScreenUtil {

	public static boolean mIsDiffScreen;

	/** Padding beside the notch, in pixels. */
	public static int mDefaultPadding;

	/** The least top padding of a page on such a screen, in pixels. */
	public static int mMinPaddingTop;

	static {
		try {
			DisplayMetrics dm = APP.getAppContext().getResources().getDisplayMetrics();
			int longSide = Math.max(dm.widthPixels, dm.heightPixels);
			int shortSide = Math.min(dm.widthPixels, dm.heightPixels);
			mIsDiffScreen = shortSide > 0 && longSide >= 2 * shortSide;
			mDefaultPadding = Util.getStatusBarHeight();
			mMinPaddingTop = mDefaultPadding;
		} catch (Exception e) {
			LOG.e(e);
		}
	}

	public static int getTopPadding() {
		return mIsDiffScreen ? mMinPaddingTop : 0;
	}

	/**
	 * Left, top, right and bottom padding: on such a screen the sides in landscape, the top and
	 * bottom in portrait; all 0 elsewhere.
	 */
	public static int[] getPaddingArray() {
		int[] padding = new int[4];
		if (mIsDiffScreen) {
			if (APP.isScreenPortrait) {
				padding[1] = mDefaultPadding;
				padding[3] = mDefaultPadding;
			} else {
				padding[0] = mDefaultPadding;
				padding[2] = mDefaultPadding;
			}
		}
		return padding;
	}
}
