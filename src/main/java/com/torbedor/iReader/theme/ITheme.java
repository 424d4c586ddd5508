/*
 * Declares the operations a skinnable theme offers, along with the shared skin-name constants.
 */
package com.torbedor.iReader.theme;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.APP;

public interface ITheme
{
	/**
	 * Both names come from the same string resource when the interface is first initialised, so
	 * APP must already be able to supply strings at that point.
	 */
	public static final String DEFAULT_SKIN_NAME = APP.getString(R.string.theme_default_title);
	public static final String WHITE_SKIN_NAME = APP.getString(R.string.theme_default_title);

	public static final String FLAG_APPLY_SKIN = "apply_skin_flag";
	public boolean isCurrDefaultSkin(String currSkinName);
	public boolean loadThemeCheckXML(int xmlID);

	public void updateThemeByThemeName(String name);
	public void addThemeByThemeName(String name);
	public void deleteThemeByThemeName(String name);
	public void doSkin(String currSkinName);
}
