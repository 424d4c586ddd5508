/*
 * Calls View.setBackground, Bitmap.reconfigure and Bitmap.getAllocationByteCount through
 * reflection, so callers never link to them directly. Each public method delegates to a nested
 * helper. The helper looks up its Method once, caches it in a static field, and then invokes it. A
 * failed lookup prints a stack trace and leaves the field null, so the next call tries again.
 * Exceptions from the call itself are discarded. Callers learn the outcome only from a boolean
 * result or a -1 byte count.
 */
package ad;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.lang.reflect.Method;

public class CompatUtils {

    public static boolean setViewBackground(View view, Drawable drawable) {
        return ViewBackgroundCompat.setBackground(view, drawable);
    }

    public static boolean bitmapReconfigure(Bitmap bitmap, int width, int height, Bitmap.Config config) {
        return BitmapCompat.reconfigureBitmap(bitmap, width, height, config);
    }

    public static int bitmapGetAllocationByteCount(Bitmap bitmap) {
        return BitmapCompat.getAllocationBytes(bitmap);
    }

    /**
     * Holds the resolved setBackground(Drawable) method, shared by every caller. It stays null
     * until a lookup succeeds.
     */
    private static class ViewBackgroundCompat {
        private static Method setBackgroundMethod;

        /**
         * Returns true at once when the method is already cached. If the class or the method is
         * not found, it returns false and leaves the field null for a retry.
         */
        static boolean initMethod() {
            if (setBackgroundMethod == null) {
                try {
                    @SuppressWarnings("rawtypes")
                    Class viewClass = Class.forName("android.view.View");
                    setBackgroundMethod = viewClass.getMethod("setBackground", Drawable.class);
                    return true;
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                }

                return false;
            }
            else {
                return true;
            }
        }

        /**
         * Any exception from invoke, including one thrown inside setBackground itself, is dropped
         * and reported as false.
         */
        static boolean setBackground(View view, Drawable drawable) {
            if (initMethod()) {
                try {
                    setBackgroundMethod.invoke(view, drawable);
                    return true;
                } catch (Exception e) {
                }
            }

            return false;
        }
    }

    private static class BitmapCompat {

        private static Method reconfigureMethod;
        private static Method allocationByteCountMethod;

        /**
         * Only reconfigureMethod is tested. Once an earlier call has set it, later calls return
         * true without looking up either method again.
         */
        static boolean initMethods() {
            if (reconfigureMethod == null) {
                try {
                    @SuppressWarnings("rawtypes")
                    Class bitmapClass = Class.forName("android.graphics.Bitmap");
                    reconfigureMethod = bitmapClass.getMethod("reconfigure", new Class[]{int.class, int.class, Bitmap.Config.class});
                    allocationByteCountMethod = bitmapClass.getMethod("getAllocationByteCount");
                    return true;
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                }

                return false;
            }
            else {
                return true;
            }
        }

        static boolean reconfigureBitmap(Bitmap bitmap, int width, int height, Bitmap.Config config) {
            if (initMethods()) {
                try {
                    reconfigureMethod.invoke(bitmap, width, height, config);
                    return true;
                } catch (Exception e) {
                }
            }

            return false;
        }

        /**
         * Unboxes the Integer that invoke returns. A result of -1 means the lookup failed, the
         * call threw, or the result could not be cast.
         */
        static int getAllocationBytes(Bitmap bitmap) {
            if (initMethods()) {
                try {
                    return (Integer) allocationByteCountMethod.invoke(bitmap);
                } catch (Exception e) {
                }
            }
            return -1;
        }
    }
}
