/*
 * Turns a layout name into padding and margin in inches. load picks fixed values for the built-in
 * names, reads the user store for the user entry, and swaps the two paddings for vertical text.
 * Config_Read.buildRenderConfig converts these inches to pixels.
 */
package com.torbedor.iReader.read.Config;

/**
 * 页面边距（英寸）：padding 为正文到页边，margin 为页面外框。内置版式按文件名取值；"theme_user" 取自 Config_UserStore。
 */
public class ReadLayout {

	public static final float mMaxPaddingLR = 0.5f;
	public static final float mMaxPaddingTB = 0.5f;

	public String file;
	public float padding_Left;
	public float padding_Top;
	public float margin_Left;
	public float margin_Top;

	private ReadLayout(String file, float paddingLR, float paddingTB) {
		this.file = file;
		padding_Left = paddingLR;
		padding_Top = paddingTB;
		// The margins are the same 0.02 in for every layout.
		margin_Left = 0.02f;
		margin_Top = 0.02f;
	}

	/**
	 * @param type 0 为横排；1 为竖排，左右与上下边距互换
	 */
	public static ReadLayout load(String name, int type) {
		ReadLayout layout;
		if (BgThemeConfig.THEME_USER.equals(name)) {
			Config_UserStore store = ConfigMgr.getInstance().getConfig_UserStore();
			layout = new ReadLayout(name, store.mPaddingLR, store.mPaddingTB);
		} else if ("layout_narrow".equals(name)) {
			layout = new ReadLayout(name, 0.1f, 0.1f);
		} else if ("layout_wide".equals(name)) {
			layout = new ReadLayout(name, 0.35f, 0.25f);
		} else {
			// Any other name, including null, gets the standard values, and file is set to
			// LAYOUT_DEFAULT rather than the name passed.
			layout = new ReadLayout(Config_Read.LAYOUT_DEFAULT, 0.2f, 0.15f);
		}
		// Example: layout_wide with type 1 gives padding_Left 0.25 and padding_Top 0.35.
		if (type == 1) {
			float lr = layout.padding_Left;
			layout.padding_Left = layout.padding_Top;
			layout.padding_Top = lr;
		}
		return layout;
	}
}
