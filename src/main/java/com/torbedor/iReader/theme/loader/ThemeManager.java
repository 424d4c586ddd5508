/*
 * Holds the app-wide theme state: the active mode flags, the Resources that themed values are read
 * from, and a list of observers. The singleton restores the saved mode from preferences when it is
 * built. setThemeMode either switches back to the app's own resources at once, or loads a skin
 * package asynchronously through loadSkin. After a successful load it stores the new resources,
 * notifies the observers and saves mode, path and color. The getters forward to
 * ThemeResourceLoader, so their results follow whichever resources were set last.
 */
package com.torbedor.iReader.theme.loader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.theme.ITheme;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.listener.SkinLoadCallback;
import com.torbedor.iReader.tools.Util;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ThemeManager {
	public static final String SP_THEME_MODE = "themeMode";
	public static final String SP_THEME_PATH = "themePath";
	public static final String SP_THEME_COLOR = "themeColor";
	/** 默认模式 **/
	public static final int THEME_DEFAULT = 0;
	/** 选色模式 **/
	public static final int THEME_COLOR = 1;
	/** 夜间模式 **/
	public static final int THEME_NIGHT = 1 << 1;
	/** 外部换肤模式 **/
	public static final int THEME_SKIN = 1 << 2;

	public boolean isDefaultTheme() {
		return themeMode == THEME_DEFAULT;
	}

	@Deprecated
	public boolean isDarkTheme() {
		return themeMode == THEME_DEFAULT || themeMode == THEME_NIGHT;
	}

	private ThemeResourceLoader skinHelper;

	@SuppressLint("StaticFieldLeak")
	private static ThemeManager instance;

	private Context context;

	private Resources resources;
	private String themePath;

	/** 主题模式 **/
	private int themeMode;

	private static Object lock = new Object();

	private ThemeManager() {
		this.context = IreaderApplication.getInstance();
		skinHelper = new ThemeResourceLoader(IreaderApplication.getInstance());
		int mode = SPHelperTemp.getInstance().getInt(SP_THEME_MODE, ThemeManager.THEME_DEFAULT);
		if (mode != ThemeManager.THEME_DEFAULT) {
			String skinPath = SPHelperTemp.getInstance().getString(SP_THEME_PATH, null);
			// onFailed runs later on the main thread in onPostExecute, after the constructor has
			// returned and instance is assigned. Its getInstance call therefore reuses this
			// object. On failure it resets to the default mode and the default reader skin.
			setThemeMode(mode, skinPath, new SkinLoadCallback() {
				@Override
				public void onStart() {

				}

				@Override
				public void onSuccess() {

				}

				@Override
				public void onFailed() {
					ThemeManager.getInstance().setThemeMode(ThemeManager.THEME_DEFAULT, null, null);
					ConfigMgr.getInstance().getGeneralConfig().changeReaderSkinTo(ITheme.DEFAULT_SKIN_NAME);
				}
			});
		}
	}

	public static ThemeManager getInstance() {
		if (instance == null) {
			// Double-checked locking on lock, so concurrent first callers build only one instance.
			synchronized (lock) {
				if (instance == null) {
					instance = new ThemeManager();
				}
			}
		}
		return instance;
	}

	public Resources getResources() {
		return resources;
	}

	/**
	 * 设置主题模式
	 *
	 * @param mode        THEME_DEFAULT、THEME_COLOR、THEME_NIGHT 或 THEME_SKIN
	 * @param skinPkgPath 皮肤包路径，可以 asset:// 开头
	 * @param callback    加载回调，可为 null
	 */
	public void setThemeMode(int mode, String skinPkgPath, SkinLoadCallback callback) {
		// THEME_SKIN always reloads, because the package path may differ even when the mode is
		// unchanged. THEME_COLOR and THEME_NIGHT reload only when the mode changes.
		switch (mode) {
		case THEME_SKIN: //外部换肤
			loadSkin(skinPkgPath, mode, callback);
			break;
		case THEME_COLOR: //选色
		case THEME_NIGHT: //白天夜间
			if (mode != themeMode) {
				loadSkin(skinPkgPath, mode, callback);
			}
			break;
		case THEME_DEFAULT: //默认主题
			// There is no break here: after onSuccess, THEME_DEFAULT falls into the default
			// branch, which also handles any value not listed. That branch resets to the app's own
			// resources, notifies observers and saves the mode.
			if (callback != null) {
				callback.onSuccess();
			}
		default:
			if (mode != themeMode) {
				skinHelper.setIsDefaultSkin(true);
				resources = context.getResources();
				skinHelper.setResources(resources);
				skinHelper.resetThemeColor();
				themeMode = mode;
				notifySkinUpdate(true);
				SPHelperTemp.getInstance().setInt(SP_THEME_MODE, themeMode);
			}
		}

	}

	public int getThemeMode() {
		return themeMode;
	}

	private void loadSkin(final String skinPkgPath, final int mode, final SkinLoadCallback callback) {
		// onPreExecute and onPostExecute run on the main thread and doInBackground runs on a
		// worker thread, so themeMode and the observers are only changed back on the main thread.
		new AsyncTask<String, Void, Resources>() {
			@Override
			protected void onPreExecute() {
				if (callback != null) {
					callback.onStart();
				}
			}

			@Override
			protected Resources doInBackground(String... params) {
				return loadResources(params);
			}

			@Override
			protected void onPostExecute(Resources result) {
				applyResources(result);
			}

			protected Resources loadResources(String... params) {
				Resources resources = null;
				AssetManager assetManager;
				try {
					if (params.length == 1) {
						String path = params[0];
						String skinPackagePathNew = PATH.getSkinDir();
						if (path.startsWith("asset://")){
							String name = skinPkgPath.substring(8);
							Util.copy(context,name,skinPackagePathNew,name);
							path = skinPackagePathNew + name;
						}
						themePath = skinPkgPath;
						File file = new File(path);
						if (file == null || !file.exists())
							return null;
						// addAssetPath is called through reflection to build an AssetManager over
						// the package file. Resources are then built on top of it using the app's
						// display metrics and configuration.
						assetManager = AssetManager.class.newInstance();
						Method addAssetPath = assetManager.getClass().getMethod("addAssetPath", String.class);
						addAssetPath.invoke(assetManager, path);
						Resources superRes = context.getResources();
						resources = new Resources(assetManager, superRes.getDisplayMetrics(), superRes.getConfiguration());
						// The package counts as a valid skin only if it defines theme_color;
						// otherwise the result is null and the load is treated as failed.
						int resId = ThemeResourceLoader.getResourceId(resources,R.color.theme_color);
						if (resId <= 0)
							resources = null;
					}
				} catch (Exception e) {
					e.printStackTrace();
					resources = null;
				}
				return resources;
			}

			protected void applyResources(Resources result) {
				// Resources, loader state and themeMode are set even when result is null, before
				// the failure check. Callers rely on onFailed to restore the default.
				ThemeManager.this.resources = result;
				skinHelper.setIsDefaultSkin(false);
				skinHelper.setResources(ThemeManager.this.resources);
				skinHelper.resetThemeColor();
				themeMode = mode;
				if (resources != null) {
					if (callback != null) {
						callback.onSuccess();
					}

					// Color mode re-applies the saved color (0 if none was saved) through
					// setThemeColor, which notifies observers with immediate set to false. Other
					// modes notify with true.
					if (themeMode == THEME_COLOR) {
						setThemeColor(SPHelperTemp.getInstance().getInt(SP_THEME_COLOR, 0));
					} else {
						notifySkinUpdate(true);
					}
					SPHelperTemp.getInstance().setInt(SP_THEME_MODE, themeMode);
					SPHelperTemp.getInstance().setString(SP_THEME_PATH, themePath);
				} else {
					if (callback != null) {
						callback.onFailed();
					}
				}
			}
		}.execute(skinPkgPath);
	}

	private List<WeakReference<OnThemeChangedListener>> observers;

	/**
	 * Created on first use. Observers are compared by identity, so attaching the same object twice
	 * keeps one entry.
	 */
	public void attach(OnThemeChangedListener observer) {
		if (observers == null) {
			observers = new ArrayList<WeakReference<OnThemeChangedListener>>();
		}
		if (!isAttached(observer)) {
			observers.add(new WeakReference<OnThemeChangedListener>(observer));
		}
	}

	private boolean isAttached(OnThemeChangedListener observer) {
		for (WeakReference<OnThemeChangedListener> weakReference : observers) {
			if (weakReference != null && weakReference.get() == observer) {
				return true;
			}
		}
		return false;
	}

	private void removeObserver(OnThemeChangedListener observer) {
		// The loop runs backwards so that removing an element does not skip the next one. Cleared
		// references are removed together with the target.
		for (int i = observers.size() - 1; i >= 0; i--) {
			WeakReference<OnThemeChangedListener> weakReference = observers.get(i);
			if (weakReference == null || weakReference.get() == null || weakReference.get() == observer) {
				observers.remove(i);
			}
		}
	}

	public void detach(OnThemeChangedListener observer) {
		if (observers == null) {
			return;
		}
		if (isAttached(observer)) {
			removeObserver(observer);
		}
	}

	public void notifySkinUpdate(boolean immediate) {
		if (observers == null)
			return;
		for (WeakReference<OnThemeChangedListener> observer : observers) {
			if (observer != null && observer.get() != null) {
				observer.get().onThemeChanged(immediate);
			}
		}
	}

	public void setThemeColorId(int... resids) {
		skinHelper.setThemeColorId(resids);
	}

	/**
	 * Observers are notified before the color is saved, and they are called with immediate set to
	 * false.
	 */
	public void setThemeColor(int color) {
		skinHelper.setThemeColor(color);
		notifySkinUpdate(false);
		SPHelperTemp.getInstance().setInt(SP_THEME_COLOR, color);
	}

	public int getColor(int resId) {
		return skinHelper.getColor(resId);
	}

	public String getString(int resId) {
		return skinHelper.getString(resId);
	}

	public ColorStateList getColorStateList(int resId) {
		return skinHelper.getColorStateList(resId);
	}

	public Drawable getDrawable(int resId) {
		return getDrawable(resId, false);
	}

	public Drawable getDrawable(int resId, boolean isColorIcon) {
		return skinHelper.getDrawable(resId, isColorIcon);
	}

	public int getDimensionPixelSize(int resId) {
		return skinHelper.getDimensionPixelSize(resId);
	}

	public int getIdentifier(String name, String defType) {
		return skinHelper.getIdentifier(name, defType);
	}

	public int getInteger(int resId) {
		return skinHelper.getInteger(resId);
	}

	public boolean getBoolean(int resId) {
		return skinHelper.getBoolean(resId);
	}
}
