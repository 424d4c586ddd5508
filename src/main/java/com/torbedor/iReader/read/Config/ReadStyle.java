/*
 * Turns a style name into line and section spacing: fixed values for the built-in names, the user
 * store's values for the user entry. Config_Read.buildRenderConfig passes them on to the renderer.
 */
package com.torbedor.iReader.read.Config;

/**
 * 行距与段距（以字高为单位）。内置样式按文件名取值；"theme_user" 取自 Config_UserStore。
 */
public class ReadStyle {

	public static final float mMaxLineSpace = 1.0f;
	public static final float mMaxSectSpace = 2.0f;

	public String file;
	public float mLineSpace;
	public float mSectSpace;
	/** 首行缩进的字数 */
	public float mIndentWidth = 2f;

	private ReadStyle(String file, float lineSpace, float sectSpace) {
		this.file = file;
		mLineSpace = lineSpace;
		mSectSpace = sectSpace;
	}

	/** 未知的样式名按标准样式 */
	public static ReadStyle load(String name) {
		if (BgThemeConfig.THEME_USER.equals(name)) {
			// ConfigMgr.getInstance returns the instance being loaded during the first load, so
			// the user store must be loaded before this runs.
			Config_UserStore store = ConfigMgr.getInstance().getConfig_UserStore();
			return new ReadStyle(name, store.mLineSpace, store.mSectSpace);
		}
		if ("style_compact".equals(name)) return new ReadStyle(name, 0.1f, 0.3f);
		if ("style_loose".equals(name)) return new ReadStyle(name, 0.4f, 0.8f);
		// A null name also lands here, and file is set to STYLE_DEFAULT rather than the name
		// passed.
		return new ReadStyle(Config_Read.STYLE_DEFAULT, 0.2f, 0.5f);
	}
}
