/*
 * Gives themes a common way to resolve resource IDs to their packaged file paths and to decide how
 * a drawable should be loaded. The extension checks and resPath all fill the shared mTypedValue
 * through the application's resources, so a subclass must create it before any of them run;
 * SkinTheme does this in initVersion and initThemeVersion. getOption builds decode options that
 * treat images as 240 dpi and scale them to the screen.
 */
package com.torbedor.iReader.theme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import com.torbedor.iReader.app.APP;

import java.util.ArrayList;

public abstract class AbsTheme implements ITheme 
{
	/**
	 * Static and shared by all themes; SkinTheme.initThemeVersion compares it with "3".
	 */
	public static String mCurrThemeVersion ="";
	protected String mDefualtThemeName;

	protected String mThemeName;
	protected Context mAppContext;
	protected TypedValue mTypedValue;
	
	protected ArrayList<ThemeItem> mThemeItems;
	protected ThemeParser mParser;
	
	public AbsTheme() {
	}
	
	public abstract Drawable theme(int drawableID);
	public abstract void initVersion(String themeName);
	public abstract int loadColor(int colorId);
	public abstract Drawable loadDrawable(int  drawableID);
	public abstract boolean isNinePath(int drawableID);
	public abstract boolean isXMLDrawable(int drawableID);
	public abstract Bitmap getBitmapByNoState(int drawableId);
	public abstract Bitmap getBitmapByNoState160(int drawableId);
	public abstract boolean initThemeVersion(String themeName);
	public void updateThemeByThemeName(String themeName){}
	public void addThemeByThemeName(String themeName){}
	public void deleteThemeByThemeName(String themeName){}
	
	protected Bitmap loadBitmap160(int drawableID){
		return null;
	}

	protected Bitmap loadBitmap(String skinDir,int drawableID){
		return null;
	}
	
	/**
	 * On a screen with density 2.0 the target is 320, so images are scaled up by 320/240;
	 * mAppContext must be set first.
	 */
	public BitmapFactory.Options getOption() {

		BitmapFactory.Options op = new BitmapFactory.Options();
		op.inDensity = 240;
		op.inTargetDensity = (int) (mAppContext.getResources().getDisplayMetrics().density * 160);
		op.inScaled = true;
		return op;
	}
	
	/**
	 * Resolves references to the final file path and checks its suffix; a resource with no string
	 * value yields false.
	 */
	public boolean is9PathDrawble(int drawableID){
		APP.getAppContext().getResources().getValue(drawableID,mTypedValue, true);
		if (!isNull(mTypedValue.string)) {
			String s = (String) mTypedValue.string;
			return s.endsWith(".9.png");
		}
		return false;
	}
	
	public boolean isXmlDrawble(int drawableID){
		APP.getAppContext().getResources().getValue(drawableID,mTypedValue, true);
		if (!isNull(mTypedValue.string)) {
			String s = (String) mTypedValue.string;
			return s.endsWith(".xml");
		}
		return false;
	}
	
	/**
	 * Keeps only the text after the last slash, e.g. res/drawable-hdpi/bg.9.png gives bg.9.png; a
	 * path without a slash is returned whole, and no string value gives an empty string.
	 */
	public String resPath(int drawableID){
		APP.getAppContext().getResources().getValue(drawableID,mTypedValue, true);
		String path = "";
		if (!isNull(mTypedValue.string)) {
			path = (String) mTypedValue.string;
			path = path.substring(path.lastIndexOf("/")+1, path.length());
		}
		return path;
	}
	
	/**
	 * Treats null and empty text alike.
	 */
	public static boolean isNull(CharSequence string) {
        return string == null || string.equals("");
    }
}
