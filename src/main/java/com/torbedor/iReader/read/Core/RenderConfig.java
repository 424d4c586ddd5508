/*
 * Mutable set of page-rendering settings: colors, font sizes and families, line, section and
 * indent spacing, padding, margins, info-bar options and background mode. Fields start with the
 * defaults below and are read and written only through the getters and setters, none of which
 * checks ranges. Only the top-padding setter adjusts its input, reading the screen flags in
 * ScreenUtil at the moment it is called.
 */
package com.torbedor.iReader.read.Core;

import com.torbedor.iReader.tools.ScreenUtil;

public class RenderConfig
{
    /**
     * Evaluates to 0xffffffff, which is opaque white as an Android ARGB color int; fontColor below
     * is opaque black.
     */
    private int bgColor = 0xff000000 | 0xffffff;
    private int fontSize = 24;
    /**
     * Stays 0 until setDefFontSize is called; nothing in this class ties it to fontSize.
     */
    private int defFontSize;
    private int fontColor = 0xff000000;
    private float lineSpace = 0.2f;
    private float sectSpace = 0.5f;
    /**
     * Returned by getIndentChar only while enableIndent is true.
     */
    private float indentWidth = 2f;

    private String fontFamily;
    private String fontEnFamily;
    private String bgImgPath;
    private boolean isShowLastLine;
    /**
     * These per-bar flags are separate from isShowInfoBar: both start false while isShowInfoBar
     * starts true, and each has its own setter.
     */
    private boolean showTopInfoBar;
    private boolean showBottomInfoBar;
    /**
     * All padding and margin values default to 0.
     */
    private int paddingLeft;
    private int paddingRight;
    private int paddingTop;
    private int paddingBottom;
    private int marginLeft;
    private int marginRight;
    private int marginTop;
    private int marginBottom;
    /**
     * Info-bar height and info-bar font size are independent values; neither setter derives one
     * from the other.
     */
    private int infoBarHeight = 24;
    private float infobarFontSize = 20;
    private boolean isShowBlankLine = false;
    private boolean isShowInfoBar = true;
    private boolean isUseBgImgPath = false;
    private boolean isRealBookMode = true;
    private boolean enableIndent = true;

    public RenderConfig()
    {
    }

    public int getFontSize()
    {
        return fontSize;
    }

    public void setFontSize(int fontSize)
    {
        this.fontSize = fontSize;
    }

    public int getDefFontSize()
    {
        return defFontSize;
    }

    public void setDefFontSize(int defFontSize)
    {
        this.defFontSize = defFontSize;
    }

    public int getFontColor()
    {
        return fontColor;
    }

    public void setFontColor(int fontColor)
    {
        this.fontColor = fontColor;
    }

    public int getBgColor()
    {
        return bgColor;
    }

    public void setBgColor(int bgColor)
    {
        this.bgColor = bgColor;
    }

    public float getLineSpace()
    {
        return lineSpace;
    }

    public void setLineSpace(float lineSpace)
    {
        this.lineSpace = lineSpace;
    }

    public float getSectSpace()
    {
        return sectSpace;
    }

    /**
     * This is the only setter for sectSpace, with its name spelled as it stands.
     */
    public void setSectSapce(float sectSapce)
    {
        this.sectSpace = sectSapce;
    }

    /**
     * Yields the indent width, or 0 when indenting is disabled; with defaults it returns 2, and
     * after setEnableIndent(false) it returns 0 even though indentWidth keeps its value.
     */
    public float getIndentChar()
    {
        return enableIndent ? indentWidth : 0;
    }

    public void setIndentWidth(float indentWidth)
    {
        this.indentWidth = indentWidth;
    }

    public boolean getIsShowBlankLine()
    {
        return isShowBlankLine;
    }

    public void setIsShowBlankLine(boolean IsShow)
    {
        isShowBlankLine = IsShow;
    }

    public boolean getIsShowLastLine()
    {
        return isShowLastLine;
    }

    public void setIsShowLastLine(boolean isShowLastLine)
    {
        this.isShowLastLine = isShowLastLine;
    }

