/*
 * Holds endpoint constants for the “mine” screen, each built on URL.URL_BASE_PHP; URL_ACCOUNT,
 * URL_LIPIN, URL_VIP and URL_RECHARGE are UserProfile's fallback links.
 */
package mine;

import com.torbedor.iReader.app.URL;

public class MineUrls {
    /**
     * MineDataFetcher derives its cache file name from this string, so editing it leaves the old
     * cached profile unread.
     */
    public static final String URL_DATA = URL.URL_BASE_PHP + "/zyapi/bookstore/user/mytab";
    public static final String URL_ACCOUNT = URL.URL_BASE_PHP + "/zybook3/app/app.php?ca=User.Assets";
    public static final String URL_LIPIN = URL.URL_BASE_PHP + "/zybook3/app/app.php?ca=User_GiftCenter.Index";
    public static final String URL_VIP = URL.URL_BASE_PHP + "/zybook3/app/app.php?ca=Vip.Index";
    public static final String URL_RECHARGE = URL.URL_BASE_PHP + "/zytc/public/index.php?ca=Recharge.Index";
    public static final String URL_PREFER = URL.URL_BASE_PHP + "/zybook3/app/app.php?ca=Personality.Prefer";
    public static final String URL_LV = URL.URL_BASE_PHP + "/zybook3/app/app.php?ca=User_Grading.PointsToGrading";

    public static final String KEY_ME_RED_POINT = "me_red_point";
}
