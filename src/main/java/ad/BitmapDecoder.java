package ad;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 解析Bitmap类，解析bitmap的时候使用方法
 */
public class BitmapDecoder {
    /**
     * 解析File.
     */
    public static Bitmap decodeBitmap(File file, Bitmap.Config config, int desiredWidth,
                                      int desiredHeight) {
        // Null when the file is missing or cannot be opened; the stream is closed even if decoding
        // throws.
        Bitmap bitmap = null;
        try {
            if (file.exists()) {
                BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
                try {
                    bitmap = decodeBitmap(bis, config, desiredWidth, desiredHeight);
                } finally {
                    FileUtils.close(bis);
                }
            }
        } catch (IOException e) {
        }
        return bitmap;
    }

    public static Bitmap decodeBitmap(String path, Bitmap.Config config, int desiredWidth,
                                      int desiredHeight) {
        Bitmap bitmap = null;
        try {
            // A null or empty path returns null.
            if (path == null || path.equals("")) {
                return bitmap;
            }
            File file = new File(path);
            if (file.exists()) {
                BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
                try {
                    bitmap = decodeBitmap(bis, config, desiredWidth, desiredHeight);
                } finally {
                    FileUtils.close(bis);
                }
            }
        } catch (IOException e) {
        }
        return bitmap;
    }

    /**
     * Width and height both 0 decode at full size in the given config; otherwise the bounds are
     * read first, then the image is sampled and scaled to fit.
     */
    public static Bitmap decodeBitmap(InputStream is, Bitmap.Config config, int width,
                                      int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap bitmap = null;
        try {
            Rect rect = new Rect();
            if (width == 0 && height == 0) {
                options.inPreferredConfig = config;
                bitmap = BitmapFactory.decodeStream(is, rect, options);
            } else {
                options.inJustDecodeBounds = true;
                // The bounds pass reads the head of the stream; the pixels are read again from its mark.
                is.mark(Integer.MAX_VALUE);
                bitmap = BitmapFactory.decodeStream(is, rect, options);
                is.reset();
                int actualWidth = options.outWidth;
                int actualHeight = options.outHeight;
                // Then compute the dimensions we would ideally like to decode to.
                int desiredWidth = computeDesiredSize(width, height, actualWidth, actualHeight);
                // Arguments swap roles for the height. Example: limits 200x200 and an image of
                // 400x100 give 200x50.
                int desiredHeight = computeDesiredSize(height, width, actualHeight, actualWidth);
                // Decode to the nearest power of two scaling factor.
                options.inJustDecodeBounds = false;
                // Sampling only divides by powers of two, so the decode can still be larger than
                // desired.
                options.inSampleSize = computeSampleSize(actualWidth, actualHeight, desiredWidth, desiredHeight);
                bitmap = BitmapFactory.decodeStream(is, rect, options);
                Bitmap result = bitmap;
                // Scale the sampled bitmap down to the exact size and free the larger one; nothing
                // is scaled up here.
                if (result != null && (result.getWidth() > desiredWidth || result.getHeight() > desiredHeight)) {
                    bitmap = Bitmap.createScaledBitmap(result, desiredWidth, desiredHeight, true);
                    result.recycle();
                }
            }
        } catch (OutOfMemoryError e) {
        } catch (IOException e) {
        }
        // After OutOfMemoryError this holds whatever was last assigned: null, or the decode before
        // scaling.
        return bitmap;
    }

    /**
     * 计算采样率.
     */
    private static int computeSampleSize(int actualWidth, int actualHeight, int desiredWidth,
                                         int desiredHeight) {

        // Example: 1000x800 to 300x240 gives ratios of 3.33 each, so the sample size is 2, the
        // largest power of two not above the smaller ratio.
        double widthRatio = (double) actualWidth / (double) desiredWidth;
        double heightRatio = (double) actualHeight / (double) desiredHeight;
        double sampleSize = Math.min(widthRatio, heightRatio);
        float n = 1.0f;
        while ((n * 2) <= sampleSize) {
            n *= 2;
        }
        return (int) n;
    }

    /**
     * 计算压缩后图片的宽度或者高度.
     *
     * @param maxPrimary      要求压缩的最大值.
     * @param maxSecondary    另外一个高度或者宽度，如果无限制传递0.
     * @param actualPrimary   压缩前的值.
     * @param actualSecondary 另外一个压缩前的
     */
    private static int computeDesiredSize(int maxPrimary, int maxSecondary, int actualPrimary,
                                          int actualSecondary) {
        // If there's no specified maximum, return the actual size as is.
        if (maxPrimary == 0 && maxSecondary == 0) {
            return actualPrimary;
        }
        // If there's no specified maximum width, scale along the height.
        if (maxPrimary == 0) {
            // Only the other limit is set, so this side scales by the same factor. Example: a
            // height limit of 300 and an image of 800x600 give a width of 400.
            double ratio = (double) maxSecondary / (double) actualSecondary;
            return (int) (actualPrimary * ratio);
        }
        // If there's no secondary limit, use the primary limit.
        if (maxSecondary == 0) {
            return maxPrimary;
        }
        // Both limits given: fit within them, keeping the aspect ratio.
        double ratio = (double) actualSecondary / (double) actualPrimary;
        if (maxPrimary * ratio <= maxSecondary) {
            return maxPrimary;
        }
        // Constrain the size based on height.
        return (int) (maxSecondary / ratio);
    }
}