    public boolean getIsShowInfoBar()
    {
        return isShowInfoBar;
    }

    public void setIsShowInfoBar(boolean IsShow)
    {
        isShowInfoBar = IsShow;
    }

    public String getFontFamily()
    {
        return fontFamily;
    }

    public void setFontFamily(String fontFamily)
    {
        this.fontFamily = fontFamily;
    }

    public String getFontEnFamily()
    {
        return fontEnFamily;
    }

    public void setFontEnFamily(String fontEnFamily)
    {
        this.fontEnFamily = fontEnFamily;
    }

    public boolean isUseBgImgPath()
    {
        return isUseBgImgPath;
    }

    /**
     * Setter overload that shares the getter's name and is told apart by its boolean argument.
     */
    public void isUseBgImgPath(boolean IsUse)
    {
        isUseBgImgPath = IsUse;
    }

    public String getBgImgPath()
    {
        return bgImgPath;
    }

    public void setBgImgPath(String bgImgPath)
    {
        this.bgImgPath = bgImgPath;
    }

    public boolean IsRealBookMode()
    {
        return isRealBookMode;
    }

    /**
     * Setter overload of the getter above, told apart by its boolean argument.
     */
    public void IsRealBookMode(boolean IsReal)
    {
        isRealBookMode = IsReal;
    }

    public boolean IsShowTopInfobar()
    {
        return showTopInfoBar;
    }

    public boolean isShowBottomInfobar()
    {
        return showBottomInfoBar;
    }

    public int getPaddingLeft()
    {
        return paddingLeft;
    }

    public void setPaddingLeft(int paddingLeft)
    {
        this.paddingLeft = paddingLeft;
    }

    public int getPaddingRight()
    {
        return paddingRight;
    }

    public void setPaddingRight(int paddingRight)
    {
        this.paddingRight = paddingRight;
    }

    public int getPaddingTop()
    {
        return paddingTop;
    }

    /**
     * Example: with mIsDiffScreen set and mMinPaddingTop 40, setPaddingTop(10) stores 40 and
     * setPaddingTop(60) stores 60; the flags are read only here, so changing them later does not
     * alter a stored value.
     */
    public void setPaddingTop(int paddingTop)
    {
        // on flagged screens the top padding never goes below the minimum
        this.paddingTop = ScreenUtil.mIsDiffScreen ? Math.max(ScreenUtil.mMinPaddingTop, paddingTop) : paddingTop;
    }

    public int getPaddingBottom()
    {
        return paddingBottom;
    }

    public void setPaddingBottom(int paddingBottom)
    {
        this.paddingBottom = paddingBottom;
    }

    public int getMarginLeft()
    {
        return marginLeft;
    }

    public void setMarginLeft(int marginLeft)
    {
        this.marginLeft = marginLeft;
    }

    public int getMarginRight()
    {
        return marginRight;
    }

    public void setMarginRight(int marginRight)
    {
        this.marginRight = marginRight;
    }

    public int getMarginTop()
    {
        return marginTop;
    }

    public void setMarginTop(int marginTop)
    {
        this.marginTop = marginTop;
    }

    public int getMarginBottom()
    {
        return marginBottom;
    }

    public void setMarginBottom(int marginBottom)
    {
        this.marginBottom = marginBottom;
    }

    public int getInfoBarHeight()
    {
        return infoBarHeight;
    }

    public void setInfoBarHeight(int mInfoBarHeight)
    {
        this.infoBarHeight = mInfoBarHeight;
    }

    /**
     * Affects only getIndentChar; indentWidth is left untouched, so re-enabling indentation
     * restores the earlier width.
     */
    public void setEnableIndent(boolean flag)
    {
        enableIndent = flag;
    }

    public void setEnableShowTopInfoBar(boolean enable)
    {
        this.showTopInfoBar = enable;
    }

    public void setEnableShowBottomInfoBar(boolean enable)
    {
        this.showBottomInfoBar = enable;
    }

    public void setInfobarFontSize(float fontsize)
    {
        infobarFontSize = fontsize;
    }

    public float getInfobarFontSize()
    {
        return infobarFontSize;
    }
}
