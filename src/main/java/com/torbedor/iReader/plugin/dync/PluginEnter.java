/*
 * Describes one plugin entry point, an activity or fragment class with its arguments, and opens it
 * from a given activity. makeFragment and makeIntent each build only for their own entry type and
 * return null otherwise. The start methods choose between launching the activity, showing the
 * fragment in the front ActivityBase's cover fragment manager, starting ActivityContainer, or,
 * when the bundle asks, starting ActivityNotFullScreen. They write flags into mBundle, so later
 * calls on the same object see the changed arguments.
 */
package com.torbedor.iReader.plugin.dync;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.plugin.PlatForm;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.activity.ActivityContainer;
import com.torbedor.iReader.ui.activity.ActivityNotFullScreen;
import com.torbedor.iReader.ui.activity.ClubPlayerActivity;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

/**
 * 插件统一入口对象
 */
public class PluginEnter {
	public String mPluginId;
	public Class mEnterClass;
	/**
	 * Holds ENTER_ACTIVITY or ENTER_FRAGMENT; with any other value makeFragment and makeIntent
	 * return null and startActivityOrFragment returns false.
	 */
	public int mEnterType;
	public Bundle mBundle;

	public static final int ENTER_FRAGMENT = 2;
	public static final int ENTER_ACTIVITY = 1;

	public BaseFragment makeFragment() {
		if (mEnterType != ENTER_FRAGMENT) {
			return null;
		}
		// The free-search plugin gets its PlatForm under "platForm" in the shared bundle; with no
		// bundle this step is skipped.
		if ("pluginweb_freesearch".equalsIgnoreCase(mPluginId) && mBundle != null) {
			mBundle.putSerializable("platForm", new PlatForm("pluginweb_freesearch"));
		}
		BaseFragment fragment = null;
		try {
			// The class needs a public no-argument constructor; any failure is reported through
			// CrashHandler and the method returns null.
			fragment = (BaseFragment) mEnterClass.newInstance();
			fragment.setArguments(mBundle);
		} catch (Throwable e) {
			CrashHandler.throwCustomCrash(e);
			fragment = null;
		}
		return fragment;
	}

	public Intent makeIntent(Activity act) {
		if (mEnterType != ENTER_ACTIVITY) {
			return null;
		}
		if ("pluginweb_freesearch".equalsIgnoreCase(mPluginId) && mBundle != null) {
			mBundle.putSerializable("platForm", new PlatForm("pluginweb_freesearch"));
		}
		Intent i = new Intent(act, mEnterClass);
		if (mBundle != null) {
			i.putExtras(mBundle);
		}
		return i;
	}

	public boolean startActivityOrFragment(Activity act) {
		boolean result = false;

		if (act != null) {
			if (mEnterType == ENTER_ACTIVITY) {
				// The bundle is created when absent so the skip flag can be set; makeIntent then
				// copies it into the intent's extras.
				if (mBundle == null) mBundle = new Bundle();
				mBundle.putBoolean("BUNDLE_KEY_SKIP_START_ACTIVITY", true);
				act.startActivity(makeIntent(act));
				// The player screen gets its own enter animation; every other activity uses
				// push_left_in.
				if(mEnterClass == ClubPlayerActivity.class){
					Util.overridePendingTransition(act, R.anim.push_bottom_in, 0);
				}else{
					Util.overridePendingTransition(act, R.anim.push_left_in, 0);
				}
				result = true;
			} else if (mEnterType == ENTER_FRAGMENT) {
				// The fragment is shown in place only when act is an ActivityBase that is also the
				// current activity; otherwise the bundle is handed to a new ActivityContainer.
				if (act instanceof ActivityBase && act == APP.getCurrActivity()) {
					((ActivityBase) act).getCoverFragmentManager().startDyncFragmentForResult(makeFragment(), 0);
				} else {
					if (mBundle == null) mBundle = new Bundle();
					mBundle.putBoolean("BUNDLE_KEY_SKIP_START_ACTIVITY", true);
					Intent intent = new Intent(act, ActivityContainer.class);
					intent.putExtras(mBundle);
					act.startActivity(intent);
					Util.overridePendingTransition(act, R.anim.push_left_in, 0);
				}
				result = true;
			}
		}
		return result;
	}

	public boolean startActivityOrFragmentForResoult(Activity act, int requestCode) {
		return startActivityOrFragmentForResoult(true, act, requestCode);
	}

	public boolean startActivityOrFragmentForResoult(boolean isUseAnim, Activity act, int requestCode) {
		boolean result = false;

		if (act != null) {

			// The not-full-screen request is checked before the entry type, so it can succeed
			// whatever mEnterType holds.
			if (startNotFullScreenActivity(act, requestCode)) {
				result = true;
			} else if (mEnterType == ENTER_ACTIVITY) {
				if (mBundle == null) mBundle = new Bundle();
				mBundle.putBoolean("BUNDLE_KEY_SKIP_START_ACTIVITY", true);
				act.startActivityForResult(makeIntent(act), requestCode);
				if(mEnterClass == ClubPlayerActivity.class){
					Util.overridePendingTransition(act, R.anim.push_bottom_in, R.anim.anim_none);
				}else{
					Util.overridePendingTransition(act, R.anim.push_left_in, 0);
				}
				result = true;
			} else if (mEnterType == ENTER_FRAGMENT) {
				// A true "newActivity" flag in the bundle forces a new ActivityContainer even when
				// act is the current ActivityBase.
				boolean newActivity = (mBundle != null && mBundle.getBoolean("newActivity", false));
				if (!(act instanceof ActivityBase) || act != APP.getCurrActivity() || newActivity) {
					Intent intent = new Intent(act, ActivityContainer.class);
					if (mBundle == null) mBundle = new Bundle();
					mBundle.putBoolean("BUNDLE_KEY_SKIP_START_ACTIVITY", true);
					intent.putExtras(mBundle);
					// isFromLogin is the opposite of the newActivity flag.
					intent.putExtra("isFromLogin", !(mBundle != null && mBundle.getBoolean("newActivity")));
					act.startActivityForResult(intent, requestCode);
					// The bundle may set the transition with "inAnim" and "outAnim"; without them
					// the page enters with push_left_in and no exit animation.
					int startAnim = mBundle.getInt("inAnim", R.anim.push_left_in);
					int exitAnim = mBundle.getInt("outAnim", 0);
					Util.overridePendingTransition(act, startAnim, exitAnim);
				} else {
					((ActivityBase) act).getCoverFragmentManager().startDyncFragmentForResult(isUseAnim, makeFragment(), requestCode);
				}
				result = true;
			}
		}
		return result;
	}

	private boolean startNotFullScreenActivity(Activity from, int requestCode) {
		boolean ret = false;
		// Runs only when the bundle sets BUNDLE_KEY_NOT_FULLSCREEN; otherwise it returns false and
		// the caller falls back to the type-based launch.
		if (mBundle != null && mBundle.getBoolean("BUNDLE_KEY_NOT_FULLSCREEN", false) && from != null) {
			mBundle.putBoolean("BUNDLE_KEY_SKIP_START_ACTIVITY", true);
			Intent i = new Intent(from, ActivityNotFullScreen.class);
			i.putExtras(mBundle);
			// -1 表示不需要返回结果
			if (-1 == requestCode)
				from.startActivity(i);
			else
				from.startActivityForResult(i, requestCode);
			// The same bottom slide-in is used whether or not a result is awaited.
			Util.overridePendingTransition(from, R.anim.slide_in_bottom_500, 0);
			ret = true;
		}
		return ret;
	}

}
