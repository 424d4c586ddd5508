/*
 * Holds the one shared settings object: getInstance builds it once and loads the user store,
 * general settings and read settings from SharedPreferences, and the accessors hand out those live
 * objects. The three ordered maps list the theme, style and layout choices offered in settings,
 * each ending with the user entry. saveToZipFile copies the three preference XML files into one
 * zip for backup, and load rereads all three after a restore.
 */
package com.torbedor.iReader.read.Config;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 阅读设置、通用设置与用户自定义外观的入口，以及设置面板里可选的主题、样式、版式。
 */
public class ConfigMgr {

	/**
	 * Volatile, so a thread that sees it non-null also sees the fields that load wrote before it
	 * was assigned.
	 */
	private static volatile ConfigMgr instance;
	/** 首次创建时正在 load 的实例；load 里读自定义主题会在同一线程再次取实例 */
	private static ConfigMgr loading;

	/** 正在备份数据库时打开书籍不询问加入书架 */
	public boolean mBakDBBookOpening;

	private final Config_Read mReadConfig = new Config_Read();
	private final Config_General mGeneralConfig = new Config_General();
	private final Config_UserStore mUserStore = new Config_UserStore();

	/**
	 * Insertion-ordered, so entries come out in the order the constructor adds them. The keys are
	 * the same file names that the Config_Read lookups accept.
	 */
	private final LinkedHashMap<String, ThemeSummary> mThemes = new LinkedHashMap<String, ThemeSummary>();
	private final LinkedHashMap<String, ThemeSummary> mStyles = new LinkedHashMap<String, ThemeSummary>();
	private final LinkedHashMap<String, ThemeSummary> mLayouts = new LinkedHashMap<String, ThemeSummary>();

	private ConfigMgr() {
		addSummary(mThemes, "theme_bg1", "\u7eb8\u5f20");
		addSummary(mThemes, "theme_bg2", "\u7f8a\u76ae\u7eb8");
		addSummary(mThemes, "theme_bg3", "\u6de1\u84dd");
		addSummary(mThemes, "theme_bg_huyan", "\u62a4\u773c");
		addSummary(mThemes, "theme_bg_yejian", "\u591c\u95f4");
		addSummary(mThemes, "theme_bg_yejian7", "\u7eaf\u9ed1");
		addSummary(mThemes, BgThemeConfig.THEME_USER, "\u81ea\u5b9a\u4e49");
		addSummary(mStyles, "style_compact", "\u7d27\u51d1");
		addSummary(mStyles, Config_Read.STYLE_DEFAULT, "\u6807\u51c6");
		addSummary(mStyles, "style_loose", "\u5bbd\u677e");
		addSummary(mStyles, BgThemeConfig.THEME_USER, "\u81ea\u5b9a\u4e49");
		addSummary(mLayouts, "layout_narrow", "\u7a84");
		addSummary(mLayouts, Config_Read.LAYOUT_DEFAULT, "\u6807\u51c6");
		addSummary(mLayouts, "layout_wide", "\u5bbd");
		addSummary(mLayouts, BgThemeConfig.THEME_USER, "\u81ea\u5b9a\u4e49");
	}

	/**
	 * A repeated file key replaces the earlier summary but keeps its first position in the map.
	 */
	private static void addSummary(LinkedHashMap<String, ThemeSummary> map, String file, String name) {
		map.put(file, new ThemeSummary(file, name));
	}

	public static ConfigMgr getInstance() {
		if (instance == null) {
			synchronized (ConfigMgr.class) {
				if (instance == null) {
					// A call from the same thread during load reaches this line, for example
					// ReadStyle.load or ReadLayout.load on the user entry. It gets past the
					// monitor it already holds and takes the half-loaded instance. Other threads
					// wait at the synchronized block until the instance is published.
					if (loading != null) return loading;
					ConfigMgr mgr = new ConfigMgr();
					loading = mgr;
					try {
						mgr.load();
					} finally {
						loading = null;
					}
					instance = mgr;
				}
			}
		}
		return instance;
	}

	/** 重新读出所有设置（恢复备份后调用） */
	public synchronized void load() {
		// The user store goes first because Config_Read.load builds the user style and layout from
		// its fields.
		mUserStore.load();
		mGeneralConfig.load();
		mReadConfig.load();
	}

	public Config_Read getReadConfig() {
		return mReadConfig;
	}

	public Config_General getGeneralConfig() {
		return mGeneralConfig;
	}

	public Config_UserStore getConfig_UserStore() {
		return mUserStore;
	}

	public LinkedHashMap<String, ThemeSummary> getThemes() {
		return mThemes;
	}

	public LinkedHashMap<String, ThemeSummary> getStyles() {
		return mStyles;
	}

	public LinkedHashMap<String, ThemeSummary> getLayouts() {
		return mLayouts;
	}

	/** 把三个设置文件打进一个压缩包，用于备份；失败返回 false */
	public synchronized boolean saveToZipFile(String zipPath) {
		String[] names = { Config_Read.PREFS_NAME, Config_General.PREFS_NAME, Config_UserStore.PREFS_NAME };
		ZipOutputStream out = null;
		try {
			File zip = new File(zipPath);
			// The result of mkdirs is ignored. If the parent is still missing, the
			// FileOutputStream throws and the method returns false.
			if (zip.getParentFile() != null) zip.getParentFile().mkdirs();
			out = new ZipOutputStream(new FileOutputStream(zip));
			byte[] buf = new byte[4096];
			for (String name : names) {
				// The directory string is joined straight to the name, so it has to end with a
				// separator. Each entry is named after the file alone, for example
				// ReadSetting.xml.
				File f = new File(PATH.getSharePrefsDir() + name + ".xml");
				// A preference file not yet written is left out, so the zip can hold fewer than
				// three entries, or none, and still counts as success.
				if (!f.exists()) continue;
				out.putNextEntry(new ZipEntry(f.getName()));
				InputStream in = new FileInputStream(f);
				try {
					int n;
					while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
				} finally {
					in.close();
				}
				out.closeEntry();
			}
			out.close();
			return true;
		} catch (Exception e) {
			LOG.E("ConfigMgr", "saveToZipFile", e);
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
					// 已在出错路径上，关闭失败可忽略
				}
			}
		}
	}
}
