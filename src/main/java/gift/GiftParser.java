/*
 * Builds a UserGift from the server JSON and decides whether a gift may be shown. Every field
 * falls back to a default when its key is missing. The local image path is derived from the image
 * URL, so the path checked by canShow matches the file the fetcher downloads to.
 */
package gift;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.MD5;

import org.json.JSONObject;

public class GiftParser {

    public static UserGift parseJson(JSONObject json) {
        UserGift gift = new UserGift();
        gift.goUrl = json.optString("goUrl", "");
        gift.isPop = json.optBoolean("isPop", false);
        gift.isLogin = json.optBoolean("isLogin", false);
        gift.time = json.optLong("time", 0);
        gift.imgUrl = json.optString("imgUrl", "");
        // The file name is the MD5 of the URL under the image save directory, giving each distinct
        // URL its own cache file.
        gift.imgPath = PATH.getImageSaveDir() + MD5.md5(String.valueOf(gift.imgUrl));
        return gift;
    }

    /**
     * 判断礼物是否存在且可以显示
     */
    public static boolean canShow(UserGift gift, String username) {
        return gift != null && !isGiftClosed(username) && FILE.isExist(gift.imgPath);
    }

    private static boolean isGiftClosed(String username) {
        String target = username;
        // An empty user name falls back to the current account's name.
        if (TextUtils.isEmpty(username)) {
            target = Account.getInstance().getUserName();
        }
        // The default is false, so a user with no stored flag counts as not closed.
        return SPHelper.getInstance().getBoolean(UserGift.SP_KEY_CLOSE + target, false);
    }
}
