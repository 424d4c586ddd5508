/*
 * Holds a theme's item name alongside the skin folder it comes from, exposed both as public fields
 * and through getters and setters.
 */
package com.torbedor.iReader.theme;


final class ThemeItem
{
    public String mThemeItemName;

    public String mThemeSkinFolder;

    ThemeItem()
    {
    }

    public String getmThemeItemName()
    {
        return mThemeItemName;
    }

    public void setmThemeItemName(String mThemeItemName)
    {
        this.mThemeItemName = mThemeItemName;
    }

    public String getmThemeSkinFolder()
    {
        return mThemeSkinFolder;
    }

    public void setmThemeSkinFolder(String mThemeSkinFolder)
    {
        this.mThemeSkinFolder = mThemeSkinFolder;
    }
}
