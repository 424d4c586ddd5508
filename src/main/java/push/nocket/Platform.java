/*
 * Maps platform code 1 to the name android and code 2 to ios through a static SparseArray.
 */
package push.nocket;

import android.util.SparseArray;

public class Platform {

    public static final int IOS = 2;

    public static final int ANDROID = 1;

    private static final SparseArray<String> platformNames = new SparseArray<String>();
    static {
        platformNames.put(ANDROID, "android");
        platformNames.put(IOS, "ios");
    }

    /**
     * Returns null for a code with no entry, such as 3; contains checks for an entry first.
     */
    public static String getPlatform(int val) {
        return platformNames.get(val);
    }

    public static boolean contains(int val) {
        return platformNames.indexOfKey(val)>=0;
    }

}
