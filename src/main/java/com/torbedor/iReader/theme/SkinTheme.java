/*
 * Applies a downloaded skin by turning resource IDs into drawables loaded from the skin folder.
 * initVersion must run first: it records the theme name, switches the image cache to that skin,
 * and creates the resource loader and the TypedValue that the base-class lookups need. It also
 * loads the skin's colours. theme() then picks a loading route from the resource's file suffix,
 * and returns null whenever no skin folder exists for the current name or loading throws.
 */
package com.torbedor.iReader.theme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.FILE;

import java.io.File;

import app.theme.ThemeResourceLoader;

public final class SkinTheme extends AbsTheme
{
    private ThemeResourceLoader resourceLoader;

    public SkinTheme(String defualtThemeName, Context context)
    {
        mDefualtThemeName = defualtThemeName;
        mAppContext = context;
        resourceLoader = new ThemeResourceLoader();
        if (!hasSkinDir()) 
        {
            
        }
    }

    private boolean hasSkinDir()
    {
        String mSkinFolder = PATH.getSkinDir();
        // Requires a non-empty skin directory path that also exists on disk.
        return mSkinFolder != null && !mSkinFolder.equals("") && new File(mSkinFolder).exists();
    }

    public void doSkin(String name)
    {
    }

    public boolean isCurrDefaultSkin(String currSkinName)
    {
        // A null default name makes every skin count as the default.
        return mDefualtThemeName == null || mDefualtThemeName.equals(currSkinName);
    }

    public boolean loadThemeCheckXML(int xmlID)
    {
        return false;
    }

    public Drawable theme(int drawableID)
    {
        // The parser is created on first use and kept for later calls.
        if(mParser == null)
    	{
    		mParser = new ThemeParser(mAppContext,this);
    	}
    	Drawable drawable = null;
    	//没有皮肤时直接返回null.
    	if (!FILE.isDirExist(PATH.getSkinDir()+mThemeName))
    	{
			return drawable;
		} 
    	try 
    	{
    		// The XML check comes before the nine-patch check; both read the resource's file name,
    		// and a plain bitmap is the fallback.
    		boolean xmlDrawble = isXmlDrawble(drawableID);
    		if(xmlDrawble)
    		{
    			drawable = loadXmlDrawable(mThemeName,drawableID);
    		}else if (is9PathDrawble(drawableID)) 
    		{
    			Bitmap b = getBitmapByNoState160(drawableID);
				if(b != null)
				{
					drawable = mParser.toNinePatchDrawable(b);
				}
    		}else
    		{
    			Bitmap b = getBitmapByNoState160(drawableID);	  			
    			if(b != null)
    			{
    				drawable = new BitmapDrawable(b);
        		}
        	}
		} catch (Exception e) 
		{
			
		}
    	return drawable;
    }
    
    private Drawable loadXmlDrawable(String themeName ,int drawableID)
    {

        return null;
		
	}

	public Bitmap getBitmapByNoState(int drawableId)
    {
        return null;
    }

    public Bitmap getBitmapByNoState160(int drawableId)
    {
        return null;
    }

    public boolean isNinePath(int drawableID)
    {
    	return is9PathDrawble(drawableID);
    }

    public boolean isXMLDrawable(int drawableID)
    {
    	return isXmlDrawble(drawableID);
    }

    public Drawable loadDrawable(int drawableID)
    {
        return null;
    }

    /**
     * Colours come straight from the app resources, whatever skin is active.
     */
    public int loadColor(int colorId)
    {
        return APP.getResources().getColor(colorId);
    }
    
    public void initVersion(String themeName)
    {
    	VolleyLoader.getInstance().switchSkinName(themeName);
        mThemeName = themeName;
        if(resourceLoader == null)
        {
        	resourceLoader = new ThemeResourceLoader();
        }
        if(mTypedValue == null)
        {
        	mTypedValue = new TypedValue();
        }
     	resourceLoader.loadColor(mThemeName);
    }

    public boolean initThemeVersion(String themeName)
    {
    	if (resourceLoader == null)
    	{
			resourceLoader = new ThemeResourceLoader();
		}
    	if (resourceLoader == null)
    	{
			resourceLoader = new ThemeResourceLoader();
		}
    	if(mTypedValue == null)
    	{
    		mTypedValue = new TypedValue();
    	}
    	resourceLoader.initThemeVersion(themeName);
    	// True only when the shared mCurrThemeVersion equals "3" after the loader call.
    	return "3".equals(mCurrThemeVersion);
    }
}
