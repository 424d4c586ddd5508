// Stand-in for libwebp's JNI binding: decodes WebP with the platform's own decoder (BitmapFactory).
package com.google.webp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

public class libwebpJNI {

    /** Puts the image's size into width[0] and height[0]; 1 when the data is an image, else 0. */
    public static int webPGetInfo(byte[] data, int size, int[] width, int[] height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, size, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return 0;
        }
        width[0] = options.outWidth;
        height[0] = options.outHeight;
        return 1;
    }

    /** Draws the image into the given bitmap; false when it can't be decoded. */
    public static boolean webPDecodeRGB565ToBitmap(byte[] data, int size, int[] width, int[] height, Bitmap bitmap) {
        Bitmap decoded = decode(data, size, width, height);
        if (decoded == null || bitmap == null || !bitmap.isMutable()) {
            return false;
        }
        new Canvas(bitmap).drawBitmap(decoded, 0, 0, null);
        decoded.recycle();
        return true;
    }

    /** The image's pixels as ARGB colour ints, row by row; null when it can't be decoded. */
    public static int[] webPDecodeRGBA(byte[] data, int size, int[] width, int[] height) {
        Bitmap decoded = decode(data, size, width, height);
        if (decoded == null) {
            return null;
        }
        int[] pixels = new int[width[0] * height[0]];
        decoded.getPixels(pixels, 0, width[0], 0, 0, width[0], height[0]);
        decoded.recycle();
        return pixels;
    }

    private static Bitmap decode(byte[] data, int size, int[] width, int[] height) {
        Bitmap decoded = BitmapFactory.decodeByteArray(data, 0, size);
        if (decoded != null) {
            width[0] = decoded.getWidth();
            height[0] = decoded.getHeight();
        }
        return decoded;
    }
}
