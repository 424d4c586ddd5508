package com.torbedor.iReader.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.MediaStore;
import android.widget.ScrollView;

public class BitmapSaveUtil {

	/** The whole content of the scroll view, also the part scrolled out of sight, as a bitmap. */
	public static Bitmap getBitmapByScrollView(ScrollView scrollView) {
		int height = 0;
		for (int i = 0; i < scrollView.getChildCount(); i++) {
			height += scrollView.getChildAt(i).getHeight();
		}
		Bitmap bitmap = Bitmap.createBitmap(scrollView.getWidth(), Math.max(1, height), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		if (scrollView.getBackground() != null) {
			scrollView.getBackground().draw(canvas);
		}
		for (int i = 0; i < scrollView.getChildCount(); i++) {
			scrollView.getChildAt(i).draw(canvas);
		}
		return bitmap;
	}

	/** Adds the picture to the system's image gallery; true when it was stored. */
	public static boolean saveImageToSysAlbum(Context context, Bitmap bitmap) {
		if (bitmap == null) {
			return false;
		}
		String title = "IMG_" + System.currentTimeMillis();
		return MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, title, title) != null;
	}
}
