/*
 * Callback that GiftFetcher calls with a gift and its loaded bitmap.
 */
package gift;

import android.graphics.Bitmap;

public interface UserGiftListener {

    /**
     * 用户礼物拉取成功
     */
    public void onUserGiftFetched(UserGift gift, Bitmap bitmap);
}
