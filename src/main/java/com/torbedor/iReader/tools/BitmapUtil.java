package com.torbedor.iReader.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.vellelor.xincao.midu.R;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import app.color.BookUtils;

public class BitmapUtil {

	/** Largest side of a cover thumbnail, in pixels. */
	private static final int THUMB_WIDTH = 300;
	private static final int THUMB_HEIGHT = 400;

	public static boolean isRecycle(Bitmap bitmap) {
		return bitmap == null || bitmap.isRecycled();
	}

	public static void recycle(Bitmap bitmap) {
		if (!isRecycle(bitmap)) {
			bitmap.recycle();
		}
	}

	/** The cover shown for a book of this type that has none of its own. */
	public static Bitmap loadCover(int bookType) {
		return VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.book_cover_default);
	}

	/**
	 * The type word drawn on a default cover, e.g. "TXT": the file's extension, or the type's name
	 * when the path has none.
	 */
	public static String loadCoverTypeStr(int bookType, String bookPath) {
		String ext = FILE.getExt(bookPath);
		if (StringUtil.isEmpty(ext)) {
			ext = BookUtils.getBookTypeString(bookType);
		}
		return ext.toUpperCase();
	}

	/** Decodes the file; null when it is missing, no image or too big for memory. */
	public static Bitmap decode(String path, BitmapFactory.Options options) {
		try {
			return BitmapFactory.decodeFile(path, options);
		} catch (OutOfMemoryError e) {
			LOG.e(e);
			return null;
		}
	}

	/** The bitmap as PNG bytes; with needRecycle the bitmap is recycled afterwards. */
	public static byte[] bmpToByteArray(Bitmap bitmap, boolean needRecycle) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		if (needRecycle) {
			bitmap.recycle();
		}
		return out.toByteArray();
	}

	/** Saves the bitmap as JPEG at path; false when there is none or it can't be written. */
	public static boolean compress(Bitmap bitmap, String path) {
		if (isRecycle(bitmap) || path == null) {
			return false;
		}
		FileOutputStream out = null;
		try {
			FILE.createDirWithFile(path);
			out = new FileOutputStream(path);
			return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			LOG.e(e);
			return false;
		} finally {
			FILE.close(out);
		}
	}

	/** Draws the view, at its laid-out size, into a new bitmap. */
	public static Bitmap getPicture(View view) {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
				Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** Saves a copy of the image at src, scaled down to cover size, at dst. */
	public static void createThumnail(String src, String dst) throws IOException {
		Bitmap bitmap = decodeScaled(src, THUMB_WIDTH, THUMB_HEIGHT);
		if (bitmap == null) {
			throw new IOException("can't decode " + src);
		}
		boolean saved = compress(bitmap, dst);
		bitmap.recycle();
		if (!saved) {
			throw new IOException("can't write " + dst);
		}
	}

	/**
	 * Saves the image at src, scaled to cover height by width, as the reading background at dst and
	 * returns dst.
	 */
	public static String createReadBG(Context context, String src, String dst, int height, int width) throws IOException {
		Bitmap bitmap = decodeScaled(src, width, height);
		if (bitmap == null) {
			throw new IOException("can't decode " + src);
		}
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
		if (scaled != bitmap) {
			bitmap.recycle();
		}
		boolean saved = compress(scaled, dst);
		scaled.recycle();
		if (!saved) {
			throw new IOException("can't write " + dst);
		}
		return dst;
	}

	/** Decodes the file no larger than needed for maxWidth by maxHeight, then scales it to fit. */
	private static Bitmap decodeScaled(String path, int maxWidth, int maxHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		int sample = 1;
		while (options.outWidth / (sample * 2) >= maxWidth && options.outHeight / (sample * 2) >= maxHeight) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		Bitmap bitmap = decode(path, options);
		if (bitmap == null) {
			return null;
		}
		float scale = Math.min(1f, Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight()));
		if (scale >= 1f) {
			return bitmap;
		}
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
				Math.round(bitmap.getHeight() * scale), true);
		if (scaled != bitmap) {
			bitmap.recycle();
		}
		return scaled;
	}
}
