package com.torbedor.iReader.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/** The decoder of ad.BitmapDecoder, with decoding by options. */
public class BitmapDecoder extends ad.BitmapDecoder {

	public static Bitmap decode(String path, BitmapFactory.Options options) {
		return BitmapUtil.decode(path, options);
	}
}
