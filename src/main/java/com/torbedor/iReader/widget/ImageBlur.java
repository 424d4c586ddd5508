/*
 * Null or recycled input, or a file that fails to decode, yields null, and a radius below 1
 * returns the scaled or copied bitmap unblurred. blur reads the pixels into an int array, passes
 * them back and forth between it and a second array, then writes them back into the same bitmap it
 * was given.
 */
package com.torbedor.iReader.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

/**
 * 图片模糊：先缩小，再做三遍盒式模糊（接近高斯模糊），返回新的位图，原图不变
 */
public class ImageBlur {

    /** Scales src down by sampleSize, then blurs it with the given radius. */
    public static Bitmap doBlur(Bitmap src, int sampleSize, int blurRatio) {
        if (src == null || src.isRecycled()) {
            return null;
        }
        // A sample size below 1 counts as 1; e.g. 400x300 at sample 4 becomes 100x75 before
        // blurring.
        int sample = Math.max(1, sampleSize);
        return blur(scale(src, src.getWidth() / sample, src.getHeight() / sample), blurRatio);
    }

    /** Scales src to width x height, then blurs it with the given radius. */
    public static Bitmap doShareBlur(Bitmap src, int width, int height, int radius) {
        if (src == null || src.isRecycled()) {
            return null;
        }
        return blur(scale(src, width, height), radius);
    }

    /** Blurs src at its own size. */
    public static Bitmap doBlurJniBitMap(Context context, Bitmap src, int radius) {
        if (src == null || src.isRecycled()) {
            return null;
        }
        // Copied because blur writes its result into the bitmap it gets, which must be mutable,
        // and src is to stay as it was.
        return blur(src.copy(Bitmap.Config.ARGB_8888, true), radius);
    }

    /** Blurs the image file at path; null when it can't be read. */
    public static Bitmap doBlurJniBitMapPath(Context context, String path, int radius) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        Bitmap src = BitmapFactory.decodeFile(path);
        return src == null ? null : blur(src.copy(Bitmap.Config.ARGB_8888, true), radius);
    }

    private static Bitmap scale(Bitmap src, int width, int height) {
        // Math.max keeps a tiny image from scaling to zero pixels; copy makes a mutable ARGB_8888
        // bitmap apart from src.
        return Bitmap.createScaledBitmap(src, Math.max(1, width), Math.max(1, height), true)
                .copy(Bitmap.Config.ARGB_8888, true);
    }

    private static Bitmap blur(Bitmap bitmap, int radius) {
        if (bitmap == null || radius < 1) {
            return bitmap;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        int[] buffer = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // Each pass blurs rows from pixels into buffer, then columns from buffer back into pixels,
        // so the final result always ends in pixels.
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pixels, buffer, w, h, radius, true);
            boxBlur(buffer, pixels, w, h, radius, false);
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /** One box blur pass along rows (horizontal) or columns, from src into dst. */
    private static void boxBlur(int[] src, int[] dst, int w, int h, int r, boolean horizontal) {
        int lines = horizontal ? h : w;
        int length = horizontal ? w : h;
        for (int line = 0; line < lines; line++) {
            // The window for position 0 covers indexes 0..r clipped to the line, so count starts
            // at min(r, length-1)+1 and never reaches zero.
            long a = 0, red = 0, green = 0, blue = 0;
            int count = 0;
            for (int i = -r; i <= r; i++) {
                if (i >= 0 && i < length) {
                    int p = src[index(line, i, w, horizontal)];
                    // The unsigned shift keeps the alpha byte from being sign-extended.
                    a += p >>> 24;
                    red += (p >> 16) & 0xff;
                    green += (p >> 8) & 0xff;
                    blue += p & 0xff;
                    count++;
                }
            }
            for (int i = 0; i < length; i++) {
                // Channels are averaged separately; each average stays within 0..255, so shifting
                // and OR-ing rebuilds the ARGB pixel.
                dst[index(line, i, w, horizontal)] = (int) (a / count) << 24 | (int) (red / count) << 16
                        | (int) (green / count) << 8 | (int) (blue / count);
                // After writing position i the window slides: i-r leaves and i+r+1 enters. Example
                // r=1, length 4: windows {0,1}, {0,1,2}, {1,2,3}, {2,3}.
                int out = i - r;
                int in = i + r + 1;
                if (out >= 0) {
                    int p = src[index(line, out, w, horizontal)];
                    a -= p >>> 24;
                    red -= (p >> 16) & 0xff;
                    green -= (p >> 8) & 0xff;
                    blue -= p & 0xff;
                    count--;
                }
                if (in < length) {
                    int p = src[index(line, in, w, horizontal)];
                    a += p >>> 24;
                    red += (p >> 16) & 0xff;
                    green += (p >> 8) & 0xff;
                    blue += p & 0xff;
                    count++;
                }
            }
        }
    }

    private static int index(int line, int i, int w, boolean horizontal) {
        // Rows step by 1 and columns by w, so one routine serves both directions.
        return horizontal ? line * w + i : i * w + line;
    }
}
