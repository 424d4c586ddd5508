/*
 * Requests the user gift config over HTTP, parses it, then downloads its image and passes the gift
 * and bitmap to a listener. The flow is fetch, then the finished-string event, then
 * handleResponse, then downloadImage on the app handler, then the VolleyLoader callback. The
 * listener is called only when the response code is "0", the image URL is not empty and a non-null
 * bitmap arrives. In every other case the listener is not called: other HTTP events, a parse
 * exception, an empty URL or a download error.
 */
package gift;

import android.graphics.Bitmap;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpConstants;
import com.torbedor.net.HttpEventListener;

import org.json.JSONObject;

public class GiftFetcher {
    public static void fetch(final UserGiftListener listener) {
        // A fresh channel for each call, so concurrent fetches do not share listeners.
        HttpChannel httpChannel = new HttpChannel();
        httpChannel.setOnHttpEventListener(new HttpEventListener() {

            @Override
            public void onHttpEvent(BaseHttpRequest httpClient, int eventType, Object param) {
                // Only the finished-string event is handled; errors and other events fall through
                // silently.
                switch (eventType) {
                    case HttpConstants.EVENT_ON_FINISH_STRING: // 请求完成
                        if (param != null) {
                            handleResponse(param, listener);
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        String url = URL.appendURLParam(URL.URL_USER_GIFT);
        httpChannel.getUrlString(url);
    }

    private static void handleResponse(Object param, UserGiftListener listener) {
        try {
            // Casting param to String and reading "code" with getString both throw on bad input,
            // and the catch below absorbs this.
            JSONObject jsonObject = new JSONObject((String) param);
            String code = jsonObject.getString("code");
            if ("0".equals(code)) {
                UserGift gift = GiftParser.parseJson(jsonObject);

                // A server asking to pop the gift clears this user's close flag, so a gift they
                // closed earlier becomes showable again.
                if (gift.isPop) {
                    String username = Account.getInstance().getUserName();
                    SPHelper.getInstance().setBoolean(UserGift.SP_KEY_CLOSE + username, false);
                }

                downloadImage(gift, listener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private static void downloadImage(final UserGift gift, final UserGiftListener listener) {
        // An empty image URL ends the flow here without notifying the listener.
        if (gift == null || StringUtil.isEmptyNull(gift.imgUrl)) {
            return;
        }

        // The image request is posted to the handler from APP.getCurrHandler rather than run on
        // the HTTP callback's thread.
        APP.getCurrHandler().post(new Runnable() {

            @Override
            public void run() {
                // imgPath is the MD5-derived file path from GiftParser, so the same URL always
                // maps to the same cached file that canShow checks for.
                VolleyLoader.getInstance().get(gift.imgUrl, gift.imgPath, new ImageListener() {

                    @Override
                    public void onResponse(ImageContainer imageContainer, boolean isImmediate) {
                        // A response with no bitmap yet is ignored, and only a loaded bitmap
                        // reaches the listener.
                        if (imageContainer.getBitmap() != null) {
                            if (listener != null) {
                                listener.onUserGiftFetched(gift, imageContainer.getBitmap());
                            }
                        }
                    }

                    @Override
                    public void onErrorResponse(ErrorVolley errorVolley) {
                        // Download failure is only logged, and the listener receives nothing.
                        LOG.e("user gift download error");
                    }
                }, Bitmap.Config.ARGB_8888);

            }
        });
    }
}
