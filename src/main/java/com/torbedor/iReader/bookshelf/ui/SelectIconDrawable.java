/*
 * Draws a selection-state icon bitmap scaled into its bounds. init loads the unselected bitmap
 * through VolleyLoader, puts its size into the static WIDTH and HEIGHT, and sets the bounds to
 * match. draw(canvas, resId) looks up the themed drawable for the given id on each call and paints
 * its bitmap stretched over the bounds.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;

public class SelectIconDrawable extends BitmapDrawable
{
	public static final int mResIdSelectDefault = R.drawable.bookshelf_edit_unselected;
	public static final int mResIdSelected = R.drawable.bookshelf_edit_selected;

	public static int WIDTH = Util.dipToPixel2(APP.getAppContext(), 28);
	public static int HEIGHT = Util.dipToPixel2(APP.getAppContext(), 28);

	public Bitmap mBitmap;
	public TextPaint mPaint;
	public Paint mBitmapPaint;

	private int resId;

	public SelectIconDrawable()
	{
		init();
	}

	public void init()
	{
		resId = mResIdSelectDefault;
		mBitmapPaint = new Paint();
		mBitmapPaint.setColor(ThemeManager.getInstance().getColor(R.color.bookshelf_download_cicle));
		mBitmap = VolleyLoader.getInstance().get(APP.getAppContext(), resId);
		// WIDTH and HEIGHT are static, so each new instance overwrites the 28dp defaults for every
		// user of the class.
		WIDTH = mBitmap.getWidth();
		HEIGHT = mBitmap.getHeight();
		setBounds(0, 0, WIDTH, HEIGHT);
	}

	public void draw(Canvas canvas, int resId)
	{
		this.resId = resId;
		Drawable mDrawable = ThemeManager.getInstance().getDrawable(this.resId);
		// The themed drawable must be a BitmapDrawable, or the cast throws ClassCastException.
		mBitmap = ((BitmapDrawable) mDrawable).getBitmap();
		canvas.drawBitmap(mBitmap, null, getBounds(), mBitmapPaint);
	}

}
